/*
 * Tests cloud sync end to end against a CloudServer started for each test. setUp writes the
 * server's URL to the backend_url preference before TestApp.start, so the activity syncs with it,
 * and tearDown stops the server. The UI tests start a sync from the button, the menu, a pull or
 * syncNow; awaitSync then polls until the SwipeRefreshLayout stops refreshing, because the sync
 * runs on a thread of its own. cloud() reads back what the server holds for the hashed account.
 * The timestamp rules are checked by calling CloudSync.sync directly, with
 * EMPApplication.lastLocalUpdate set before, equal to or after the time the cloud copy carries.
 * The static fields of EMPApplication are shared state that the tests both set and read.
 */
package com.jalvania.easymenuplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Delete;
import com.google.gson.JsonParser;
import com.jalvania.easymenuplanner.cloud.CloudApi;
import com.jalvania.easymenuplanner.cloud.CloudSync;
import com.jalvania.easymenuplanner.export.DataExporter;
import com.jalvania.easymenuplanner.model.*;
import com.jalvania.easymenuplanner.pojos.ExportPOJO;
import com.jalvania.easymenuplanner.ui.MainActivity;

import cloudserver.CloudServer;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Cloud sync through the app and the server stand-in, and the rules CloudSync.sync decides by.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * Stored as is in the activity's preferences, but sent to the server only through
     * activity.hashAccount.
     */
    private static final String ACCOUNT = "user@example.com";
    /** Whole seconds, as the server keeps them. */
    private static final long T0 = System.currentTimeMillis() / 1000 * 1000 - 7200_000, T1 = T0 + 3600_000;

    private CloudServer server;
    private MainActivity activity;
    private SwipeRefreshLayout swipe;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, so the URL must be read from baseUrl.
        server = CloudServer.start(0);
        // commit writes synchronously, so the URL is in place before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("backend_url", server.baseUrl()).commit();
        activity = TestApp.start();
        // Its refreshing flag is the test's signal that a sync is still running.
        swipe = activity.findViewById(R.id.swipe_refresh);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncWithoutAccountAsksForOneAndUploadsUnderItsHash() throws Exception {
        TestApp.course("Soup");
        // A fixed device id, so its expected hash can be computed below.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        TestApp.show(activity, 5);
        activity.findViewById(R.id.cloud_backup_sync_btn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Only the component is compared, against the chooser intent that AccountManager builds.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null).getComponent(),
                picker.intent.getComponent());
        // Nothing is uploaded until an account has been chosen.
        assertNull(cloud());

        // Returning an account from the picker is what starts the sync.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        awaitSync();
        assertEquals(ACCOUNT, activity.getPreferences(Context.MODE_PRIVATE).getString("preference_account_name", null));
        ExportPOJO uploaded = cloud();
        assertTrue(uploaded.coursesJSON.contains("Soup"));
        // Both the account and the device id reach the server only as hashAccount output.
        assertEquals(activity.hashAccount(ACCOUNT), uploaded.accountName);
        assertEquals(activity.hashAccount("device-1"), uploaded.deviceId);
    }

    @Test
    public void switchEnablesSyncAndButtonMenuAndPullEachUpload() throws Exception {
        // signIn writes the account directly, so no picker is started in this test.
        signIn();
        TestApp.show(activity, 5);
        TextView info = activity.findViewById(R.id.sync_info);
        String never = activity.getString(R.string.not_synchronized);
        assertTrue(info.getText().toString().contains(never));
        // Before the switch is turned on, the sync info reads not synchronized and pull-to-refresh
        // is disabled.
        assertFalse(swipe.isEnabled());

        // The switch stores syncEnabled in the default preferences, enables the pull and shows the
        // menu's sync item.
        activity.findViewById(R.id.sync_switch).performClick();
        TestApp.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("syncEnabled", false));
        assertTrue(swipe.isEnabled());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sync).isVisible());

        TestApp.course("Soup");
        activity.findViewById(R.id.cloud_backup_sync_btn).performClick();
        awaitSync();
        assertTrue(cloud().coursesJSON.contains("Soup"));
        // The upload carries database version 1.
        assertEquals(1, cloud().dbVersion);
        assertFalse(info.getText().toString().contains(never));

        // Each new course is followed by a different way of starting a sync, and each one must
        // upload it.
        TestApp.course("Stew");
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        awaitSync();
        assertTrue(cloud().coursesJSON.contains("Stew"));

        TestApp.course("Salad");
        // Calls the layout's listener directly, which is what a finished pull does.
        pull();
        awaitSync();
        assertTrue(cloud().coursesJSON.contains("Salad"));
    }

    @Test
    public void cloudNewerAsksFirstThenKeepsLocalOrTakesCloud() throws Exception {
        signIn();
        // The cloud first gets "Cloud soup", stamped with this upload.
        TestApp.course("Cloud soup");
        activity.syncNow();
        awaitSync();
        // This device now holds other, older data and has not synced since it started
        wipe();
        TestApp.course("Local stew");
        // Dating the local change at T0 makes the cloud copy newer, and clearing the flag makes
        // the sync ask first.
        EMPApplication.lastLocalUpdate = new Date(T0);
        EMPApplication.conflictDialogShown = false;

        activity.syncNow();
        // The negative answer keeps local data: refreshing stops and nothing is downloaded.
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertFalse(swipe.isRefreshing());
        assertEquals("[Local stew]", courseNames());

        // Dated older than the cloud again, so the second attempt finds the same conflict.
        EMPApplication.lastLocalUpdate = new Date(T0);
        activity.syncNow();
        // The positive answer downloads, replacing local courses with the cloud's.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSync();
        assertEquals("[Cloud soup]", courseNames());
        // Once answered, later downloads apply without asking
        assertTrue(EMPApplication.conflictDialogShown);
    }

    @Test
    public void freshAppStateDownloadsWhatWasUploaded() throws Exception {
        signIn();
        // Fills every table: courses, ingredients, links including an own item with no course, a
        // planned day, and a template's day.
        Course soup = TestApp.course("Soup"), stew = TestApp.course("Stew");
        Ingredient salt = new Ingredient(), beans = new Ingredient();
        salt.name = "Salt";
        beans.name = "Beans";
        beans.checked = true;
        Day day = new Day(), usual = new Day();
        day.date = new Date(T0);
        day.firstCourse = soup;
        day.dinner = stew;
        usual.breakfast = stew;
        SavedTemplate template = new SavedTemplate();
        template.name = "Usual";
        template.day = usual;
        for (BaseModel row : new BaseModel[]{salt, beans, new CourseIngredient(soup, salt),
                new CourseIngredient(stew, beans), new CourseIngredient(null, salt), day, usual, template}) {
            row.saveAndMarkChanged();
        }
        // Snapshot taken before the upload, to compare with what comes back.
        String before = contents();
        activity.syncNow();
        awaitSync();

        wipe();
        // No recorded local change, and the dialog counted as already shown, as in a fresh app:
        // the sync downloads without asking.
        EMPApplication.lastLocalUpdate = null;
        EMPApplication.conflictDialogShown = true;
        activity.syncNow();
        awaitSync();
        // The data must come back unchanged apart from row ids.
        assertEquals(before, contents());
    }

    @Test
    public void serverDownReportsFailureAndChangesNothing() throws Exception {
        signIn();
        TestApp.course("Soup");
        // Kept so the test can show that a failed sync leaves it untouched.
        Date changed = EMPApplication.lastLocalUpdate;
        // Stopping the server before the sync makes the request fail.
        server.stop();
        TestApp.show(activity, 5);
        activity.findViewById(R.id.cloud_backup_sync_btn).performClick();
        awaitSync();
        // The failure shows a toast, records no sync time and keeps the local course.
        assertEquals(activity.getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast());
        assertNull(EMPApplication.lastSyncTime);
        assertEquals(changed, EMPApplication.lastLocalUpdate);
        assertEquals("[Soup]", courseNames());
    }

    @Test
    public void syncRulesForEachTimestampCase() throws Exception {
        // T0 and T1 are whole seconds, two hours and one hour before now, so the server keeps them
        // exactly. Each sync call passes a local course, its change time, then the autoSaving,
        // download and upload flags.
        signIn();
        // Set so that downloads apply without waiting for the conflict dialog.
        EMPApplication.conflictDialogShown = true;
        // Nothing in the cloud: no local change or download only do nothing, else upload
        assertFalse(sync("A", null, false, true, true));
        // Download only with an empty cloud does nothing, and nothing is uploaded.
        assertFalse(sync("A", T0, false, true, false));
        assertNull(cloud());
        assertTrue(sync("A", T0, false, true, true));
        assertEquals("A", cloudCourse());
        // Both ways: the newer side wins, equal times do nothing
        assertTrue(sync("B", T1, false, true, true));
        assertEquals("B", cloudCourse());
        // Local C at T1 equals the cloud's time, so nothing changes.
        assertFalse(sync("C", T1, false, true, true));
        assertEquals("[C]", courseNames());
        // Local C at T0 is older than the cloud's T1, so B is downloaded over C.
        assertTrue(sync("C", T0, false, true, true));
        assertEquals("[B]", courseNames());
        // Upload only: equal, cloud newer or no local change upload nothing; local newer uploads
        assertFalse(sync("C", T1, false, false, true));
        assertTrue(sync("C", T0, false, false, true));
        assertTrue(sync("C", null, false, false, true));
        assertEquals("B", cloudCourse());
        // One second after the cloud's T1, so C is uploaded.
        assertTrue(sync("C", T1 + 1000, false, false, true));
        assertEquals("C", cloudCourse());
        // Auto-saving uploads whatever the timestamps say; with no local change recorded the server refuses it
        assertFalse(sync("D", null, true, false, true));
        // Even though T0 is older than the cloud's T1, auto-saving uploads D, and the stored copy
        // has fromError set.
        assertTrue(sync("D", T0, true, false, true));
        assertEquals("D", cloudCourse());
        assertTrue(cloud().fromError);
        // Download only: local newer counts as synced, equal does not, cloud newer downloads
        assertTrue(sync("E", T1, false, true, false));
        assertFalse(sync("E", T0, false, true, false));
        assertEquals("[E]", courseNames());
        assertEquals("D", cloudCourse());
        assertTrue(sync("E", T0 - 1000, false, true, false));
        assertEquals("[D]", courseNames());
    }

    /** Leaves one course named {@code local}, changed at {@code changed}, and syncs directly. */
    private boolean sync(String local, Long changed, boolean autoSaving, boolean download, boolean upload) {
        // Each case starts from an empty database, so the one course is all there is to sync.
        wipe();
        TestApp.course(local);
        EMPApplication.lastLocalUpdate = changed == null ? null : new Date(changed);
        // A new CloudSync for each call, given every table as loaded now and the three flags.
        return new CloudSync(server.baseUrl()).sync(activity, Day.loadAll(), Course.loadAll(), CourseIngredient.loadAll(),
                Ingredient.loadAll(), SavedTemplate.loadAll(), autoSaving, download, upload);
    }

    private void signIn() {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("preference_account_name", ACCOUNT).commit();
    }

    private static void wipe() {
        // Each table is cleared before the tables its rows point at: templates, days, links, then
        // courses and ingredients.
        for (Class<?> table : new Class<?>[]{SavedTemplate.class, Day.class, CourseIngredient.class, Course.class,
                Ingredient.class}) {
            new Delete().from((Class) table).execute();
        }
    }

    private static String courseNames() {
        // The course list's text, for example "[Soup]".
        return Course.loadAll().toString();
    }

    /** Every day, course, ingredient, link and template, as a backup file has them, without row ids. */
    private String contents() {
        // Removes each "rowId" and everything after it up to the next comma or closing brace.
        return DataExporter.exportData(activity).replaceAll("rowId[^,}]*", "");
    }

    /** What the server holds for the account (null: nothing). */
    private ExportPOJO cloud() throws Exception {
        // Builds a Retrofit client of CloudApi against the server and asks for the hashed
        // account's data; the body is null when the server holds nothing.
        return new Retrofit.Builder().baseUrl(server.baseUrl()).addConverterFactory(GsonConverterFactory.create())
                .build().create(CloudApi.class).getDays(activity.hashAccount(ACCOUNT), null).execute().body();
    }

    private String cloudCourse() throws Exception {
        // The name of the first course in the cloud's courses JSON array.
        return JsonParser.parseString(cloud().coursesJSON).getAsJsonArray().get(0).getAsJsonObject()
                .get("name").getAsString();
    }

    /** What a finished pull runs: the layout's refresh listener (its end animation never runs here). */
    private void pull() throws Exception {
        // The listener the activity registered is kept in a private field, so it is read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first so that awaitSync waits for the sync to clear it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void awaitSync() throws InterruptedException {
        await(() -> !swipe.isRefreshing());
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // The previous dialog is remembered so that only a new, showing dialog ends the wait.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Idles the main looper until the condition holds: the sync runs on a thread of its own. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds; polls every 20 ms, idling the main looper so that callbacks
        // posted by the sync thread run.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            TestApp.idle();
        }
    }
}
