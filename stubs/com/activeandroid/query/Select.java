// Stand-in for the ActiveAndroid ORM (not served by any registry): the start of a SELECT.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

/** SELECT of the FROM table's columns (Table.*), or of the given column text. */
public final class Select {

    private final String columns;
    private boolean distinct;

    public Select() {
        this(null);
    }

    public Select(String columns) {
        this.columns = columns;
    }

    public Select distinct() {
        distinct = true;
        return this;
    }

    public From from(Class<? extends Model> type) {
        String table = ActiveAndroid.tableName(type);
        return new From(type, "SELECT " + (distinct ? "DISTINCT " : "")
                + (columns != null ? columns : table + ".*") + " FROM " + table);
    }
}
