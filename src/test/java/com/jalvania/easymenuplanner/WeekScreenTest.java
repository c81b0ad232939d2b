/*
 * Robolectric tests that drive the week screen through its own views and then check both the
 * screen and the stored Day, Course and SavedTemplate rows. Each test starts the activity with
 * TestApp.start, seeds rows with saveAndMarkChanged, then clicks cells, dialog buttons and menu
 * items. The click and pick helpers call TestApp.idle after acting, so posted work has run before
 * the next read. latest returns the newest dialog, so tests that open a chain of dialogs call it
 * again after each click. Two tests recreate the activity with restoreInNewProcess and keep
 * working with the dialog rebuilt from saved state.
 */
package com.jalvania.easymenuplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.model.*;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.customviews.IngredientsCompletionView;
import com.jalvania.easymenuplanner.ui.fragments.CourseDialogFragment;
import com.jalvania.easymenuplanner.ui.fragments.SaveTemplateDialogFragment;
import com.jalvania.easymenuplanner.ui.fragments.WeekFragment;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The week screen from the app's start: weeks, planning meals, columns, save as template. */
@RunWith(RobolectricTestRunner.class)
public class WeekScreenTest {

    /**
     * The week starts on Monday, and the expected Monday is built from year, month and day only,
     * so it is midnight and can equal a week day's stored date.
     */
    @Test
    public void weeksStartOnTheStartDayWithColumnHeadersAndMove() {
        MainActivity a = TestApp.start();
        ((EMPApplication) a.getApplication()).setWeekStartDay(Calendar.MONDAY);
        Calendar now = Calendar.getInstance();
        Calendar monday = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 is the number of days since
        // Monday: Monday 2 gives 0, Sunday 1 gives 6, Saturday 7 gives 5.
        monday.add(Calendar.DAY_OF_MONTH, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Day planned = new Day();
        planned.date = monday.getTime();
        // The flags are only firstCourse, so Soup lands in the Lunch column, which is child 2 of
        // the day row after the day label and Breakfast.
        planned.firstCourse = course("Soup", false, true, false);
        planned.saveAndMarkChanged();
        WeekFragment week = TestApp.show(a, 0);

        assertEquals(Arrays.asList("Breakfast", "Lunch", "Dinner"), headerNames(a));
        // Column 1 is Lunch; headerColor adds one to skip the columns button.
        assertEquals(EMPApplication.lunch1Color, headerColor(a, 1));
        assertEquals(monday.getTime(), week.getWeekDays().get(0).date);
        assertTrue(cell(a, 0).startsWith("Mon"));
        assertEquals("Soup", cell(a, 2));
        String thisWeek = indicator(a);

        // Next moves exactly one week, and Soup was planned only on this week's Monday, so next
        // week's lunch cell is empty.
        click(a.findViewById(R.id.week_indicator_btn_next));
        monday.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(monday.getTime(), week.getWeekDays().get(0).date);
        assertEquals("", cell(a, 2));
        assertNotEquals(thisWeek, indicator(a));
        // Two steps back from next week reach the previous week, hence -14.
        click(a.findViewById(R.id.week_indicator_btn_prev));
        click(a.findViewById(R.id.week_indicator_btn_prev));
        monday.add(Calendar.DAY_OF_MONTH, -14);
        assertEquals(monday.getTime(), week.getWeekDays().get(0).date);
        // Today returns to the current week, so the indicator text and the planned Soup come back.
        click(a.findViewById(R.id.week_indicator_btn_today));
        assertEquals(thisWeek, indicator(a));
        assertEquals("Soup", cell(a, 2));
    }

    /**
     * The lunch cell's list holds the new-course entry at position 0 and then the courses the
     * column accepts. Once a meal is planned, a clear entry follows at position 2.
     */
    @Test
    public void pickingACourseAndClearingItSaveTheDay() {
        MainActivity a = TestApp.start();
        Course soup = course("Soup", false, true, false);
        assertEquals(Arrays.asList(a.getString(R.string.new_course), "Soup"), tap(a, 2));
        pick(1);
        assertEquals("Soup", cell(a, 2));
        assertSame(soup, Day.loadAll().get(0).firstCourse);

        assertEquals(a.getString(R.string.clear_meal), tap(a, 2).get(2));
        pick(2);
        assertEquals("", cell(a, 2));
        // Clearing keeps the Day row and only nulls its course.
        assertEquals(1, Day.loadAll().size());
        assertNull(Day.loadAll().get(0).firstCourse);
    }

    /**
     * With all seven columns shown, the breakfast column offers breakfast courses, the two main
     * columns offer firstCourse courses and the four side columns offer secondCourse courses, each
     * list by name. The deleted course appears in none of them.
     */
    @Test
    public void eachColumnOffersItsActiveKindOfCourses() {
        MainActivity a = TestApp.start();
        course("Porridge", true, false, false);
        course("Soup", false, true, false);
        course("Salad", false, false, true);
        course("Omelette", true, true, true);
        Course gone = course("Gone", true, true, true);
        gone.deleted = true;
        gone.saveAndMarkChanged();
        showAll(a);
        List<String> main = Arrays.asList("Omelette", "Soup");
        List<String> side = Arrays.asList("Omelette", "Salad");
        // The order is breakfast, lunch, two lunch sides, dinner, two dinner sides, which is the
        // same order as the shown[] array in the hiding test.
        List<List<String>> expected = Arrays.asList(Arrays.asList("Omelette", "Porridge"), main, side, side, main, side, side);
        for (int meal = 0; meal < 7; meal++) {
            List<String> offered = tap(a, meal + 1);
            // subList drops position 0, the new-course entry. No clear entry appears because
            // nothing is planned.
            assertEquals(expected.get(meal), offered.subList(1, offered.size()));
        }
    }

    /**
     * Picking position 0 in the breakfast cell opens the course dialog. Saving both creates the
     * course and plans it into that cell.
     */
    @Test
    public void newCourseFromACellIsCreatedAndPlanned() {
        MainActivity a = TestApp.start();
        tap(a, 1);
        pick(0);
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(" pancakes ");
        ((CheckBox) dialog.findViewById(R.id.course_option_breakfast)).setChecked(true);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertFalse(dialog.isShowing());
        Course created = Course.loadAll().get(0);
        // The name is trimmed and capitalised: " pancakes " becomes "Pancakes".
        assertEquals("Pancakes", created.name);
        // Only breakfast was ticked, yet the saved course also carries both course flags.
        assertTrue(created.breakfast && created.firstCourse && created.secondCourse);
        assertSame(created, Day.loadAll().get(0).breakfast);
        assertEquals("Pancakes", cell(a, 1));
    }

    @Test
    public void editingThePlannedCourseShowsItsNewName() {
        MainActivity a = TestApp.start();
        Course soup = course("Soup", false, true, false);
        Ingredient tomato = new Ingredient();
        tomato.name = "Tomato";
        tomato.saveAndMarkChanged();
        new CourseIngredient(soup, tomato).saveAndMarkChanged();
        // Soup is planned as lunch, so position 1 in the lunch cell's list is Soup, and picking it
        // opens the course dialog for editing.
        plan(a, soup);

        tap(a, 2);
        pick(1);
        // The activity is rebuilt from saved state and the dialog comes back under the "course"
        // tag, so from here on a is the new activity.
        a = TestApp.restoreInNewProcess(CourseDialogFragment.class, "course");
        AlertDialog dialog = latest();
        EditText name = dialog.findViewById(R.id.name_edit_text);
        assertEquals("Soup", name.getText().toString());
        assertEquals(Collections.singletonList(tomato),
                ((IngredientsCompletionView) dialog.findViewById(R.id.ingredients_edit_text)).getObjects());
        name.setText("Tomato soup");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("Tomato soup", cell(a, 2));
        assertEquals("[Tomato soup]", Course.loadAll().toString());
        // Renaming keeps the existing ingredient link instead of replacing it.
        assertSame(tomato, soup.getCourseIngredients().get(0).ingredient);
    }

    /**
     * Row 1 of the columns dialog is Lunch. A whitespace-only name shows a toast and leaves the
     * dialog open. An accepted name updates the row, the header and the activity's preferences.
     */
    @Test
    public void renamingAColumnRefusesAnEmptyName() {
        MainActivity a = TestApp.start();
        View row = row(openColumns(a), 1);
        click(row.findViewById(R.id.edit_button));
        AlertDialog rename = latest();
        EditText name = rename.findViewById(R.id.name_edit_text);
        assertEquals("Lunch", name.getText().toString());
        name.setText("  ");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(a.getString(R.string.empty_name_not_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        name.setText("Midday");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(rename.isShowing());
        assertEquals("Midday", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(Arrays.asList("Breakfast", "Midday", "Dinner"), headerNames(a));
        assertEquals("Midday", a.getPreferences(Context.MODE_PRIVATE).getString("prefLunch1Name", null));
    }

    /**
     * Row 4 is Dinner. Its header is column 2 because the side columns are hidden by default. The
     * first swatch is the first entry of column_colors.
     */
    @Test
    public void pickingAColumnColourColoursItsHeader() {
        MainActivity a = TestApp.start();
        View row = row(openColumns(a), 4);
        click(row.findViewById(R.id.color_button));
        AlertDialog dialog = latest();
        ViewGroup palette = dialog.findViewById(R.id.palette);
        ((ViewGroup) palette.getChildAt(0)).getChildAt(0).performClick();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        int picked = a.getResources().getIntArray(R.array.column_colors)[0];
        assertEquals(picked, EMPApplication.dinner1Color);
        assertEquals(picked, color(row.findViewById(R.id.color_button)));
        assertEquals(picked, headerColor(a, 2));
    }

    /**
     * later is dated about 400 days ahead, and template has no date. Every column of both days
     * holds its own course.
     */
    @Test
    public void hidingAColumnAsksFirstThenClearsItsOwnMealFromEveryPlannedDay() {
        MainActivity a = TestApp.start();
        showAll(a);
        Day later = new Day();
        later.date = new Date(System.currentTimeMillis() + 400L * 24 * 3600 * 1000);
        Day template = new Day();
        for (int meal = 0; meal < 7; meal++) {
            later.setCourse(meal, course("Course " + meal, true, true, true));
            template.setCourse(meal, later.getCourse(meal));
        }
        later.saveAndMarkChanged();
        template.saveAndMarkChanged();
        AlertDialog columns = openColumns(a);
        CheckBox lunch = row(columns, 1).findViewById(R.id.checkBox);
        lunch.performClick();
        // Declining the confirmation leaves the box ticked and the column shown.
        click(latest().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(lunch.isChecked() && a.isLunchShown());

        // Hiding columns 0 to 6 in turn, each confirmed: after hiding meal m, only the columns
        // above m stay shown, and only they keep their course on later. The undated template day
        // keeps all seven.
        for (int meal = 0; meal < 7; meal++) {
            row(columns, meal).findViewById(R.id.checkBox).performClick();
            click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
            new Select().from(Day.class).execute();
            boolean[] shown = {a.isBreakfastShown(), a.isLunchShown(), a.isLunchSide1Shown(),
                    a.isLunchSide2Shown(), a.isDinnerShown(), a.isDinnerSide1Shown(), a.isDinnerSide2Shown()};
            for (int other = 0; other < 7; other++) {
                assertEquals(other > meal, shown[other]);
                assertEquals(other > meal, later.getCourse(other) != null);
                assertNotNull(template.getCourse(other));
            }
        }
        // With every column hidden, only the columns button remains, so there are no header names.
        assertEquals(Collections.emptyList(), headerNames(a));
    }

    /**
     * Fragment 5's day names label opens the same columns dialog. Ticking a hidden column shows no
     * confirmation, so latest is still that dialog.
     */
    @Test
    public void settingsOpensTheColumnsDialogToShowAColumnAgain() {
        MainActivity a = TestApp.start();
        a.setIncludeLunch(false);
        click(TestApp.show(a, 5).getView().findViewById(R.id.day_names_label));
        AlertDialog columns = latest();
        CheckBox box = row(columns, 1).findViewById(R.id.checkBox);
        assertFalse(box.isChecked());
        click(box);
        assertSame(columns, latest());
        assertTrue(a.isLunchShown());
        TestApp.show(a, 0);
        assertEquals(Arrays.asList("Breakfast", "Lunch", "Dinner"), headerNames(a));
    }

    /**
     * Saving with an empty name is refused with a toast and the dialog stays open. This also holds
     * once the dialog is rebuilt under the "menuDays" tag in a new activity.
     */
    @Test
    public void savingTheWeekAsATemplateRefusesAnEmptyNameAndSavesEachDay() {
        MainActivity a = TestApp.start();
        Course soup = course("Soup", false, true, false);
        plan(a, soup);
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_save_template).isVisible());
        AlertDialog dialog = openSaveTemplate(a);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(a.getString(R.string.empty_name_not_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // also when the dialog is restored in a new process
        a = TestApp.restoreInNewProcess(SaveTemplateDialogFragment.class, "menuDays");
        dialog = latest();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("pasta week");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        assertEquals(a.getString(R.string.template_saved), ShadowToast.getTextOfLatestToast());
        // The name is stored capitalised, so "pasta week" is found as "Pasta week".
        List<SavedTemplate> saved = SavedTemplate.findByName("Pasta week");
        // One template row for each of the seven shown days. The copies carry no date, and day 0
        // keeps the planned Soup.
        assertEquals(7, saved.size());
        assertSame(soup, saved.get(0).day.firstCourse);
        assertNull(saved.get(0).day.date);
    }

    /**
     * The existing name matches despite differing case, so a second confirmation dialog opens.
     * Overwriting leaves 7 rows rather than 1+7=8, so the old row is replaced.
     */
    @Test
    public void savingUnderAnExistingNameAsksToOverwrite() {
        MainActivity a = TestApp.start();
        SavedTemplate old = new SavedTemplate();
        old.name = "Pasta week";
        old.day = new Day();
        old.day.saveAndMarkChanged();
        old.saveAndMarkChanged();
        AlertDialog dialog = openSaveTemplate(a);
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("PASTA WEEK");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        AlertDialog confirm = latest();
        assertTrue(confirm != dialog && confirm.isShowing());

        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(a.getString(R.string.template_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(7, SavedTemplate.loadAll().size());
    }

    /**
     * breakfast, first and second pick the columns that offer the course: breakfast, the main
     * columns, or the side columns.
     */
    private static Course course(String name, boolean breakfast, boolean first, boolean second) {
        Course course = new Course();
        course.name = name;
        course.breakfast = breakfast;
        course.firstCourse = first;
        course.secondCourse = second;
        course.saveAndMarkChanged();
        return course;
    }

    /**
     * Shows all four side columns so that cells 1 to 7 map to all seven meals.
     */
    private static void showAll(MainActivity a) {
        a.setLunchSide1(true, false);
        a.setLunchSide2(true, false);
        a.setDinnerSide1(true, false);
        a.setDinnerSide2(true, true);
        TestApp.idle();
    }

    /** Plans the course as lunch of the shown week's first day and shows the week again. */
    private static void plan(MainActivity a, Course course) {
        // This only works while the current fragment is the week fragment. refresh redraws the
        // cells from the changed day.
        WeekFragment week = (WeekFragment) a.getCurrentFragment();
        week.getWeekDays().get(0).firstCourse = course;
        week.getWeekDays().get(0).saveAndMarkChanged();
        week.refresh();
    }

    /**
     * Idling after the click lets handlers and dialogs posted by it run before the caller asserts.
     */
    static void click(View view) {
        view.performClick();
        TestApp.idle();
    }

    static AlertDialog latest() {
        // ShadowDialog tracks the most recently shown dialog. The cast requires it to be an
        // appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first shown day's cell: 0 the day, then the shown columns. */
    private static TextView cellView(MainActivity a, int child) {
        // day1 is the first shown day's row, so child 1 is the first shown column.
        return (TextView) ((ViewGroup) a.findViewById(R.id.day1)).getChildAt(child);
    }

    private static String cell(MainActivity a, int child) {
        return cellView(a, child).getText().toString();
    }

    /** Taps a cell and returns the choices offered. */
    static List<String> tap(MainActivity a, int child) {
        cellView(a, child).performClick();
        List<String> items = new ArrayList<>();
        // Each offered item is read through toString from the dialog's list.
        for (int i = 0; i < latest().getListView().getCount(); i++) {
            items.add(latest().getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    static void pick(int position) {
        // The item click is sent with no row view, which is enough for the dialog's click
        // listener.
        latest().getListView().performItemClick(null, position, position);
        TestApp.idle();
    }

    /** The header after the columns button. */
    private static List<String> headerNames(MainActivity a) {
        List<String> names = new ArrayList<>();
        ViewGroup headers = a.findViewById(R.id.headers);
        // Starts at 1 to skip the columns button in child 0.
        for (int i = 1; i < headers.getChildCount(); i++) {
            names.add(((TextView) headers.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static int headerColor(MainActivity a, int column) {
        return color(((ViewGroup) a.findViewById(R.id.headers)).getChildAt(column + 1));
    }

    private static int color(View view) {
        // Throws ClassCastException if the background is not a plain colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String indicator(MainActivity a) {
        return ((TextView) a.findViewById(R.id.weekIndicatorText)).getText().toString();
    }

    private static AlertDialog openColumns(MainActivity a) {
        click(a.findViewById(R.id.columns));
        return latest();
    }

    private static View row(AlertDialog columns, int column) {
        ListView list = columns.getListView();
        // The columns dialog always lists all seven columns, shown or not.
        assertEquals(7, list.getCount());
        // With no view to reuse, the adapter builds a new row view for that column on each call.
        return list.getAdapter().getView(column, null, list);
    }

    private static AlertDialog openSaveTemplate(MainActivity a) {
        // Clicks the options item through the activity's shadow, as if chosen from the menu.
        shadowOf(a).clickMenuItem(R.id.action_save_template);
        TestApp.idle();
        return latest();
    }
}
