/*
 * Holds one fulltext condition for FulltextQuery: the FTS column, the lowercased search text, and
 * the operator that joins it to the next term. The query mutates the operator after creation.
 */
package com.quaranex.orm.core.query;

public class FulltextTerm {

    /**
     * SQLite full text column name
     */
    private String fullTextColumn;

    /**
     * {@see fullTextColumn}'s search text
     */
    private String term;

    /**
     * logical operation performed between this term and the next one
     */
    private FulltextComparison comparison = FulltextComparison.AND;

    /**
     * FulltextQuery always passes AND here; the real operator is decided by the next and or or
     * call.
     */
    public FulltextTerm(String fullTextColumn, String term, FulltextComparison comparison) {
        this.fullTextColumn = fullTextColumn;
        this.term = term;
        this.comparison = comparison;
    }

    public String getFullTextColumn() {
        return fullTextColumn;
    }

    public String getTerm() {
        return term;
    }

    public FulltextComparison getComparison() {
        return comparison;
    }

    public void setFullTextColumn(String fullTextColumn) {
        this.fullTextColumn = fullTextColumn;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    /**
     * Called on the previous term when a new term is added, replacing the provisional AND.
     */
    public void setComparison(FulltextComparison comparison) {
        this.comparison = comparison;
    }
}
