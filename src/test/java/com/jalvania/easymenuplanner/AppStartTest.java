/*
 * Robolectric test that points the app's backend_url preference at a CloudServer it starts, then
 * launches MainActivity through the package's launch intent. It checks the drawer's seven entries,
 * that the week screen is current and that every day row has a label. It then closes the drawer,
 * prints the visible texts and writes a PNG screenshot. Last, it picks drawer positions 0 to 5 and
 * checks the action bar title for each. The server is stopped in finally even when an assertion
 * fails.
 */
package com.jalvania.easymenuplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;


import androidx.drawerlayout.widget.DrawerLayout;

import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.fragments.NavigationDrawerFragment.NavigationSection;
import com.jalvania.easymenuplanner.ui.fragments.WeekFragment;

import cloudserver.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the launcher does it; also the README's start command, which prints the
 * first screen's texts and writes its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsTheWeekScreen() throws Exception {
        CloudServer server = CloudServer.start(0);
        try {
            // commit writes synchronously before the activity is built, so the app reads the
            // server's URL when it starts.
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("backend_url", server.baseUrl()).commit();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Confirms that the manifest's launcher entry resolves to MainActivity.
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Runs work posted to the main looper during setup before anything is checked.
            shadowOf(Looper.getMainLooper()).idle();

            ListView drawer = activity.findViewById(R.id.list_view_1);
            assertEquals(7, drawer.getAdapter().getCount());
            assertTrue(activity.getCurrentFragment() instanceof WeekFragment);
            // Child 0 of each row is the day label that WeekFragment.refresh puts first.
            for (int id : new int[]{R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7}) {
                TableRow row = activity.findViewById(id);
                assertTrue(((TextView) row.getChildAt(0)).getText().length() > 0);
            }

            // The first start opens the drawer; closed, the week shows whole
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(android.view.Gravity.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("First screen shows: " + texts);
            System.out.println("Screenshot: " + screenshot(activity.getWindow().getDecorView(), "target/screenshots/start.png"));

            // Each section picked in the open drawer names the action bar once the drawer has closed
            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            // Position i in the drawer is expected to match NavigationSection.values()[i]; the
            // title check relies on that order.
            for (int section = 0; section < 6; section++) {
                drawerLayout.openDrawer(android.view.Gravity.START, false);
                shadowOf(Looper.getMainLooper()).idle();
                // A null view is accepted; the position and id are both the section index.
                drawer.performItemClick(null, section, section);
                shadowOf(Looper.getMainLooper()).idle();
                // The pick starts the drawer's closing animation, which Robolectric doesn't run: it ends here
                drawerLayout.closeDrawer(android.view.Gravity.START, false);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(activity.getString(NavigationSection.values()[section].getTitleRes()),
                        activity.getSupportActionBar().getTitle().toString());
            }
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are collected depth-first in child order, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static File screenshot(View root, String path) throws Exception {
        // A fixed portrait size, so the screenshot does not depend on the test's display settings.
        int width = 1080, height = 1920;
        // Exact measure specs force the decor view to this size before it is laid out and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File out = new File(path);
        // The directory is resolved against the working directory of the test run.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value is ignored for PNG; the assertion fails the test if encoding
            // fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        return out;
    }
}
