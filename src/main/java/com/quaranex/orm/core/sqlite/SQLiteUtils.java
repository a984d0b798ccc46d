/*
 * Turns entity and view metadata into SQLite schema statements and moves values between Java
 * fields and SQLite rows. buildCreateStatements walks an entity's columns in declaration order to
 * emit one CREATE TABLE, one CREATE INDEX per distinct @Index name and, when fulltext support is
 * on, an FTS3 table plus three triggers from buildFulltextStatements; getSqlType picks each
 * column's type. putValue and toSqlArgument write booleans as 1/0, and loadField reads them back
 * from a Cursor with the matching conversion, so a boolean stored as 1 returns as true. Every
 * method is static and no state is kept between calls.
 */
package com.quaranex.orm.core.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Index;
import com.quaranex.orm.core.meta.EntityColumnMetadata;
import com.quaranex.orm.core.meta.EntityMetadata;
import com.quaranex.orm.core.meta.ViewColumnMetadata;
import com.quaranex.orm.core.meta.ViewMetadata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin set of utilities that map entities and their fields to SQLite tables, columns and values
 */
public class SQLiteUtils {

    /**
     * @param view view's metadata
     * @return comma separated list of entity table's columns that view's fields are mapped to
     */
    public static String buildSqlFieldsListFromView(ViewMetadata view) {
        // Names come out in the view's map iteration order, and the separator is added before
        // every entry but the first, so fields mapped to id and name give "id, name".
        StringBuffer buf = new StringBuffer();
        for (ViewColumnMetadata column : view.getColumns().values()) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(column.getMappedColumn().getColumnName());
        }
        return buf.toString();
    }

    /**
     * @param entity entity's metadata
     * @return statements creating entity's table, its indexes and FTS table (if entity has fulltext support) when they do not exist
     */
    public static List<String> buildCreateStatements(EntityMetadata entity) {
        // Index statements are grouped by index name in a LinkedHashMap, so they are emitted in
        // the order their names are first met and after the table statement they depend on.
        List<String> statements = new ArrayList<String>();
        Map<String, StringBuffer> indexes = new LinkedHashMap<String, StringBuffer>();
        StringBuffer buf = new StringBuffer();
        buf.append("CREATE TABLE IF NOT EXISTS ").append(entity.getTableName()).append(" (");
        // The separator starts empty so the first column definition gets no leading comma; it is
        // set after each column.
        String separator = "";
        for (EntityColumnMetadata column : entity.getColumns().values()) {
            Column annotation = column.getField().getAnnotation(Column.class);
            // Each definition is name, type, then constraints in a fixed order, e.g. a
            // non-nullable unique String field title with size 64 gives "title VARCHAR(64) NOT
            // NULL UNIQUE".
            buf.append(separator).append(column.getColumnName()).append(" ").append(getSqlType(column.getField(), annotation));
            if (column.isPrimaryKey()) {
                // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so the @Id field
                // needs a type that getSqlType maps to INTEGER, such as long or int.
                buf.append(" PRIMARY KEY AUTOINCREMENT");
            }
            if (!annotation.nullable()) {
                buf.append(" NOT NULL");
            }
            if (annotation.unique()) {
                buf.append(" UNIQUE");
            }
            if (!TextUtils.isEmpty(annotation.defaultValue())) {
                // sqlEscapeString wraps the default in single quotes and doubles any embedded
                // quote, so a default of it's becomes 'it''s'.
                buf.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(annotation.defaultValue()));
            }
            separator = ", ";
            // index is shared among the columns that have the same index name
            Index index = column.getField().getAnnotation(Index.class);
            if (index != null) {
                // The first column with a given index name opens the statement; later ones append
                // ", " and their column, so two fields tagged with the same index name give one
                // composite index over both, in declaration order. UNIQUE comes from the first
                // column's annotation only.
                StringBuffer indexBuf = indexes.get(index.name());
                if (indexBuf == null) {
                    indexBuf = new StringBuffer();
                    indexBuf.append("CREATE ").append(index.unique() ? "UNIQUE " : "").append("INDEX IF NOT EXISTS ");
                    indexBuf.append(index.name()).append(" ON ").append(entity.getTableName()).append(" (");
                    indexes.put(index.name(), indexBuf);
                } else {
                    indexBuf.append(", ");
                }
                indexBuf.append(column.getColumnName());
            }
        }
        // Closing parentheses are added only here, after every column has been seen, because any
        // column may still extend an open index statement.
        statements.add(buf.append(")").toString());
        for (StringBuffer indexBuf : indexes.values()) {
            statements.add(indexBuf.append(")").toString());
        }
        // The FTS statements come last because their triggers refer to the entity table created by
        // the first statement.
        if (entity.isFulltextSupported()) {
            buildFulltextStatements(entity, statements);
        }
        return statements;
    }

    /**
     * FTS table FTS_<table> has one column per distinct @FulltextIndexed field name, its docid is entity's primary key.
     * Triggers on entity's table keep it in sync.
     */
    private static void buildFulltextStatements(EntityMetadata entity, List<String> statements) {
        // Fields sharing one @FulltextIndexed name are joined into a single FTS column: columns
        // first and last indexed into name give coalesce(new.first, '') || ' ' ||
        // coalesce(new.last, ''). coalesce keeps one NULL field from turning the whole
        // concatenation into NULL.
        Map<String, StringBuffer> values = new LinkedHashMap<String, StringBuffer>();
        for (EntityColumnMetadata column : entity.getFulltextIndexedColumns().values()) {
            StringBuffer value = values.get(column.getFulltextIndexFieldName());
            if (value == null) {
                value = new StringBuffer();
                values.put(column.getFulltextIndexFieldName(), value);
            } else {
                value.append(" || ' ' || ");
            }
            value.append("coalesce(new.").append(column.getColumnName()).append(", '')");
        }
        String table = entity.getTableName();
        String fts = "FTS_" + table;
        // The primary key becomes the FTS docid, which is how the delete statement finds the FTS
        // row for the old key.
        String pk = entity.getPrimaryKey().getColumnName();
        String columns = TextUtils.join(", ", values.keySet());
        // Each statement ends with a semicolon because both are pasted into trigger bodies, where
        // SQLite requires every statement to be terminated.
        String insert = "INSERT INTO " + fts + " (docid, " + columns + ") VALUES (new." + pk + ", " + TextUtils.join(", ", values.values()) + "); ";
        String delete = "DELETE FROM " + fts + " WHERE docid = old." + pk + "; ";
        statements.add("CREATE VIRTUAL TABLE IF NOT EXISTS " + fts + " USING fts3(" + columns + ")");
        statements.add("CREATE TRIGGER IF NOT EXISTS " + fts + "_INSERT AFTER INSERT ON " + table + " BEGIN " + insert + "END");
        // An update is mirrored as delete then insert, dropping the FTS row for the old key and
        // indexing the new values, so a changed primary key also moves the row.
        statements.add("CREATE TRIGGER IF NOT EXISTS " + fts + "_UPDATE AFTER UPDATE ON " + table + " BEGIN " + delete + insert + "END");
        statements.add("CREATE TRIGGER IF NOT EXISTS " + fts + "_DELETE AFTER DELETE ON " + table + " BEGIN " + delete + "END");
    }

    private static String getSqlType(Field field, Column annotation) {
        Class type = field.getType();
        // An explicit @Column type wins; otherwise long, int and boolean map to INTEGER, other
        // types map to VARCHAR(size) when size is positive and TEXT when it is not, which covers
        // boxed Long and Integer as well as double and float.
        if (!TextUtils.isEmpty(annotation.type())) {
            return annotation.type();
        } else if (type == long.class || type == int.class || type == boolean.class) {
            return "INTEGER";
        } else if (annotation.size() > 0) {
            return "VARCHAR(" + annotation.size() + ")";
        }
        return "TEXT";
    }

    /**
     * puts the value into ContentValues as SQLite stores it: null as NULL, boolean as 1/0
     */
    public static void putValue(ContentValues cv, String columnName, Object value) {
        // Boolean is tested before the numeric cases, and anything other than Long or Integer
        // falls back to toString(), so a Double 1.5 is stored as the string "1.5".
        if (value == null) {
            cv.putNull(columnName);
        } else if (value instanceof Boolean) {
            cv.put(columnName, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Long) {
            cv.put(columnName, (Long) value);
        } else if (value instanceof Integer) {
            cv.put(columnName, (Integer) value);
        } else {
            cv.put(columnName, value.toString());
        }
    }

    /**
     * @return the value as query argument, boolean as 1/0
     */
    public static String toSqlArgument(Object value) {
        // String.valueOf turns a null value into the text null rather than SQL NULL.
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return String.valueOf(value);
    }

    /**
     * sets the field from cursor's column, a column absent from the cursor leaves the field untouched
     * and NULL makes an object field null
     */
    public static void loadField(Object obj, Field field, Cursor cur, String columnName) throws IllegalAccessException {
        int index = cur.getColumnIndex(columnName);
        Class type = field.getType();
        // A negative index means the cursor lacks the column, as with a projection that omits it,
        // so the field keeps its current value.
        if (index < 0) {
            return;
        } else if (!type.isPrimitive() && cur.isNull(index)) {
            field.set(obj, null);
        } else if (type == long.class || type == Long.class) {
            field.set(obj, cur.getLong(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(obj, cur.getInt(index));
        } else if (type == boolean.class || type == Boolean.class) {
            // Any nonzero integer reads as true, which matches putValue's 1/0 encoding.
            field.set(obj, cur.getInt(index) != 0);
        } else if (type == double.class || type == Double.class) {
            field.set(obj, cur.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(obj, cur.getFloat(index));
        } else {
            // Every other field type receives the column as a String, so Field.set succeeds only
            // when the field can hold a String.
            field.set(obj, cur.getString(index));
        }
    }
}
