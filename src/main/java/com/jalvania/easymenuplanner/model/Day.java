package com.jalvania.easymenuplanner.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The courses planned for one date. A template's day has no date.
 */
@Table(name = "Days")
public class Day extends BaseModel implements Serializable {

    /**
     * Slot columns by meal index: breakfast, lunch, lunch side 1, lunch side 2, dinner, dinner
     * side 1, dinner side 2.
     */
    public static final String[] MEAL_COLUMNS = {"breakfast", "firstCourse", "secondCourse",
            "thirdCourse", "dinner", "dinnerSecondCourse", "dinnerThirdCourse"};

    @Expose
    public long rowId;

    /** Local midnight of the day. */
    @Expose
    @Column(index = true)
    public Date date;

    @Expose
    @Column
    public Course breakfast;

    @Expose
    @Column
    public Course firstCourse;

    @Expose
    @Column
    public Course secondCourse;

    @Expose
    @Column
    public Course thirdCourse;

    @Expose
    @Column
    public Course dinner;

    @Expose
    @Column
    public Course dinnerSecondCourse;

    @Expose
    @Column
    public Course dinnerThirdCourse;

    /** The planned days; a template's day (no date) travels with its template. */
    public static List<Day> loadAll() {
        return new Select().from(Day.class).where("date IS NOT NULL").execute();
    }

    /** The stored day of that date, or a new, unsaved one with that date. */
    public static Day loadByDate(Date date) {
        List<Day> stored = new Select().from(Day.class).where("date = ?", date).execute();
        if (!stored.isEmpty()) {
            return stored.get(0);
        }
        Day day = new Day();
        day.date = date;
        return day;
    }

    public Course getCourse(int meal) {
        switch (meal) {
            case 0: return breakfast;
            case 1: return firstCourse;
            case 2: return secondCourse;
            case 3: return thirdCourse;
            case 4: return dinner;
            case 5: return dinnerSecondCourse;
            default: return dinnerThirdCourse;
        }
    }

    public void setCourse(int meal, Course course) {
        switch (meal) {
            case 0: breakfast = course; break;
            case 1: firstCourse = course; break;
            case 2: secondCourse = course; break;
            case 3: thirdCourse = course; break;
            case 4: dinner = course; break;
            case 5: dinnerSecondCourse = course; break;
            default: dinnerThirdCourse = course; break;
        }
    }
}
