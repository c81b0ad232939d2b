/*
 * Persists ingredients and builds the list of ingredients still needed. loadPlannedIngredients
 * runs two queries and merges their results. The first finds ingredients of non-deleted courses
 * assigned to days from today on. The second finds ingredients whose link has no course. equals
 * and hashCode compare names after trimming and lower-casing, and that comparison is what lets the
 * merge drop duplicates.
 */
package com.jalvania.easymenuplanner.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Table(name = "Ingredients")
public class Ingredient extends BaseModel implements Serializable {

    @Expose
    public long rowId;

    @Expose
    @Column(index = true)
    public String name;

    @Expose
    @Column(index = true)
    public boolean checked;

    public static List<Ingredient> loadAll() {
        return new Select().from(Ingredient.class).execute();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Load the planned ingredients joining all ingredients with the courses of the days from today on,
     * grouped by ingredient and ordered by date, followed by the ingredients linked to no course
     *
     * @return the planned ingredients and the ingredients linked to no course
     */
    public static List<Ingredient> loadPlannedIngredients() {
        // Insertion order is kept, so planned ingredients come first in date order and later rows
        // with an equal name are dropped.
        Set<Ingredient> uniqueIngredients = new LinkedHashSet<>();
        // MIN(Id) gives each grouped ingredient a single id. The where clause reads the first ten
        // characters of date as unix seconds and keeps local dates from today onwards.
        List<Ingredient> ingredientsForPlannedDays = new Select("MIN(Ingredients.Id) AS Id, " + "Ingredients.name, " +
                "Ingredients.checked")
                .from(Ingredient.class).innerJoin(CourseIngredient.class)
                .on("CourseIngredients.ingredient = Ingredients.Id")
                .innerJoin(Day.class).on("(CourseIngredients.course = Days.firstCourse OR CourseIngredients.course = Days.secondCourse OR CourseIngredients.course = Days.thirdCourse OR CourseIngredients.course = Days.dinner OR CourseIngredients.course = Days.dinnerSecondCourse OR CourseIngredients.course = Days.dinnerThirdCourse OR CourseIngredients.course = Days.breakfast)")
                .innerJoin(Course.class).on("(CourseIngredients.course = Courses.Id AND Courses.deleted = 0)")
                .where("date(substr(date,0,11),'unixepoch', 'localtime') >= date('now', 'localtime')")
                .groupBy("Ingredients.Id")
                .orderBy("date ASC, UPPER (Ingredients.name) ASC").execute();
        //Ingredients whose course link is null match no day, so we load them separately
        List<Ingredient> ingredientsForNotPlannedDays = new Select().from(Ingredient.class)
                .join(CourseIngredient.class)
                .on("CourseIngredients.ingredient = Ingredients.Id")
                .where("CourseIngredients.Course is null")
                .orderBy("UPPER (name) ASC")
                .execute();
        // Planned ingredients go in first, so a same-named unplanned one is ignored; for example "
        // Salt" and "salt" count once.
        uniqueIngredients.addAll(ingredientsForPlannedDays);
        uniqueIngredients.addAll(ingredientsForNotPlannedDays);
        return new ArrayList<>(uniqueIngredients);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || Ingredient.class != o.getClass()) {
            return false;
        } else {
            Ingredient ingredient = (Ingredient) o;
            // A null name on either side throws NullPointerException here. Matching ignores case
            // and surrounding spaces.
            return name.trim().toLowerCase().equals(ingredient.name.trim().toLowerCase());
        }
    }

    @Override
    public int hashCode() {
        // Uses the same trimming and lower-casing as equals, so that equal ingredients always
        // produce equal hash codes.
        return name.trim().toLowerCase().hashCode();
    }
}
