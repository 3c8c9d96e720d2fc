/*
 * Builds parameterized SQL text for a TableDefinition from sets of ColumnDefinition, with a ?
 * placeholder wherever a value goes, plus helpers for column lists, array joining and timestamp
 * text. Delete, update and select share toCriteriaColumnString, so every criteria column becomes
 * an equality test joined by AND. Columns appear in the iteration order of the given Set, so
 * callers must bind values in that same order. The class keeps no state and cannot be
 * instantiated.
 */
package com.lanmeren.ac.dao.util;

import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.TableDefinition;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

public final class SqlStmtGenerator {

    private SqlStmtGenerator() {
    }

    /**
     * With criteria {id} on table t this yields DELETE FROM t WHERE id = ?; a null or empty
     * criteria set adds no WHERE clause at all.
     */
    public static String generateDeleteSql(final TableDefinition table, Set<? extends ColumnDefinition> criteriaColumns) {

        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ").append(table.getFullName())
                .append(toCriteriaColumnString(criteriaColumns));
        String sql = builder.toString();
        builder.setLength(0);

        return sql;
    }

    public static String generateInsertSql(final TableDefinition table, Set<? extends ColumnDefinition> insertColumns) {

        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(table.getFullName());

        if (null == insertColumns || insertColumns.isEmpty()) {
            throw new IllegalArgumentException("missing insert columns");
        }

        // The placeholder string becomes the suffix of the column join below, so {a,b} gives
        // INSERT INTO t (a,b) values (?,?). Both passes iterate the same set, which keeps the
        // column and placeholder counts equal.
        String paramString = insertColumns.stream().map(c -> "?").collect(Collectors.joining(",", ") values (", ")"));

        String insertString = insertColumns.stream().map(ColumnDefinition::getColumnName)
                .collect(Collectors.joining(",", " (", paramString));
        builder.append(insertString);

        String sql = builder.toString();
        builder.setLength(0);

        return sql;
    }

    public static String generateUpdateSql(final TableDefinition table, Set<? extends ColumnDefinition> updateColumns,
                                           Set<? extends ColumnDefinition> criteriaColumns) {

        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ").append(table.getFullName());

        if (null == updateColumns || updateColumns.isEmpty()) {
            throw new IllegalArgumentException("missing insert columns");
        }

        // Joining with " = ?," and ending with " = ?" turns {a,b} into SET a = ?,b = ?. Any WHERE
        // clause follows, so update values bind before criteria values.
        builder.append(updateColumns.stream().map(ColumnDefinition::getColumnName)
                .collect(Collectors.joining(" = ?,", " SET ", " = ?")))
                .append(toCriteriaColumnString(criteriaColumns));
        String sql = builder.toString();
        builder.setLength(0);

        return sql;
    }

    public static String generateSelectSql(final TableDefinition table, Set<? extends ColumnDefinition> selectColumns,
                                           Set<? extends ColumnDefinition> criteriaColumns, Set<? extends ColumnDefinition> orderByColumns,
                                           boolean orderByDesc) {

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        for (ColumnDefinition columnName : selectColumns) {
            builder.append(columnName.getColumnName()).append(',');
        }
        builder.setLength(builder.length() - 1);

        builder.append(" FROM ").append(table.getFullName()).append(toCriteriaColumnString(criteriaColumns));

        if (null != orderByColumns && !orderByColumns.isEmpty()) {
            builder.append(" ORDER BY ");
            for (ColumnDefinition column : orderByColumns) {
                builder.append(column.getColumnName()).append(',');
            }
            builder.setLength(builder.length() - 1);
            // DESC is appended once, after the whole list, so {a,b} gives ORDER BY a,b DESC; in
            // SQL that makes only b descending.
            if (orderByDesc) {
                builder.append(" DESC");
            }
        }
        String sql = builder.toString();
        builder.setLength(0);

        return sql;
    }

    public static String flattenParameter(Set<? extends ColumnDefinition> columns) {

        StringBuilder builder = new StringBuilder();

        // One placeholder per column, so three columns give ?,?,?. The set must be non-empty: with
        // none, the trim below asks for length -1 and StringBuilder throws.
        for (int idx = 0; idx < columns.size(); idx++) {
            builder.append("?,");
        }

        builder.setLength(builder.length() - 1);
        String flatten = builder.toString();
        builder.setLength(0);

        return flatten;
    }

    public static String flattenUpdate(String alias, Set<? extends ColumnDefinition> columns) {

        StringBuilder builder = new StringBuilder();

        for (ColumnDefinition columnName : columns) {
            if (null != alias && alias.length() > 0) {
                builder.append(alias).append('.');
            }
            // With alias u and {a,b} the result is "u.a = ? ,u.b = ? ". The trim removes only the
            // last comma and leaves the space before it.
            builder.append(columnName.getColumnName()).append(" = ? ,");
        }

        builder.setLength(builder.length() - 1);
        String flatten = builder.toString();
        builder.setLength(0);

        return flatten;
    }

    public static String flatten(Set<? extends ColumnDefinition> columns) {

        return flatten(null, columns);
    }

    public static String flatten(String alias, Set<? extends ColumnDefinition> columns) {

        StringBuilder builder = new StringBuilder();

        for (ColumnDefinition columnName : columns) {
            if (null != alias && alias.length() > 0) {
                builder.append(alias).append('.');
            }
            builder.append(columnName.getColumnName()).append(',');
        }

        builder.setLength(builder.length() - 1);
        String flatten = builder.toString();
        builder.setLength(0);

        return flatten;
    }

    @SafeVarargs
    public static <T> T[] concat(T[] source, T[]... targets) {
        int sourceLength = source.length;
        int targetLength = 0;
        for (T[] target : targets) targetLength += target.length;

        // The result takes the runtime component type of source, so every target element must fit
        // that type or System.arraycopy throws ArrayStoreException.
        @SuppressWarnings("unchecked")
        final T[] finalArray = (T[]) Array.newInstance(source.getClass().getComponentType(), sourceLength + targetLength);
        System.arraycopy(source, 0, finalArray, 0, sourceLength);
        // sourceLength is advanced after each copy and serves as the write offset. For example,
        // [1,2] with [3] and [4,5] copies 3 to index 2 and 4,5 to indexes 3 and 4.
        for (T[] target : targets) {
            System.arraycopy(target, 0, finalArray, sourceLength, target.length);
            sourceLength += target.length;
        }
        return finalArray;
    }

    public static String millisToString(long millis) {

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // text uses the JVM default time zone, so 0 gives 1970-01-01 00:00:00 only where that zone
        // is UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(millis);
        return format.format(date);
    }

    /**
     * {a,b} yields " WHERE a = ? AND b = ?" with a leading space. Null or empty yields an empty
     * string, so callers can append the result unconditionally.
     */
    static String toCriteriaColumnString(Set<? extends ColumnDefinition> criteriaColumns) {

        if (null == criteriaColumns || criteriaColumns.isEmpty()) {
            return "";
        }
        return criteriaColumns.stream().map(ColumnDefinition::getColumnName)
                .collect(Collectors.joining(" = ? AND ", " WHERE ", " = ?"));
    }

}
