/*
 * Robolectric tests for the saved templates list (drawer section 4) and the help prompts of the
 * ingredients and templates screens. Templates are written straight to the database with plain
 * save() before the app starts, and rows are read back by forcing a layout of the list. The
 * longPress and tapOutsidePrompt helpers send raw MotionEvents and advance the main looper's
 * clock, so the long-press timeout and prompt animations finish within the test. tutorialsFinished
 * counts tracker hits, which shows that a tutorial counts as finished only once its last prompt is
 * gone.
 */
package com.jalvania.easymenuplanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.SavedTemplate;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.fragments.SavedTemplatesFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * The templates screen and the help tutorials, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatesHelpTest {

    /**
     * Rows are sorted by name, not by insertion order. The courses of one day are joined with
     * commas, and one name's days with " / ". A template whose day has no courses shows "(deleted
     * courses)".
     */
    @Test
    public void templatesShowOneRowPerNameWithTheirCourses() {
        templates();
        ListView list = templatesList(TestApp.start());
        assertEquals("[Beach: (deleted courses), Party: Pasta, Picnic: Soup, Fish / Salad]", rows(list).toString());
        assertTrue(list.isFastScrollEnabled());
        SectionIndexer sections = (SectionIndexer) list.getAdapter();
        // Sections are the first letters, B and P. Section 1 (P) starts at row 1 (Party), and row
        // 2 (Picnic) falls in section 1.
        assertArrayEquals(new Object[]{"B", "P"}, sections.getSections());
        assertEquals(1, sections.getPositionForSection(1));
        assertEquals(1, sections.getSectionForPosition(2));
    }

    @Test
    public void tapRenamesEveryRowOfThatNameButNotToNothing() {
        templates();
        ListView list = templatesList(TestApp.start());
        shadowOf(list).performItemClick(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name_edit_text);
        assertEquals("Picnic", name.getText().toString());
        // A blank name is rejected: the dialog stays open and both Picnic rows keep their name.
        name.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(list.getContext().getString(R.string.empty_name_not_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(2, SavedTemplate.findByName("Picnic").size());

        name.setText("Holiday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertFalse(dialog.isShowing());
        // The rename changes both Picnic rows at once.
        assertEquals(2, SavedTemplate.findByName("Holiday").size());
        assertEquals(0, SavedTemplate.findByName("Picnic").size());
        // The renamed rows sort again, so Holiday now comes before Party.
        assertEquals("[Beach: (deleted courses), Holiday: Soup, Fish / Salad, Party: Pasta]", rows(list).toString());
    }

    @Test
    public void longPressSelectsTemplatesToRemoveOnceConfirmed() {
        templates();
        MainActivity activity = TestApp.start();
        ListView list = templatesList(activity);
        // The long press on Picnic starts selection, and the tap on row 0 then adds Beach to it.
        longPress(list, 2);
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.action_remove).performClick();
        TestApp.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_delete_templates_confirmation),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Nothing is removed until the deletion is confirmed; all three names are still there.
        assertEquals(3, SavedTemplate.loadDistinctNames().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("[Party: Pasta]", rows(list).toString());
        // Both Picnic templates and Beach are gone, so of the four saved only Party's remains.
        assertEquals(1, SavedTemplate.loadAll().size());
    }

    @Test
    public void selectAllChecksEveryTemplate() {
        templates();
        MainActivity activity = TestApp.start();
        ListView list = templatesList(activity);
        longPress(list, 0);
        // mChoiceActionMode is a private field of ListView, read by reflection to reach the action
        // mode's menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(3, list.getCheckedItemCount());
        assertEquals("3 selected", mode.getSubtitle().toString());
        // With three rows checked, the edit action is hidden.
        assertFalse(mode.getMenu().findItem(R.id.action_edit).isVisible());
    }

    @Test
    public void emptyListSaysThereAreNoTemplates() {
        ListView list = templatesList(TestApp.start());
        // With no templates the list itself is hidden and its empty view shows the no_templates
        // text instead.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(list.getContext().getString(R.string.no_templates), ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void ingredientsHelpShowsEditRemoveAndAddPromptsThenFinishes() {
        MainActivity activity = TestApp.start();
        TestApp.show(activity, 3);
        int finished = tutorialsFinished(activity);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(activity.getString(R.string.target_prompt_for_editing_ingredient_primary), prompt(activity).getPrimaryText());
        assertEquals(ContextCompat.getColor(activity, R.color.primary), prompt(activity).getBackgroundColour());
        tapOutsidePrompt(activity);
        assertEquals(activity.getString(R.string.target_prompt_for_removing_ingredients_primary), prompt(activity).getPrimaryText());
        tapOutsidePrompt(activity);
        assertEquals(activity.getString(R.string.target_prompt_for_adding_independent_items_primary), prompt(activity).getPrimaryText());
        assertEquals(activity.findViewById(R.id.floating_action_button), prompt(activity).getTargetView());
        // While the last prompt is still showing, no finish has been recorded yet.
        assertEquals(finished, tutorialsFinished(activity));
        tapOutsidePrompt(activity);
        assertNull(prompt(activity));
        assertEquals(finished + 1, tutorialsFinished(activity));
    }

    @Test
    public void templatesHelpShowsEditThenDeletePromptThenFinishes() {
        MainActivity activity = TestApp.start();
        TestApp.show(activity, 4);
        int finished = tutorialsFinished(activity);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(activity.getString(R.string.target_prompt_for_adding_template_primary), prompt(activity).getPrimaryText());
        tapOutsidePrompt(activity);
        assertEquals(activity.getString(R.string.target_prompt_for_removing_templates_primary), prompt(activity).getPrimaryText());
        tapOutsidePrompt(activity);
        assertNull(prompt(activity));
        assertEquals(finished + 1, tutorialsFinished(activity));
    }

    /** Beach holds a day whose courses are gone, Party one day, Picnic two. */
    private static void templates() {
        // Picnic is saved first and again last, so sorting and grouping by name are both
        // exercised.
        template("Picnic", course("Soup"), course("Fish"));
        template("Party", course("Pasta"), null);
        template("Beach", null, null);
        template("Picnic", course("Salad"), null);
    }

    /**
     * Unlike TestApp.course, this uses plain save() and does not set firstCourse.
     */
    private static Course course(String name) {
        Course course = new Course();
        course.name = name;
        course.save();
        return course;
    }

    private static void template(String name, Course lunch, Course dinner) {
        // The course passed as lunch goes into the day's firstCourse slot, and the other into
        // dinner.
        Day day = new Day();
        day.firstCourse = lunch;
        day.dinner = dinner;
        day.save();
        SavedTemplate template = new SavedTemplate();
        template.name = name;
        template.day = day;
        template.save();
    }

    private static ListView templatesList(MainActivity activity) {
        return ((SavedTemplatesFragment) TestApp.show(activity, 4)).getListView();
    }

    private static List<String> rows(ListView list) {
        // Measuring and laying out the list at 480 by 800 makes it create its row views; only rows
        // that fit become children, and the four names here all fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.template_name)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.courses_in_template)).getText().toString().trim());
        }
        return rows;
    }

    /** Holds a finger on a row until the list takes it as a long press. */
    private static void longPress(ListView list, int position) {
        // Lays the list out first so the row exists and has a position.
        rows(list);
        View row = list.getChildAt(position);
        // Touches 10 px inside the row's left edge, halfway down its height.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two seconds is well past the platform's long-press timeout, so the long press fires
        // before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    /** The options of the prompt shown over the screen, if any. */
    private static uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions<?> prompt(MainActivity activity) {
        // Looks for the library's prompt view in the whole window; null means no prompt is
        // showing.
        View view = activity.getWindow().getDecorView()
                .findViewById(uk.co.samuelwall.materialtaptargetprompt.R.id.material_target_prompt_view);
        return view == null ? null : ((MaterialTapTargetPrompt.PromptView) view).getPromptOptions();
    }

    /** A tap away from the prompt's target dismisses it; its animation then runs out. */
    private static void tapOutsidePrompt(MainActivity activity) {
        View view = activity.getWindow().getDecorView()
                .findViewById(uk.co.samuelwall.materialtaptargetprompt.R.id.material_target_prompt_view);
        long now = SystemClock.uptimeMillis();
        // Only a touch-down at (5, 5) is sent; the second of idle time afterwards lets the dismiss
        // animation end and the next prompt appear.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Counts every tracker hit that has "tutorial finished" among its values, across the whole run
     * so far.
     */
    private static int tutorialsFinished(MainActivity activity) {
        int count = 0;
        for (Map<String, String> hit : ((EMPApplication) activity.getApplication()).getTracker().getHits()) {
            if (hit.containsValue("tutorial finished")) {
                count++;
            }
        }
        return count;
    }
}
