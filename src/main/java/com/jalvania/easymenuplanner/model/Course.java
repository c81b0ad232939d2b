package com.jalvania.easymenuplanner.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A dish. Its kinds tell which meal columns offer it; a removed course is only marked deleted, so
 * that planned days and templates keep it.
 */
@Table(name = "Courses")
public class Course extends BaseModel implements Serializable {

    @Expose
    public long rowId;

    @Expose
    @Column(index = true)
    public String name;

    @Expose
    @Column
    public String notes;

    @Expose
    @Column
    public boolean firstCourse;

    @Expose
    @Column
    public boolean secondCourse;

    @Expose
    @Column
    public boolean breakfast;

    @Expose
    @Column
    public boolean deleted;

    public static List<Course> loadAll() {
        return new Select().from(Course.class).execute();
    }

    public List<CourseIngredient> getCourseIngredients() {
        return new Select().from(CourseIngredient.class).where("course = ?", getId()).execute();
    }

    /**
     * Removes the links to this course's ingredients; the ingredients stay.
     */
    public void clearIngredients() {
        for (CourseIngredient courseIngredient : getCourseIngredients()) {
            courseIngredient.deleteAndMarkChanged();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
