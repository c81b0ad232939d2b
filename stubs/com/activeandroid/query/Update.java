// Stand-in for the ActiveAndroid ORM (not served by any registry): an UPDATE of a table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** UPDATE table SET ... [WHERE ...], values bound. Cached models see the change when next loaded. */
public final class Update {

    private final Class<? extends Model> type;
    private final List<Object> args = new ArrayList<>();
    private String set;
    private String where;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String set, Object... values) {
        this.set = set;
        args.addAll(Arrays.asList(values));
        return this;
    }

    public Update where(String where, Object... values) {
        this.where = where;
        args.addAll(Arrays.asList(values));
        return this;
    }

    public void execute() {
        ActiveAndroid.execute("UPDATE " + ActiveAndroid.tableName(type) + " SET " + set
                + (where != null ? " WHERE " + where : ""), args.toArray());
    }
}
