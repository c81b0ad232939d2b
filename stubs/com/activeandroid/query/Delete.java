// Stand-in for the ActiveAndroid ORM (not served by any registry): the start of a DELETE.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

/** DELETE FROM a table; its execute() empties the identity cache, as cascades change other tables. */
public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, "DELETE FROM " + ActiveAndroid.tableName(type));
    }
}
