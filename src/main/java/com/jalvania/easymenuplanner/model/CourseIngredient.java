/*
 * Stores one course-to-ingredient link as a row of its own, so a course can list many ingredients
 * and an ingredient can appear in many courses. loadAll returns every link with no filter or
 * ordering.
 */
package com.jalvania.easymenuplanner.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "CourseIngredients")
public class CourseIngredient extends BaseModel {

    @Expose
    public long rowId;

    /**
     * Deleting the referenced course removes this link row through the foreign key cascade. The
     * ingredient column below behaves the same way.
     */
    @Column(index = true, onDelete = Column.ForeignKeyAction.CASCADE)
    @Expose
    public Course course;

    @Column(index = true, onDelete = Column.ForeignKeyAction.CASCADE)
    @Expose
    public Ingredient ingredient;

    @SuppressWarnings("unused")
    public CourseIngredient() {
        super();
    }

    public CourseIngredient(final Course course, final Ingredient ingredient) {
        super();
        this.course = course;
        this.ingredient = ingredient;
    }

    public static List<CourseIngredient> loadAll() {
        return new Select().from(CourseIngredient.class).execute();
    }

    @Override
    public String toString() {
        // Returns null when no ingredient is set, so display code must handle a null label.
        return ingredient != null ? ingredient.name : null;
    }
}
