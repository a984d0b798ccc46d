package com.quaranex.orm.core.query;

/**
 * class that declares direction used in ORDER BY sql section
 */
public final class OrderDirection {

    public static String Ascending = "ASC";
    public static String Descending = "DESC";
    /**
     * Unlike the others, this is an SQLite function call, not a direction keyword.
     */
    public static String Random = "RANDOM()";

}
