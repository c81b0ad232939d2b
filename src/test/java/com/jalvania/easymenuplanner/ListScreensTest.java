/*
 * Runs UI tests of the courses, ingredients and shopping list screens, driven through
 * MainActivity. Each test first seeds the database with the static helpers. list(section) then
 * starts a new activity, shows that section and keeps the activity in field a, which items, add
 * and toast read. Clicks, long presses and action-bar taps go through helpers that idle the main
 * looper afterwards, so dialogs, toasts and list reloads have happened before the next assertion.
 * An ingredient linked by a CourseIngredient with no course is one of the user's own shopping
 * items, which own() checks.
 */
package com.jalvania.easymenuplanner;

import static com.jalvania.easymenuplanner.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.customviews.IngredientsCompletionView;
import com.jalvania.easymenuplanner.ui.fragments.EditIngredientDialogFragment;
import com.jalvania.easymenuplanner.ui.fragments.IngredientOptionsDialogFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The courses (drawer section 2), ingredients (3) and shopping list (1) screens. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Set by list() and by restoreInNewProcess; the helpers that read the screen use whichever
     * activity was set last.
     */
    private MainActivity a;

    @Test
    public void coursesAddButtonCreatesACourseWithItsIngredients() {
        Ingredient salt = ingredient("Salt");
        course("Soup", false, salt);
        list(2);
        AlertDialog d = add();
        // An empty name is refused with a toast and the dialog stays open, so the same dialog
        // takes the next tries.
        ok(d);
        toast(R.string.empty_name_not_allowed);
        ((EditText) d.findViewById(R.id.name_edit_text)).setText(" soup ");
        ((CheckBox) d.findViewById(R.id.course_option_first)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.course_option_second)).setChecked(false);
        // With first and second unchecked, no course type is left, so the dialog refuses.
        ok(d);
        toast(R.string.at_least_one_type_must_be_checked);
        ((CheckBox) d.findViewById(R.id.course_option_breakfast)).setChecked(true);
        // " soup " is taken as the existing Soup, so the dialog refuses once more.
        ok(d);
        toast(R.string.course_already_exists);
        ((EditText) d.findViewById(R.id.name_edit_text)).setText("porridge");
        IngredientsCompletionView tokens = d.findViewById(R.id.ingredients_edit_text);
        // Adds the existing Salt as a token directly.
        tokens.addObject(salt); // a suggestion picked
        idle();
        tokens.append("oats");
        // The comma closes the typed token, which becomes Oats, capitalised.
        tokens.append(",");
        assertEquals("[Salt, Oats]", tokens.getObjects().toString());
        tokens.append("milk"); // OK ends the last one
        ok(d);
        // The name was typed as "porridge" and is saved capitalised.
        Course created = new Select().from(Course.class).where("name = 'Porridge'").<Course>execute().get(0);
        // Breakfast was checked and first course unchecked, and both are saved that way.
        assertTrue(created.breakfast && !created.firstCourse);
        assertEquals("[Salt, Oats, Milk]", Ingredient.loadAll().toString()); // saved capitalised, once
        assertEquals("[Salt, Oats, Milk]", created.getCourseIngredients().toString());
        // The list is sorted by name, so Porridge comes before Soup.
        assertEquals("[Porridge, Soup]", items());
    }

    @Test
    public void tappingACourseEditsIt() {
        Course soup = course("Soup", false, ingredient("Salt"));
        // Tapping row 0 opens the edit dialog filled from that course.
        tap(list(2), 0);
        AlertDialog d = dialog();
        assertEquals("Soup", ((EditText) d.findViewById(R.id.name_edit_text)).getText().toString());
        IngredientsCompletionView tokens = d.findViewById(R.id.ingredients_edit_text);
        assertEquals("[Salt]", tokens.getObjects().toString());
        ((EditText) d.findViewById(R.id.name_edit_text)).setText("Broth");
        ((CheckBox) d.findViewById(R.id.course_option_breakfast)).setChecked(true);
        ((EditText) d.findViewById(R.id.course_notes_edit_text)).setText("hot");
        tokens.append("pepper");
        ok(d);
        assertEquals("[Broth]", items()); // reloaded from the database
        // The edits are saved into the tapped course itself; firstCourse is still true from the
        // helper.
        assertTrue(soup.breakfast && soup.firstCourse && soup.notes.equals("hot"));
        assertEquals("[Salt, Pepper]", soup.getCourseIngredients().toString());
    }

    @Test
    public void contextMenuRemovesACourse() {
        course("b", false);
        course("A", false);
        course("Gone", true);
        ListView list = list(2);
        // The deleted course is hidden, and names sort ignoring case, so A comes before b.
        assertEquals("[A, b]", items());
        // Opens the context menu of row 1, which is b; its item 1 is Remove.
        list.showContextMenuForChild(list.getChildAt(1));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0); // Remove
        idle();
        assertEquals("[A]", items());
        // b was saved first and its row remains, only flagged as deleted.
        assertTrue(Course.loadAll().get(0).deleted); // b, as saved
    }

    @Test
    public void tappingAnIngredientRenamesIt() {
        ingredient("Basil");
        ingredient("Salt");
        ingredient("Salt");
        tap(list(3), 0);
        // The two rows named Salt show once, and row 0 is Basil.
        assertEquals("[Basil, Salt]", items());
        AlertDialog d = dialog();
        // A blank name is refused and the dialog stays open.
        name(d, " ");
        toast(R.string.empty_name_not_allowed);
        // " Thyme " is trimmed and renames Basil; the list re-sorts, while the database still has
        // both Salt rows.
        name(d, " Thyme ");
        assertEquals("[Salt, Thyme]", items());
        assertEquals("[Thyme, Salt, Salt]", Ingredient.loadAll().toString());
    }

    @Test
    public void checkedIngredientsAreRemovedAfterConfirmation() {
        ingredient("Basil");
        ingredient("Salt");
        ListView list = list(3);
        // The long press starts a selection with row 0 checked; Remove asks first, and the
        // negative answer keeps everything.
        longPress(list, 0);
        action(list, R.id.action_remove);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("[Basil, Salt]", items());
        longPress(list, 0);
        action(list, R.id.action_remove);
        ok(dialog());
        assertEquals("[Salt]", items());
        assertEquals("[Salt]", Ingredient.loadAll().toString());
    }

    @Test
    public void removingIngredientsUsedByCourses() {
        ingredient("Basil");
        course("Soup", false, ingredient("Leek"));
        course("Old", true, ingredient("Lard"));
        ingredient("Salt");
        ListView list = list(3);
        longPress(list, 0);
        // Select all checks all four listed ingredients.
        action(list, R.id.action_select_all);
        assertEquals(4, list.getCheckedItemCount());
        action(list, R.id.action_remove);
        ok(dialog());
        // Unused, or used by removed courses only: gone; used by an active course: asked first
        assertEquals("[Leek]", Ingredient.loadAll().toString());
        assertFalse(EMPApplication.needsRefresh);
        AlertDialog ask = dialog();
        assertEquals(a.getString(R.string.delete_it_anyway), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ok(ask);
        // Answering yes removes Leek with its links and sets needsRefresh; the courses themselves
        // stay.
        assertTrue(EMPApplication.needsRefresh);
        assertTrue(Ingredient.loadAll().isEmpty() && CourseIngredient.loadAll().isEmpty());
        assertEquals("[]", items());
        assertEquals("[Soup, Old]", Course.loadAll().toString());
    }

    @Test
    public void ingredientsAddButtonAddsAnIngredientOfYourOwn() {
        ingredient("Salt");
        list(3);
        AlertDialog d = add();
        // An empty name is refused; "basil" is saved as Basil and becomes an own item.
        name(d, "");
        toast(R.string.empty_name_not_allowed);
        name(d, "basil");
        assertEquals("[Basil, Salt]", items());
        assertTrue(own("Basil"));
    }

    @Test
    public void shoppingListShowsPlannedIngredientsFromTodayThenOwnItems() {
        // The past day, the deleted course and the unplanned Bread are left out; today and later
        // are included. Planned ingredients come first, then own items, and the own "salt" isn't
        // listed because Salt is already planned.
        plan(-1, 1, course("Past", false, ingredient("Old")));
        plan(0, 1, course("Soup", false, ingredient("Salt"), ingredient("Leek")));
        plan(2, 4, course("Cake", false, ingredient("Eggs")));
        plan(1, 0, course("Gone", true, ingredient("Lard")));
        course("Bread", false, ingredient("Flour"));
        ownItem("Apples");
        ownItem("salt");
        list(1);
        assertEquals("[Leek, Salt, Eggs, Apples]", items());
    }

    @Test
    public void tappingAShoppingItemTicksItAndSavesIt() {
        ownItem("Apples");
        ListView list = list(1);
        // A tap ticks the row and saves checked on the ingredient; a second tap clears it.
        tap(list, 0);
        assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
        assertTrue(Ingredient.loadAll().get(0).checked);
        tap(list, 0);
        assertFalse(Ingredient.loadAll().get(0).checked);
    }

    @Test
    public void shoppingListAddButtonAddsAnItemOfYourOwn() {
        ownItem("Apples");
        plan(0, 1, course("Soup", false, ingredient("Leek")));
        list(1);
        AlertDialog d = add();
        // " apples" matches the existing Apples; the toast repeats the text as typed.
        name(d, " apples");
        toast(R.string.element_exists, " apples");
        name(d, "bread");
        // The planned Leek stays first, then own items by name.
        assertEquals("[Leek, Apples, Bread]", items());
        assertTrue(own("Bread"));
    }

    @Test
    public void longTapOnAnItemOfYourOwnEditsOrDeletesIt() {
        plan(0, 1, course("Soup", false, ingredient("Leek")));
        ownItem("Apples");
        ownItem("Bread");
        ListView list = list(1);
        longPress(list, 0);
        // A long press on a planned ingredient opens no dialog; only own items have options.
        assertNull(ShadowDialog.getLatestDialog());
        longPress(list, 1);
        // Option 0 is Edit, and it opens the edit dialog.
        dialog().getListView().performItemClick(null, 0, 0); // Edit
        idle();
        AlertDialog edit = dialog();
        name(edit, "bread");
        // Renaming to another own item's name is refused.
        toast(R.string.element_exists, "bread");
        // "Pears " is saved trimmed.
        name(edit, "Pears ");
        assertEquals("[Leek, Bread, Pears]", items());
        longPress(list, 2);
        // Option 1 is Delete, which asks for confirmation before the own item goes.
        dialog().getListView().performItemClick(null, 1, 0); // Delete
        idle();
        ok(dialog());
        assertEquals("[Leek, Bread]", items());
        assertFalse(own("Pears"));
    }

    @Test
    public void ingredientDialogsWorkWhenRestoredInANewProcess() {
        ownItem("Apples");
        longPress(list(1), 0);
        // The options dialog, then the edit dialog, are rebuilt by restoreInNewProcess, each in a
        // new activity, and must still work on the same ingredient.
        a = TestApp.restoreInNewProcess(IngredientOptionsDialogFragment.class, "ingredient");
        dialog().getListView().performItemClick(null, 0, 0); // Edit
        idle();
        a = TestApp.restoreInNewProcess(EditIngredientDialogFragment.class, "ingredient");
        AlertDialog edit = dialog();
        assertEquals("Apples", ((EditText) edit.findViewById(R.id.name_edit_text)).getText().toString());
        name(edit, "Pears");
        assertEquals("[Pears]", items());
    }

    /**
     * Saved with no links: listed on the ingredients screen only.
     */
    private static Ingredient ingredient(String name) {
        Ingredient i = new Ingredient();
        i.name = name;
        i.save();
        return i;
    }

    private static Ingredient ownItem(String name) {
        Ingredient i = ingredient(name);
        // The null-course link makes it one of the user's own shopping items.
        new CourseIngredient(null, i).save();
        return i;
    }

    private static boolean own(String name) {
        // True only when the ingredient has a link with no course.
        return new Select().from(Ingredient.class).innerJoin(CourseIngredient.class)
                .on("CourseIngredients.ingredient = Ingredients.Id AND CourseIngredients.course IS NULL")
                .where("Ingredients.name = ?", name).exists();
    }

    private static Course course(String name, boolean deleted, Ingredient... ingredients) {
        Course c = new Course();
        c.name = name;
        // firstCourse is set so that each course has at least one type.
        c.firstCourse = true;
        c.deleted = deleted;
        c.save();
        for (Ingredient i : ingredients) {
            new CourseIngredient(c, i).save();
        }
        return c;
    }

    /** Puts the course in the meal of the day so many days from today. */
    private static void plan(int days, int meal, Course course) {
        Calendar date = Calendar.getInstance();
        // Midnight of the day so many days from today; Calendar rolls a day of month past the
        // month's end into the next month.
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) + days, 0, 0, 0);
        // set with date and time fields leaves milliseconds as they were, so they are zeroed here.
        date.set(Calendar.MILLISECOND, 0);
        Day day = new Day();
        day.date = date.getTime();
        day.setCourse(meal, course);
        day.save();
    }

    private ListView list(int section) {
        // A new activity each time, so it shows what the database holds now.
        a = TestApp.start();
        return ((ListFragment) TestApp.show(a, section)).getListView();
    }

    private String items() {
        // Reads the adapter instead of the row views, so rows not laid out count too; for example
        // "[Basil, Salt]".
        ListAdapter adapter = ((ListFragment) a.getCurrentFragment()).getListAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items.toString();
    }

    private AlertDialog add() {
        // The floating button opens the current screen's add dialog.
        a.findViewById(R.id.floating_action_button).performClick();
        idle();
        return dialog();
    }

    private void toast(int text, Object... args) {
        // Formats the string with args, as the toast did, before comparing.
        assertEquals(a.getString(text, args), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void name(AlertDialog d, String name) {
        ((EditText) d.findViewById(R.id.name_edit_text)).setText(name);
        ok(d);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    private static void longPress(ListView list, int position) {
        View row = list.getChildAt(position);
        // Presses the middle of the row and holds for a second of looper time, longer than the
        // long-press timeout, before releasing.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps an item of the selection's action bar. */
    private static void action(ListView list, int id) {
        // The list keeps its selection's action mode in a private field; its menu item is then
        // invoked by id.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        idle();
    }
}
