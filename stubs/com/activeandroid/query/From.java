// Stand-in for the ActiveAndroid ORM (not served by any registry): the FROM part of a SELECT or DELETE.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Joins, conditions (joined with AND or OR in call order, values bound), grouping and order of a
 * SELECT or DELETE.
 */
public final class From {

    private final Class<? extends Model> type;
    private final String head;
    private final StringBuilder joins = new StringBuilder();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private String groupBy;
    private String orderBy;

    From(Class<? extends Model> type, String head) {
        this.type = type;
        this.head = head;
    }

    /** A join waiting for its ON condition. */
    public final class Join {

        private final String join;

        private Join(String join) {
            this.join = join;
        }

        public From on(String condition) {
            joins.append(join).append(" ON ").append(condition);
            return From.this;
        }
    }

    public Join join(Class<? extends Model> table) {
        return new Join(" JOIN " + ActiveAndroid.tableName(table));
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(" INNER JOIN " + ActiveAndroid.tableName(table));
    }

    public Join leftJoin(Class<? extends Model> table) {
        return new Join(" LEFT JOIN " + ActiveAndroid.tableName(table));
    }

    public From where(String clause, Object... values) {
        return add(" AND ", clause, values);
    }

    public From and(String clause, Object... values) {
        return add(" AND ", clause, values);
    }

    public From or(String clause, Object... values) {
        return add(" OR ", clause, values);
    }

    private From add(String conjunction, String clause, Object[] values) {
        if (where.length() > 0) {
            where.append(conjunction);
        }
        where.append('(').append(clause).append(')');
        args.addAll(Arrays.asList(values));
        return this;
    }

    public From groupBy(String columns) {
        groupBy = columns;
        return this;
    }

    public From orderBy(String columns) {
        orderBy = columns;
        return this;
    }

    private String sql() {
        return head + joins + (where.length() > 0 ? " WHERE " + where : "")
                + (groupBy != null ? " GROUP BY " + groupBy : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "");
    }

    /** The SELECT's rows as the FROM class; a DELETE runs and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (head.startsWith("DELETE")) {
            ActiveAndroid.execute(sql(), args.toArray());
            ActiveAndroid.clearCache();
            return Collections.emptyList();
        }
        return ActiveAndroid.query((Class<T>) type, sql(), args.toArray());
    }

    public boolean exists() {
        return ActiveAndroid.exists(sql(), args.toArray());
    }
}
