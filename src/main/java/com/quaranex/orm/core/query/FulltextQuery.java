/*
 * Collects fulltext conditions and turns them into SQLite MATCH clauses against the table named
 * "FTS_" plus the entity table name. Calls to where, and or or each append one term after
 * lowercasing its value. The operator between two terms is stored on the earlier term, so each and
 * or or call first rewrites the previous term's comparison. load fetches entity or view rows whose
 * primary key is among the matching docids, while loadCount counts matches in the FTS table
 * itself.
 */
package com.quaranex.orm.core.query;

import android.database.Cursor;

import com.quaranex.orm.EntityManager;
import com.quaranex.orm.MojormException;
import com.quaranex.orm.core.log.LoggingUtils;
import com.quaranex.orm.core.meta.EntityColumnMetadata;
import com.quaranex.orm.core.meta.EntityMetadata;
import com.quaranex.orm.core.meta.ViewMetadata;
import com.quaranex.orm.core.sqlite.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fulltext search criteria query.
 *
 * @param <T> entity class
 *
 */
public class FulltextQuery<T> {

    /** container EntityManager **/
    private EntityManager em;

    /** target entity class used in current FulltextQuery**/
    private EntityMetadata entity;

    /** view to be populated if projections are currently used**/
    private ViewMetadata view;

    /** list of terms populated in order they go in query **/
    private List<FulltextTerm> terms = new ArrayList<FulltextTerm>();


    public FulltextQuery(EntityManager em, EntityMetadata entity, ViewMetadata view) {
        this.em = em;
        this.view = view;
        this.entity = entity;
    }


    /**
     * Matches the field name case-insensitively against the entity's fulltext-indexed columns and
     * stores the column's own spelling. For example, "Title" against a column "title" stores the
     * term as title with its value. The AND given here is only provisional until another term
     * follows. An unknown field throws MojormException.
     */
    protected FulltextQuery<T> addTerm(String field, String value) {
        for (EntityColumnMetadata column : entity.getFulltextIndexedColumns().values()) {
            if (column.isFulltextIndexed() && field.equalsIgnoreCase(column.getFulltextIndexFieldName())) {
                terms.add(new FulltextTerm(column.getFulltextIndexFieldName(), value.toLowerCase(), FulltextComparison.AND));
                return this;
            }
        }
        throw new MojormException(String.format("Field %s does not appear in fulltext index. Did you define it in @FulltextIndexed annotation ?", field));
    }

    protected FulltextQuery<T> addTerm(String value) {
        return addTerm("abstract", value.toLowerCase());
    }

    /**
     * where behaves exactly like and; on the first term there is no previous term to update.
     */
    public FulltextQuery<T> where(String field, String value) {
        return and(field, value.toLowerCase());
    }

    public FulltextQuery<T> where(String value) {
        return where("abstract", value.toLowerCase());
    }


    /**
     * The AND is set on the previous term because the generator writes each term's comparison
     * after that term.
     */
    public FulltextQuery<T> and(String field, String value) {
        if (terms.size() >0 ) {
            terms.get(terms.size()-1).setComparison(FulltextComparison.AND);
        }
        return addTerm(field, value.toLowerCase());
    }

    public FulltextQuery<T> and(String value) {
        return and("abstract", value.toLowerCase());
    }

    /**
     * Example: where("a").or("b").and("c") gives "abstract MATCH 'a' OR abstract MATCH 'b' AND
     * abstract MATCH 'c' ".
     */
    public FulltextQuery<T> or(String field, String value) {
        if (terms.size() >0 ) {
            terms.get(terms.size()-1).setComparison(FulltextComparison.OR);
        }
        return addTerm(field, value.toLowerCase());
    }

    public FulltextQuery<T> or(String value) {
        return or("abstract", value.toLowerCase());
    }

    /**
     * With a view, only the view's fields are selected and rows are mapped to the view class;
     * otherwise every column is mapped to the entity class.
     */
    public List<T> load() {
        StringBuffer buf = new StringBuffer();
        if (view == null) {
            buf.append("SELECT * ");
        } else {
            buf.append("SELECT ").append(SQLiteUtils.buildSqlFieldsListFromView(view)).append(" ");
        }

        buf.append("FROM ").append(entity.getTableName()).append(" WHERE ");
        // Example result: "SELECT * FROM notes WHERE id IN ( SELECT docid FROM FTS_notes WHERE
        // abstract MATCH 'foo' );".
        buf.append(entity.getPrimaryKey().getColumnName()).append(" IN ( SELECT ").append("docid").append(" ");
        buf.append(generateFulltextSearchQueryLogicalPart());
        buf.append(");");
        LoggingUtils.i(buf.toString());
        return em.executeRawQuery((view == null)?entity.getEntityClass():view.getViewClass(), buf.toString());
    }

    /**
     * Counts matching rows in the FTS table directly and returns 0 when the cursor has no row.
     */
    public long loadCount() {
        StringBuffer buf = new StringBuffer();
        buf.append("SELECT COUNT(*) ");
        buf.append(generateFulltextSearchQueryLogicalPart());
        buf.append(";");
        LoggingUtils.i(buf.toString());
        Cursor cur = em.getDatabase().rawQuery(buf.toString(), null);
        long count = 0L;
        if (cur.moveToFirst()) {
            count = cur.getLong(0);
        }
        cur.close();
        return count;
    }

    /**
     * Shared FROM and WHERE part of both queries. Single quotes in each term are doubled for the
     * SQL literal, so o'neil becomes 'o''neil'.
     */
    private String generateFulltextSearchQueryLogicalPart() {
        StringBuffer buf = new StringBuffer();
        buf.append("FROM ").append("FTS_").append(entity.getTableName()).append(" WHERE ");
        for (FulltextTerm term : terms) {
            buf.append(term.getFullTextColumn()).append(" MATCH '");
            buf.append(term.getTerm().replaceAll("'", "''"));
            buf.append("' ");
            // The comparison is emitted only between terms, never after the last one.
            if (terms.indexOf(term) != terms.size() - 1) {
                buf.append(term.getComparison().name()).append(" ");
            }
        }
        return buf.toString();
    }
}
