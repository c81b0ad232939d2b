/*
 * Builds the week grid by hand. refresh loads seven Day objects for the week weekOffset weeks
 * away, then empties and refills the header and the seven table rows with one cell per meal column
 * the host activity reports as shown. Each meal cell gets a CellClickListener that holds a day
 * index and a meal index. Its dialog either picks a course directly, through onCourseAdded, which
 * saves the Day and sets the cell's text, or opens CourseDialogFragment with the same day, meal
 * and cell. Listeners look up weekDays only when clicked, so they always act on the list loaded by
 * the latest refresh.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The week screen: seven days from the week start day, one row per day and one cell per visible
 * meal column. Tapping a cell plans, edits or clears that meal.
 */
public class WeekFragment extends Fragment {

    /**
     * Cast to a ViewGroup in refresh, whose first child is kept and the rest rebuilt.
     */
    View headers;
    /**
     * The seven rows are filled in order from the first shown day; tableRow1 also serves refresh
     * as its check that the view exists.
     */
    TableRow tableRow1;
    TableRow tableRow2;
    TableRow tableRow3;
    TableRow tableRow4;
    TableRow tableRow5;
    TableRow tableRow6;
    TableRow tableRow7;
    TextView weekIndicatorTV;
    Button prevWeekButton;
    Button todayButton;
    View loadingPanel;
    NestedScrollView scrollView;

    /**
     * Kept from onCreateView so the bindings can be released in onDestroyView.
     */
    private Unbinder unbinder;

    /**
     * Weeks from the current one: 0 is this week, -1 the previous one.
     */
    private int weekOffset;

    /**
     * Empty until the first refresh, and replaced rather than changed by each later one.
     */
    private List<Day> weekDays = new ArrayList<>();

    /**
     * The seven column names in meal order.
     */
    static String[] columnNames() {
        // An index into this array is the meal number used throughout: 0 breakfast, 1 lunch, 2 and
        // 3 its sides, 4 dinner, 5 and 6 its sides. The shown and colors arrays in refresh follow
        // the same order, and the names are read anew on each call.
        return new String[] {EMPApplication.breakfastName, EMPApplication.lunch1Name,
                EMPApplication.lunch2Name, EMPApplication.lunch3Name, EMPApplication.dinner1Name,
                EMPApplication.dinner2Name, EMPApplication.dinner3Name};
    }

    /**
     * Active courses that fit meal m: breakfasts for breakfast, first courses for lunch and
     * dinner, second courses for the side columns.
     */
    static List<Course> coursesForMeal(int meal) {
        // For example, meal 0 gives "breakfast", 1 or 4 gives "firstCourse", and 2, 3, 5 or 6
        // gives "secondCourse". The column name goes straight into the where clause, with 1 and 0
        // as the true and false values.
        String kind = meal == 0 ? "breakfast" : (meal == 1 || meal == 4) ? "firstCourse" : "secondCourse";
        return new Select().from(Course.class)
                .where(kind + " = ? AND deleted = ?", 1, 0)
                .orderBy("UPPER(name) ASC")
                .execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume also picks up column visibility, names and colours changed while
        // another screen was shown.
        refresh();
        if (getActivity() != null && getActivity().getApplication() != null) {
            AnalyticsHelper.sendScreenView(((EMPApplication) getActivity().getApplication()).getTracker(),
                    "WeekFragment");
        }
    }

    /**
     * The seven days shown, saved or not.
     */
    public List<Day> getWeekDays() {
        // This is the live list, which the next refresh replaces with a new one.
        return weekDays;
    }

    /**
     * Reloads the shown week and rebuilds the header and the rows. Does nothing without a view.
     */
    public void refresh() {
        if (tableRow1 == null) {
            return;
        }
        weekDays = loadWeek(weekOffset);
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The first and last of the seven days, each in the locale's medium date format.
        weekIndicatorTV.setText(format.format(weekDays.get(0).date) + " - " + format.format(weekDays.get(6).date));

        MainActivity activity = (MainActivity) getActivity();
        boolean[] shown = {activity.isBreakfastShown(), activity.isLunchShown(),
                activity.isLunchSide1Shown(), activity.isLunchSide2Shown(), activity.isDinnerShown(),
                activity.isDinnerSide1Shown(), activity.isDinnerSide2Shown()};
        int[] colors = {EMPApplication.breakfastColor, EMPApplication.lunch1Color,
                EMPApplication.lunch2Color, EMPApplication.lunch3Color, EMPApplication.dinner1Color,
                EMPApplication.dinner2Color, EMPApplication.dinner3Color};
        String[] names = columnNames();

        // The first header child is the columns button, over the day names
        ViewGroup headerGroup = (ViewGroup) headers;
        // Removes every child after the first; with only the button present, the count is 0 and
        // nothing is removed.
        headerGroup.removeViews(1, headerGroup.getChildCount() - 1);
        for (int meal = 0; meal < 7; meal++) {
            if (shown[meal]) {
                // Header cells use the same equal-weight newCell as the rows, so each header lines
                // up over its column as long as both hold the same shown meals.
                headerGroup.addView(newCell(names[meal], colors[meal]));
            }
        }

        // Abbreviated weekday and day of month, such as "Mon 3", in the device locale.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
        TableRow[] rows = {tableRow1, tableRow2, tableRow3, tableRow4, tableRow5, tableRow6, tableRow7};
        for (int i = 0; i < 7; i++) {
            Day day = weekDays.get(i);
            rows[i].removeAllViews();
            // Colour 0 gives the day label the default look, unlike the coloured meal cells.
            rows[i].addView(newCell(dayFormat.format(day.date), 0));
            for (int meal = 0; meal < 7; meal++) {
                if (shown[meal]) {
                    // An unplanned meal gives an empty cell that is still clickable, so a course
                    // can be planned there.
                    Course course = day.getCourse(meal);
                    TextView cell = newCell(course == null ? "" : course.name, colors[meal]);
                    // The listener keeps indices, not the Day, so it reads whatever weekDays holds
                    // when tapped.
                    cell.setOnClickListener(new CellClickListener(i, meal));
                    rows[i].addView(cell);
                }
            }
        }
    }

