// Stand-in for the ActiveAndroid ORM (not served by any registry): set-up, transactions and SQL plumbing.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * Opens the database the manifest names and runs the SQL of the models and queries. Values are
 * always bound as typed arguments.
 */
public final class ActiveAndroid {

    private static SQLiteOpenHelper helper;
    private static volatile SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the meta-data AA_DB_NAME and AA_DB_VERSION, with foreign keys
     * on, and creates the tables of the AA_MODELS classes. A database opened before is closed and
     * the identity cache emptied, so each call starts afresh (tests build a new application each).
     */
    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        Model.clearCache();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            helper = new SQLiteOpenHelper(context, metaData.getString("AA_DB_NAME"), null,
                    metaData.getInt("AA_DB_VERSION")) {
                @Override
                public void onConfigure(SQLiteDatabase db) {
                    db.setForeignKeyConstraintsEnabled(true);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            SQLiteDatabase db = helper.getWritableDatabase();
            for (String name : metaData.getString("AA_MODELS").split(",")) {
                createTable(db, Class.forName(name.trim()));
            }
            database = db;
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTable(SQLiteDatabase db, Class<?> type) {
        String table = tableName(type);
        List<Field> columns = Model.columns(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns) {
            Class<?> t = field.getType();
            boolean real = t == float.class || t == double.class || t == Float.class || t == Double.class;
            sql.append(", ").append(field.getName())
                    .append(t == String.class ? " TEXT" : real ? " REAL" : " INTEGER");
            if (field.getAnnotation(Column.class).onDelete() == Column.ForeignKeyAction.CASCADE) {
                sql.append(" REFERENCES ").append(tableName(t)).append("(Id) ON DELETE CASCADE");
            }
        }
        db.execSQL(sql.append(")").toString());
        for (Field field : columns) {
            if (field.getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + field.getName()
                        + " ON " + table + " (" + field.getName() + ")");
            }
        }
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public static void endTransaction() {
        database.endTransaction();
    }

    public static boolean inTransaction() {
        return database.inTransaction();
    }

    // Plumbing for Model and the query classes.

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** Runs a SELECT and loads its rows as instances of the model class. */
    public static <T extends Model> List<T> query(Class<T> type, String sql, final Object... args) {
        Cursor cursor = database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        try {
            return Model.load(type, cursor);
        } finally {
            cursor.close();
        }
    }

    /** Whether the SELECT returns any row. */
    public static boolean exists(String sql, Object... args) {
        try (SQLiteStatement statement = compile("SELECT EXISTS(" + sql + ")", args)) {
            return statement.simpleQueryForLong() != 0;
        }
    }

    /** Runs an UPDATE or DELETE. */
    public static void execute(String sql, Object... args) {
        try (SQLiteStatement statement = compile(sql, args)) {
            statement.executeUpdateDelete();
        }
    }

    static long insert(String sql, Object... args) {
        try (SQLiteStatement statement = compile(sql, args)) {
            return statement.executeInsert();
        }
    }

    /** Forgets every cached model, for writes that change rows the cache cannot follow. */
    public static void clearCache() {
        Model.clearCache();
    }

    private static SQLiteStatement compile(String sql, Object[] args) {
        SQLiteStatement statement = database.compileStatement(sql);
        bind(statement, args);
        return statement;
    }

    /** Binds Boolean as 1/0, Date as milliseconds, Model as its id, numbers as long or double. */
    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value instanceof Model) {
                value = ((Model) value).getId();
            }
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                program.bindLong(i + 1, ((Date) value).getTime());
            } else if (value instanceof Double || value instanceof Float) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }
}
