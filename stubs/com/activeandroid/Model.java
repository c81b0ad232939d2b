// Stand-in for the ActiveAndroid ORM (not served by any registry): the base class of stored models.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A row of the table named by the subclass's @Table; its @Column fields are the columns and the
 * primary key is the column Id. The instance field is transient and set nowhere but here, since
 * Gson serialises models whole and creates them without constructors (such a copy saves as a new
 * row). One instance per (class, id) while the process lives.
 */
public abstract class Model {

    private static final Map<Class<?>, Map<Long, Model>> CACHE = new HashMap<>();
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();

    private transient Long id;

    /** The row id, null until saved. */
    public Long getId() {
        return id;
    }

    /** Inserts the row when it has no id yet, else updates it. A related model is stored as its id. */
    public void save() {
        List<Field> columns = columns(getClass());
        String table = ActiveAndroid.tableName(getClass());
        List<Object> args = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            for (Field field : columns) {
                args.add(field.get(this));
                names.add(field.getName() + (id == null ? "" : " = ?"));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id == null) {
            id = ActiveAndroid.insert("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", args.toArray());
            synchronized (CACHE) {
                cache(getClass()).put(id, this);
            }
        } else {
            args.add(id);
            ActiveAndroid.execute("UPDATE " + table + " SET " + String.join(", ", names) + " WHERE Id = ?",
                    args.toArray());
        }
    }

    /** Deletes the row by its id and drops it from the cache. */
    public void delete() {
        ActiveAndroid.execute("DELETE FROM " + ActiveAndroid.tableName(getClass()) + " WHERE Id = ?", id);
        synchronized (CACHE) {
            cache(getClass()).remove(id);
        }
    }

    static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    private static Map<Long, Model> cache(Class<?> type) {
        Map<Long, Model> models = CACHE.get(type);
        if (models == null) {
            models = new HashMap<>();
            CACHE.put(type, models);
        }
        return models;
    }

    /** The @Column fields of the class and its superclasses below Model. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    /**
     * Loads the cursor's rows. A cached row is returned as the cached instance, its fields
     * refreshed from the columns the cursor holds; other fields are left as they are.
     */
    static <T extends Model> List<T> load(Class<T> type, Cursor cursor) {
        List<T> rows = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("Id");
        try {
            while (cursor.moveToNext()) {
                Long rowId = idIndex < 0 || cursor.isNull(idIndex) ? null : cursor.getLong(idIndex);
                T model;
                synchronized (CACHE) {
                    model = type.cast(rowId == null ? null : cache(type).get(rowId));
                    if (model == null) {
                        Constructor<T> constructor = type.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        model = constructor.newInstance();
                        ((Model) model).id = rowId;
                        if (rowId != null) {
                            cache(type).put(rowId, model);
                        }
                    }
                }
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0) {
                        field.set(model, read(cursor, index, field.getType()));
                    }
                }
                rows.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? (Object) 0 : null;
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        }
        // A related model, loaded by id through the cache, so loading a row never undoes unsaved
        // changes of the models it refers to.
        return load(type.asSubclass(Model.class), cursor.getLong(index));
    }

    /** The row of that id, or null; a cached one is returned as it is. */
    public static <T extends Model> T load(Class<T> type, long id) {
        synchronized (CACHE) {
            Model cached = cache(type).get(id);
            if (cached != null) {
                return type.cast(cached);
            }
        }
        List<T> rows = ActiveAndroid.query(type, "SELECT * FROM " + ActiveAndroid.tableName(type) + " WHERE Id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
