package com.jalvania.easymenuplanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.fragments.NavigationDrawerFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app and moves through it as a user would, for the tests.
 */
public final class TestApp {

    private static ActivityController<MainActivity> controller;

    private TestApp() {
    }

    /** Launches the main screen and closes the drawer that the first start opens. */
    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
        idle();
        return activity;
    }

    /**
     * As when the system has killed the process behind the started screen: its state is saved, the
     * static field of that class is lost, and a new activity is restored from the state.
     */
    public static MainActivity restoreInNewProcess(Class<?> type, String staticField) {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        ReflectionHelpers.setStaticField(type, staticField, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        idle();
        return controller.get();
    }

    /** Picks a drawer section (0 week ... 6 feedback) and returns the fragment shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T show(MainActivity activity, int section) {
        ((NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer))
                .selectItem(section);
        idle();
        return (T) activity.getCurrentFragment();
    }

    /** A saved first course of that name. */
    public static Course course(String name) {
        Course course = new Course();
        course.name = name;
        course.firstCourse = true;
        course.saveAndMarkChanged();
        return course;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
