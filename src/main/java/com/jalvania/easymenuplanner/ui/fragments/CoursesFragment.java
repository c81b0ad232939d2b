/*
 * Lists the courses not marked deleted, sorted by name without regard to case, and reloads the
 * whole list from the database on every resume and after every change. A tap or the context menu's
 * edit item opens CourseDialogFragment on that course, and the add button opens it with no course.
 * Remove only flags the course as deleted and saves it. onCourseChanged then rebuilds the list, so
 * the flagged course drops out of the query.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;

import java.util.List;

/**
 * Lists the active courses by name. A tap edits a course, the context menu edits or removes it
 * (soft delete) and the add button creates one.
 */
public class CoursesFragment extends BaseListFragment implements CourseChangeListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this registration a long press opens no menu, and the edit and remove actions
        // become unreachable.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so it matches the database whenever the screen
        // returns to the front.
        loadCourses();
        if (getActivity() != null && getActivity().getApplication() != null) {
            AnalyticsHelper.sendScreenView(((EMPApplication) getActivity().getApplication()).getTracker(),
                    "CoursesFragment");
        }
    }

    private void loadCourses() {
        if (getActivity() != null) {
            // Soft-deleted courses stay in the table and are filtered out here; UPPER(name) makes
            // the order case-insensitive, so "apple" sorts before "Banana".
            List<Course> courses = new Select().from(Course.class).where("deleted = ?", false)
                    .orderBy("UPPER(name) ASC").execute();
            // A new adapter replaces the old list wholesale, and the positions used by the click
            // and menu handlers index into it.
            setListAdapter(new ArrayAdapter<Course>(getActivity(), android.R.layout.simple_list_item_1, courses));
        }
    }

    @Override
    public void onCourseChanged(Course course) {
        // The given course is ignored and the whole list is reloaded, so a new or renamed course
        // lands in its sorted place and a removed one disappears.
        loadCourses();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        showDialog((Course) getListAdapter().getItem(position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context, menu);
        // The shared context menu also carries a select-all item, which this screen hides.
        menu.findItem(R.id.action_select_all).setVisible(false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the long-pressed row's position, because the menu was registered
        // on the list view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_edit:
                showDialog((Course) getListAdapter().getItem(info.position));
                return true;
            case R.id.action_remove:
                Course course = (Course) getListAdapter().getItem(info.position);
                // The course is flagged rather than deleted from the table; loadCourses then
                // leaves it out.
                course.deleted = true;
                course.saveAndMarkChanged();
                Answers.getInstance().logCustom(new CustomEvent("Course deleted")
                        .putCustomAttribute("Course name", course.name));
                onCourseChanged(course);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    public void showAddDialog() {
        showDialog(null);
    }

    /**
     * Opens the course dialog: editing the given course, or creating one when it is null.
     */
    private void showDialog(Course course) {
        // The dialog keeps its arguments in static fields, so a second one is not opened over it.
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            // The week screen passes the day, meal and cell it opened the dialog from; this screen
            // passes 0, 0 and no cell.
            CourseDialogFragment.newInstance(course, 0, 0, null).show(getFragmentManager(), "dialog");
        }
    }
}
