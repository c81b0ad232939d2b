/*
 * Shows one dialog that either edits an existing Course or creates a new one, depending on whether
 * the static course set by newInstance is null. State passes through static fields, so newInstance
 * must run before the dialog is created, and a restored dialog rebuilds course, day and meal from
 * its arguments. Both branches inflate the same layout, fill the ingredient token view through
 * setUpIngredientsView, and check the name and the three type checkboxes when the positive button
 * is pressed. Saving goes through updateCourse or createCourse. Each writes the course and its
 * CourseIngredient links in one database transaction and then tells the current screen about the
 * change.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.customviews.IngredientsCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.List;
import java.util.Locale;

public class CourseDialogFragment extends AddItemDialog {

    /**
     * The course being edited, or null to create a new one. It is shared by every instance, so the
     * last newInstance call decides which course any open dialog uses.
     */
    private static Course course;

    /**
     * Day slot handed to WeekFragment.onCourseAdded after a new course is saved; this class does
     * nothing else with it.
     */
    private static int day;

    /**
     * Meal slot handed to WeekFragment.onCourseAdded together with day.
     */
    private static int meal;

    /**
     * Cell view handed to WeekFragment.onCourseAdded. It is null after a restore, because it
     * belonged to the old view hierarchy.
     */
    private static TextView targetView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored: the target cell belonged to the destroyed view, and the static fields may
            // have gone with the process, so they are set again from the arguments.
            targetView = null;
            day = getArguments().getInt("day");
            meal = getArguments().getInt("meal");
            // newInstance stores 0 when it got no course, and that stored id is what gets loaded
            // here.
            course = Course.load(Course.class, getArguments().getLong("course"));
        }
        // A non-null course selects the edit branch; null selects the create branch below.
        if (course != null) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View view = inflater.inflate(R.layout.course_view, null);
            ButterKnife.bind(this, view);

            // The ingredient suggestions are set up before the course's current ingredients are
            // added as tokens.
            TokenCompleteTextView ingredientsView = setUpIngredientsView(view);

            // Fill the token view
            List<CourseIngredient> ingredients = course.getCourseIngredients();
            // Each linked ingredient becomes one token, so getObjects later returns the whole
            // list, whether or not the user changed it.
            for (CourseIngredient courseIngredient : ingredients) {
                ingredientsView.addObject(courseIngredient.ingredient);
            }

            final EditText nameEdit = view.findViewById(R.id.name_edit_text);
            nameEdit.setText(course.name);

            final EditText notesEdit = view.findViewById(R.id.course_notes_edit_text);
            notesEdit.setText(course.notes);

            builder.setTitle(getString(R.string.dialog_edit_course_title));
            builder.setView(view)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Create the AlertDialog object and return it
            final AlertDialog dialog = builder.create();
            // setAllCaps exists only from API 14, hence this version check and the TargetApi
            // annotation on setLabelsAllCaps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                setLabelsAllCaps(view);
            }
            // ADJUST_RESIZE lets the dialog shrink when the soft keyboard opens, so the fields
            // stay reachable.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The dialog is shown here so that getButton below can return the positive button.
            // This branch wires the button directly instead of through an OnShowListener.
            dialog.show();

            final CheckBox firstCourseCheck = view.findViewById(R.id.course_option_first);
            final CheckBox secondCourseCheck = view.findViewById(R.id.course_option_second);
            final CheckBox breakfastCheck = view.findViewById(R.id.course_option_breakfast);

            // The checkboxes start from the stored course, so updateCourse writes back whatever
            // the user leaves checked.
            firstCourseCheck.setChecked(course.firstCourse);
            secondCourseCheck.setChecked(course.secondCourse);
            breakfastCheck.setChecked(course.breakfast);

            // Override the "First course" text for USA locale
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            // Only the default locale's country is compared. For the US the first checkbox gets
            // its own label string.
            if (country.equals(Locale.US.getCountry())) {
                firstCourseCheck.setText(R.string.first_course_usa);
            }

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same checks as the create branch: a blank name, or no type checked, shows a
                    // message and keeps the dialog open.
                    if (nameEdit.getText().toString().trim().length() == 0) {
                        Toast.makeText(CourseDialogFragment.this.getActivity(), getString(R.string.empty_name_not_allowed), Toast.LENGTH_LONG).show();
                    } else if (!firstCourseCheck.isChecked() && !secondCourseCheck.isChecked() && !breakfastCheck.isChecked()) {
                        Toast.makeText(CourseDialogFragment.this.getActivity(), getString(R.string.at_least_one_type_must_be_checked), Toast.LENGTH_LONG).show();
                    } else {
                        IngredientsCompletionView ingredientsEdit = dialog.findViewById(R.id.ingredients_edit_text);
                        // Must run before getObjects is read. The comma is one of the split
                        // characters set in setUpIngredientsView, so text still being typed is
                        // closed off as a token and included.
                        appendSeparator(ingredientsEdit);

                        final EditText notesEdit = dialog.findViewById(R.id.course_notes_edit_text);
                        String notes = notesEdit.getText().toString();

                        // The name is trimmed but kept in the case the user typed. No
                        // duplicate-name query is made in this branch.
                        updateCourse(course, nameEdit.getText().toString().trim(), ingredientsEdit.getObjects(), notes, view);

                        if (dialog != null)
                            dialog.dismiss();

                        // After saving, the current screen is told only if it implements
                        // CourseChangeListener; other screens get no callback from an edit.
                        Fragment currentFragment = ((MainActivity) getActivity()).getCurrentFragment();
                        if (currentFragment instanceof CourseChangeListener) {
                            ((CourseChangeListener) currentFragment).onCourseChanged(course);
                        }
                    }
                }
            });

            return dialog;
        } else {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogView = inflater.inflate(R.layout.course_view, null);
            ButterKnife.bind(this, dialogView);

            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            // Same US relabelling of the first checkbox as in the edit branch.
            if (country.equals(Locale.US.getCountry())) {
                ((CheckBox) dialogView.findViewById(R.id.course_option_first)).setText(R.string.first_course_usa);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                setLabelsAllCaps(dialogView);
            }

            // The returned view is not kept; the click handler finds the token view again by id.
            setUpIngredientsView(dialogView);

            final CheckBox firstCourseCheck = dialogView.findViewById(R.id.course_option_first);
            final CheckBox secondCourseCheck = dialogView.findViewById(R.id.course_option_second);
            final CheckBox breakfastCheck = dialogView.findViewById(R.id.course_option_breakfast);

            // Check first and second course types by default
            firstCourseCheck.setChecked(true);
            secondCourseCheck.setChecked(true);

            builder.setTitle(getString(R.string.dialog_new_course_title));
            builder.setView(dialogView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Create the AlertDialog object and return it
            final AlertDialog dialog = builder.create();
            // Wiring waits for onShow because getButton returns the positive button only after the
            // dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface d) {

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // In this branch the field is looked up on the dialog at click time
                            // rather than captured beforehand.
                            EditText nameEdit = dialog.findViewById(R.id.name_edit_text);
                            String name = nameEdit.getText().toString().trim();

                            if (nameEdit.getText().toString().trim().length() == 0) {
                                Toast.makeText(CourseDialogFragment.this.getActivity(), getString(R.string.empty_name_not_allowed), Toast.LENGTH_LONG).show();
                            } else if (!firstCourseCheck.isChecked() && !secondCourseCheck.isChecked() && !breakfastCheck.isChecked()) {
                                Toast.makeText(CourseDialogFragment.this.getActivity(), getString(R.string.at_least_one_type_must_be_checked), Toast.LENGTH_LONG).show();
                            } else {
                                // Case-insensitive match against courses that are not marked
                                // deleted (deleted is null or 0), so a deleted course's name can
                                // be used again. Example: "pasta" is rejected while a "Pasta" row
                                // has deleted = 0.
                                boolean courseExists = new Select()
                                        .from(Course.class)
                                        .where("upper(name) = ? AND (deleted is null OR deleted = 0)",
                                                name.toUpperCase())
                                        .exists();

                                if (courseExists) {
                                    Toast.makeText(CourseDialogFragment.this.getActivity(), getString(R.string.course_already_exists), Toast.LENGTH_LONG).show();
                                } else {
                                    IngredientsCompletionView ingredientsEdit = dialog.findViewById(R.id.ingredients_edit_text);
                                    appendSeparator(ingredientsEdit);

                                    // Capitalize course name
                                    name = name.substring(0, 1).toUpperCase() + name.substring(1);

                                    final EditText notesEdit = dialog.findViewById(R.id.course_notes_edit_text);
                                    String notes = notesEdit.getText().toString();

                                    // name passed the emptiness check, so the capitalization above
                                    // cannot fail. "lentils" is saved as "Lentils".
                                    createCourse(name, ingredientsEdit.getObjects(), notes, dialogView);

                                    // Dismissed only after createCourse returns; every rejected
                                    // input above leaves the dialog open.
                                    if (dialog != null)
                                        dialog.dismiss();
                                }
                            }
                        }
                    });

                    // The same resize mode as the edit branch, set here once the window is shown.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            });

            return dialog;
        }
    }

    /**
     * Every stored Ingredient is offered as a suggestion. Tokens without an id are saved later by
     * createCourse or updateCourse.
     */
    public IngredientsCompletionView setUpIngredientsView(View dialogView) {
        // Setup ingredients edit text
        List<Ingredient> ingredients = new Select().from(Ingredient.class).execute();
        ArrayAdapter<Ingredient> adapter = new ArrayAdapter<Ingredient>(getActivity(), android.R.layout.simple_list_item_1, ingredients);

        IngredientsCompletionView ingredientsView = dialogView.findViewById(R.id.ingredients_edit_text);
        // With duplicates off, the same ingredient cannot be linked twice to one course.
        // Suggestions appear after one typed character.
        ingredientsView.allowDuplicates(false);
        ingredientsView.setThreshold(1);
        ingredientsView.setAdapter(adapter);
        ingredientsView.performBestGuess(false);
        // A comma, a semicolon or the Arabic comma ends a token. appendSeparator depends on the
        // comma being in this set.
        ingredientsView.setSplitChar(new char[] { ',', ';', '\u060c' });
        return ingredientsView;
    }

    /**
     * The arguments are stored in static fields. All but the target cell are also kept in the
     * fragment's arguments bundle, for a restored dialog.
     */
    public static CourseDialogFragment newInstance(Course newCourse, int newDay, int newMeal, TextView newTargetView) {
        CourseDialogFragment f = new CourseDialogFragment();
        course = newCourse;
        day = newDay;
        meal = newMeal;
        targetView = newTargetView;
        Bundle arguments = new Bundle();
        // getId is read only for a non-null course; a null course is stored as 0.
        arguments.putLong("course", newCourse == null ? 0 : newCourse.getId());
        arguments.putInt("day", newDay);
        arguments.putInt("meal", newMeal);
        f.setArguments(arguments);
        return f;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setLabelsAllCaps(View dialogView) {
        ((TextView) dialogView.findViewById(R.id.name_label)).setAllCaps(true);
        ((TextView) dialogView.findViewById(R.id.ingredient_label)).setAllCaps(true);
        ((TextView) dialogView.findViewById(R.id.course_option_label)).setAllCaps(true);
        ((TextView) dialogView.findViewById(R.id.course_notes_label)).setAllCaps(true);
    }

    /**
     * Appends a separator to available tokens in Ingredients so the user don't need to introduce it
     */
    public void appendSeparator(IngredientsCompletionView ingredientsEdit) {
        // Example: "Rice, Beans, car" splits into three pieces, and the last one trims to "car",
        // so a comma is appended. For empty text the only piece is "", and nothing is appended.
        String[] items = ingredientsEdit.getText().toString().split(",");
        String lastItem = items[items.length-1].trim();
        // A last piece made of a plus sign and exactly one digit, such as "+3", is also left
        // without a comma.
        if (!lastItem.equals("") && !lastItem.matches("\\+\\d")) {
            ingredientsEdit.append(",");
        }
    }

    /**
     * dialog is the inflated content view; the three type flags are read from its checkboxes.
     */
    private void createCourse(String name, List<Ingredient> ingredients, String notes, View dialog){
        // Create the course to the database
        Course newCourse = new Course();
        newCourse.name = name;

        newCourse.firstCourse = ((CheckBox) dialog.findViewById(R.id.course_option_first)).isChecked();
        newCourse.secondCourse = ((CheckBox) dialog.findViewById(R.id.course_option_second)).isChecked();
        newCourse.breakfast = ((CheckBox) dialog.findViewById(R.id.course_option_breakfast)).isChecked();
        newCourse.notes = notes;

        // Everything up to endTransaction is one transaction. endTransaction in the finally block
        // commits only if setTransactionSuccessful was reached, so an exception in any save rolls
        // back the course and all its links.
        ActiveAndroid.beginTransaction();
        try {
            newCourse.saveAndMarkChanged();
            Answers.getInstance().logCustom(new CustomEvent("Course created")
                    .putCustomAttribute("Course name", newCourse.name));

            for(Ingredient ingredient : ingredients) {
                // Add elements to the database
                if (ingredient.getId() == null) {
                    // Unsaved tokens get their first letter upper-cased. A name of one character,
                    // or an empty one, is upper-cased whole. Example: "garlic" becomes "Garlic",
                    // and "x" becomes "X".
                    if (ingredient.name.length() > 1)
                        ingredient.name = ingredient.name.substring(0, 1).toUpperCase() + ingredient.name.substring(1);
                    else
                        ingredient.name = ingredient.name.toUpperCase();

                    ingredient.saveAndMarkChanged();
                    Answers.getInstance().logCustom(new CustomEvent("Ingredient created")
                            .putCustomAttribute("Ingredient name", ingredient.name));
                }
                // Every ingredient, new or existing, gets one CourseIngredient link to the new
                // course.
                CourseIngredient courseIngredient = new CourseIngredient(newCourse, ingredient);
                courseIngredient.saveAndMarkChanged();
                Answers.getInstance().logCustom(new CustomEvent("Ingredient added to course")
                        .putCustomAttribute("Ingredient name", ingredient.name)
                        .putCustomAttribute("Course name", courseIngredient.course.name));
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        MainActivity mainActivity = ((MainActivity) getActivity());
        // Runs after the transaction has ended, before the screen callbacks below.
        mainActivity.showInterstitial("create course");
        Fragment currentFragment = mainActivity.getCurrentFragment();
        // CourseChangeListener is checked first. A WeekFragment gets onCourseAdded, with the
        // static day, meal and target cell, only if it is not also such a listener.
        if (currentFragment instanceof CourseChangeListener) {
            ((CourseChangeListener) currentFragment).onCourseChanged(newCourse);
        }
        else if (currentFragment instanceof WeekFragment) {
            ((WeekFragment) currentFragment).onCourseAdded(newCourse, day, meal, targetView);
        }
    }

    /**
     * Replaces the course's ingredient links rather than comparing old and new: clearIngredients
     * runs first, then one link is saved for every token. All of it happens inside one
     * transaction.
     */
    private void updateCourse(Course course, String name, List<Ingredient> ingredients, String notes, View dialog){
        ActiveAndroid.beginTransaction();
        try{
            course.name = name;
            course.clearIngredients();

            for(Ingredient ingredient : ingredients) {
                // Add new elements to the database
                if (ingredient.getId() == null) {
                    // Same capitalization rule as createCourse for tokens that were never saved.
                    if (ingredient.name.length() > 1)
                        ingredient.name = ingredient.name.substring(0, 1).toUpperCase() + ingredient.name.substring(1);
                    else
                        ingredient.name = ingredient.name.toUpperCase();

                    ingredient.saveAndMarkChanged();
                }
                CourseIngredient courseIngredient = new CourseIngredient();
                courseIngredient.ingredient = ingredient;
                courseIngredient.course = course;
                courseIngredient.saveAndMarkChanged();
            }

            course.firstCourse = ((CheckBox) dialog.findViewById(R.id.course_option_first)).isChecked();
            course.secondCourse = ((CheckBox) dialog.findViewById(R.id.course_option_second)).isChecked();
            course.breakfast = ((CheckBox) dialog.findViewById(R.id.course_option_breakfast)).isChecked();
            course.notes = notes;

            // The course row is saved after its links, but in the same transaction, so all the
            // changes are kept together or not at all.
            course.saveAndMarkChanged();

            Answers.getInstance().logCustom(new CustomEvent("Course updated")
                    .putCustomAttribute("Course name", course.name));

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {ActiveAndroid.endTransaction();}

        ((MainActivity) getActivity()).showInterstitial("update course");
    }
}
