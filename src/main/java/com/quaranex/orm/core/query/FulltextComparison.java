package com.quaranex.orm.core.query;

/**
 * Logical operators used to join terms of fulltext queries
 * {@see FulltextQuery}
 */
public enum FulltextComparison {
    /**
     * The name is written as-is between MATCH terms.
     */
    AND,
    OR,
}