    /**
     * Puts the course (null clears it) in the meal of the day-th shown day, saves that day and
     * shows the course in target.
     */
    public void onCourseAdded(Course course, int day, int meal, TextView target) {
        // day is the position 0 to 6 in the shown week, not a weekday number.
        Day menuDay = weekDays.get(day);
        menuDay.setCourse(meal, course);
        // The Day is saved here, including one that loadWeek created unsaved for a date with no
        // stored day.
        menuDay.saveAndMarkChanged();
        if (target != null) {
            target.setText(course == null ? "" : course.name);
        }
    }

    void prevWeekClicked() {
        // There is no bound in either direction; negative offsets reach past weeks.
        weekOffset--;
        refresh();
    }

    void todayClicked() {
        weekOffset = 0;
        refresh();
    }

    void nextWeekClicked() {
        weekOffset++;
        refresh();
    }

    void columnsClicked() {
        // The "dialog" tag check stops a second tap from stacking another dialog on top.
        if (getParentFragmentManager().findFragmentByTag("dialog") == null) {
            DialogFactory.createAddItemDialog().show(getParentFragmentManager(), "dialog");
        }
    }

    /**
     * One Day per date of the week weekOffset weeks from this one; dates without a stored day get
     * a new, unsaved one.
     */
    public static List<Day> loadWeek(int weekOffset) {
        // The time is cut to the start of today, so every date handed to Day.loadByDate is a
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // This assumes weekStartDay is on Calendar's 1 (Sunday) to 7 scale; the +7 keeps the
        // result non-negative. Example with a Monday start (2): Wednesday (4) gives (4-2+7)%7 = 2,
        // and Sunday (1) gives (1-2+7)%7 = 6.
        int daysSinceStart = (calendar.get(Calendar.DAY_OF_WEEK) - EMPApplication.weekStartDay + 7) % 7;
        // For example, offset -1 with daysSinceStart 2 moves back 9 days, to the start of last
        // week; Calendar rolls over month and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, 7 * weekOffset - daysSinceStart);

        List<Day> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(Day.loadByDate(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    /**
     * A cell of equal width; a color of 0 leaves the default look.
     */
    private TextView newCell(String text, int color) {
        TextView cell = new TextView(getActivity());
        // 4dp converted to pixels; the minimum height below is twelve times that, or 48dp.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // Width 0 with weight 1 splits the row equally among its cells, whatever their text.
        LinearLayout.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(1, 1, 1, 1);
        cell.setLayoutParams(params);
        cell.setPadding(padding, padding, padding, padding);
        cell.setMinHeight(12 * padding);
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        if (color != 0) {
            cell.setBackgroundColor(color);
            // Dark backgrounds (luminance under 0.5) get white text and light ones black. Pure
            // black (luminance 0) gives white; bright yellow (about 0.93) gives black.
            cell.setTextColor(ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : Color.BLACK);
        }
        return cell;
    }

    /**
     * Offers a new course, editing or clearing the planned one, and the courses that fit the meal.
     */
    private class CellClickListener implements View.OnClickListener {

        final int day;
        final int meal;

        CellClickListener(int day, int meal) {
            this.day = day;
            this.meal = meal;
        }

        @Override
        public void onClick(View view) {
            final TextView cell = (TextView) view;
            // Read at tap time, so a course planned since the last refresh is offered for editing.
            final Course current = weekDays.get(day).getCourse(meal);
            // The matching courses are queried anew on each tap.
            final List<Course> courses = coursesForMeal(meal);
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.new_course));
            if (current != null) {
                items.add(getString(R.string.edit_course));
                items.add(getString(R.string.clear_meal));
            }
            // The list is "new" at 0, then "edit" at 1 and "clear" at 2 when a course is planned,
            // then the courses. So firstCourse is 3 with a plan and 1 without. With a plan and
            // courses [A, B], which 4 picks B.
            final int firstCourse = items.size();
            for (Course course : courses) {
                items.add(course.name);
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(columnNames()[meal])
                    .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This test must come first: with nothing planned, firstCourse is 1,
                            // so which 1 is a course and not "edit".
                            if (which >= firstCourse) {
                                onCourseAdded(courses.get(which - firstCourse), day, meal, cell);
                            } else if (which == 0) {
                                // The dialog gets the day, meal and cell so the new course can be
                                // planned and shown there.
                                CourseDialogFragment.newInstance(null, day, meal, cell).show(getParentFragmentManager(), "dialog");
                            } else if (which == 1) {
                                CourseDialogFragment.newInstance(current, day, meal, cell).show(getParentFragmentManager(), "dialog");
                            } else {
                                // Only reached as which 2, "clear", which exists only when a
                                // course is planned.
                                onCourseAdded(null, day, meal, cell);
                            }
                        }
                    })
                    .show();
        }
    }
}
