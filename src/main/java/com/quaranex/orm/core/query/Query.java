/*
 * Builds and runs SQL over one entity's table from chained calls. A where, and or or call appends
 * a column name, then one comparison call appends its operator and a ? placeholder while the value
 * goes into args, so the two stay in step. orderBy and limit fill their own parts. load,
 * loadSingle, loadCount, delete and update assemble the text and pass it with args to the
 * EntityManager or its database; none of them clears the built state, so a Query can be run again.
 */
package com.quaranex.orm.core.query;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.quaranex.orm.EntityManager;
import com.quaranex.orm.MojormException;
import com.quaranex.orm.core.log.LoggingUtils;
import com.quaranex.orm.core.meta.EntityColumnMetadata;
import com.quaranex.orm.core.meta.EntityMetadata;
import com.quaranex.orm.core.sqlite.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Search criteria query over entity's table. Fields are named by the entity's field names.
 * A where(..) or and(..) after a comparison joins it by AND, or(..) by OR; the criteria are
 * evaluated left to right, so the criteria before an AND are taken together.
 *
 * @param <T> entity class
 */
public class Query<T> {

    /** container EntityManager **/
    private EntityManager em;

    /** target entity class used in current Query**/
    private EntityMetadata entity;

    /**
     * Condition text without the WHERE keyword, holding column names (not field names) and ?
     * placeholders; delete and update pass it as is, the other calls prefix it.
     */
    private StringBuffer where = new StringBuffer();

    /** values of the where criteria, in order they go in query **/
    private List<String> args = new ArrayList<String>();

    /**
     * Empty, or " ORDER BY " followed by comma-separated column and direction pairs.
     */
    private StringBuffer order = new StringBuffer();

    private int limit = 0;


    public Query(EntityManager em, EntityMetadata entity) {
        this.em = em;
        this.entity = entity;
    }

    /**
     * The first criterion gets no operator. An AND after text containing " OR " wraps everything
     * so far in parentheses, so where(a)…or(b)…and(c)… gives "(a … OR b …) AND c …". The check
     * looks at the whole text, so each later AND wraps again and the parentheses nest.
     */
    protected Query<T> addField(String operator, String field) {
        if (where.length() > 0) {
            if (operator.equals("AND") && where.indexOf(" OR ") >= 0) {
                where.insert(0, "(").append(")");
            }
            where.append(" ").append(operator).append(" ");
        }
        where.append(getColumnName(field));
        return this;
    }

    /**
     * Each ? gets its argument at the same position in args, as the string
     * SQLiteUtils.toSqlArgument makes of the value.
     */
    protected Query<T> addComparison(String comparison, Object value) {
        where.append(" ").append(comparison).append(" ?");
        args.add(SQLiteUtils.toSqlArgument(value));
        return this;
    }

    private String getColumnName(String field) {
        EntityColumnMetadata column = entity.getColumn(field);
        if (column == null) {
            throw new MojormException(String.format("Entity %s has no persisted field %s", entity.getEntityClass().getSimpleName(), field));
        }
        return column.getColumnName();
    }

    public Query<T> where(String field) {
        return and(field);
    }

    public Query<T> and(String field) {
        return addField("AND", field);
    }

    public Query<T> or(String field) {
        return addField("OR", field);
    }

    /**
     * A null value appends IS NULL and adds no argument, keeping args aligned with the
     * placeholders; isNotEqualTo does the same with IS NOT NULL.
     */
    public Query<T> isEqualTo(Object value) {
        if (value == null) {
            where.append(" IS NULL");
            return this;
        }
        return addComparison(Comparison.IsEqualTo, value);
    }

    public Query<T> isNotEqualTo(Object value) {
        if (value == null) {
            where.append(" IS NOT NULL");
            return this;
        }
        return addComparison(Comparison.IsNotEqualTo, value);
    }

    public Query<T> like(String pattern) {
        return addComparison(Comparison.Like, pattern);
    }

    public Query<T> notLike(String pattern) {
        return addComparison(Comparison.NotLike, pattern);
    }

    /**
     * One placeholder per value: in(1, 2, 3) appends "(?, ?, ?)" and three arguments.
     */
    public Query<T> in(Object... values) {
        where.append(" ").append(Comparison.In).append(" (");
        for (int i = 0; i < values.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args.add(SQLiteUtils.toSqlArgument(values[i]));
        }
        where.append(")");
        return this;
    }

    /**
     * @param direction OrderDirection.Ascending or OrderDirection.Descending
     */
    public Query<T> orderBy(String field, String direction) {
        // Each call adds a later sort key, so the first call's column sorts first; the direction
        // string goes in as given.
        order.append(order.length() == 0 ? " ORDER BY " : ", ").append(getColumnName(field)).append(" ").append(direction);
        return this;
    }

    public Query<T> limit(int count) {
        limit = count;
        return this;
    }

    public List<T> load() {
        StringBuffer buf = new StringBuffer();
        buf.append("SELECT * FROM ").append(entity.getTableName()).append(generateWherePart()).append(order);
        if (limit > 0) {
            buf.append(" LIMIT ").append(limit);
        }
        LoggingUtils.i(buf.toString());
        return em.executeRawQuery((Class<T>) entity.getEntityClass(), buf.toString(), getArgs());
    }

    /**
     * @return first entity found or null if there is none
     */
    public T loadSingle() {
        // Sets the limit to 1 for this run only and puts the old one back, so later load calls
        // keep their own limit.
        int oldLimit = limit;
        limit = 1;
        List<T> result = load();
        limit = oldLimit;
        return result.isEmpty() ? null : result.get(0);
    }

    public long loadCount() {
        // Counts with the same criteria, leaving order and limit out.
        String sql = "SELECT COUNT(*) FROM " + entity.getTableName() + generateWherePart();
        LoggingUtils.i(sql);
        return DatabaseUtils.longForQuery(em.getDatabase(), sql, getArgs());
    }

    /**
     * @return number of deleted rows
     */
    public int delete() {
        LoggingUtils.i("DELETE FROM " + entity.getTableName() + generateWherePart());
        // SQLiteDatabase.delete adds the WHERE keyword itself; a null clause deletes every row of
        // the table.
        return em.getDatabase().delete(entity.getTableName(), (where.length() == 0) ? null : where.toString(), getArgs());
    }

    /**
     * @param fieldNamesAndValues pairs of entity's field name and its new value
     * @return number of updated rows
     */
    public int update(Object... fieldNamesAndValues) {
        ContentValues cv = new ContentValues();
        // Reads name, value pairs; the bound i + 1 < length drops a trailing name without a value,
        // so update("a", 1, "b") sets only a.
        for (int i = 0; i + 1 < fieldNamesAndValues.length; i += 2) {
            SQLiteUtils.putValue(cv, getColumnName((String) fieldNamesAndValues[i]), fieldNamesAndValues[i + 1]);
        }
        LoggingUtils.i("UPDATE " + entity.getTableName() + " SET " + cv + generateWherePart());
        // As with delete, no criteria means every row is updated.
        return em.getDatabase().update(entity.getTableName(), cv, (where.length() == 0) ? null : where.toString(), getArgs());
    }

    private String generateWherePart() {
        return (where.length() == 0) ? "" : " WHERE " + where;
    }

    private String[] getArgs() {
        return args.toArray(new String[args.size()]);
    }
}
