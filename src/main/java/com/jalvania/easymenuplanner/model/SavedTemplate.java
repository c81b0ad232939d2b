/*
 * Stores templates that each keep a day under a name so the day can be reused. Lookups return
 * templates by exact name, all templates, or one template per name. Several templates may share a
 * name.
 */
package com.jalvania.easymenuplanner.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A named template that stores a day so it can be reused
 */
@Table(name = "SavedTemplates")
public class SavedTemplate extends BaseModel implements Serializable {
    @Expose
    public long rowId;

    @Expose
    @Column(index = true)
    public String name;

    @Expose
    @Column(onDelete = Column.ForeignKeyAction.CASCADE)
    public Day day;

    public static List<SavedTemplate> findByName(final String name) {
        // The name is bound as a query parameter, and matches come back in ascending Id order.
        return new Select().from(SavedTemplate.class).where("name = ?", name).orderBy("Id ASC").execute();
    }

    public static List<SavedTemplate> loadAll() {
        return new Select().from(SavedTemplate.class).execute();
    }

    public static List<SavedTemplate> loadDistinctNames() {
        // Grouping by name collapses templates that share a name into one row, sorted
        // alphabetically. SQLite decides which row stands for each group.
        return new Select().distinct().from(SavedTemplate.class).groupBy("name").orderBy("name ASC").execute();
    }
}
