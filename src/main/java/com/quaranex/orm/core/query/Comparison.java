/*
 * String constants holding SQL comparison operator tokens. BETWEEN expects two bounds joined by
 * AND, and IN expects a parenthesised value list.
 */
package com.quaranex.orm.core.query;

/**
 * class that declares comparison over column values in SQL database
 */
public final class Comparison {

    public static String Between = "BETWEEN";
    public static String NotBetween = "NOT BETWEEN";
    public static String In = "IN";
    public static String NotIn = "NOT IN";
    public static String Like = "LIKE";
    public static String NotLike = "NOT LIKE";
    public static String IsEqualTo = "=";
    public static String IsNotEqualTo = "!=";
    public static String IsGreaterThan = ">";
    public static String IsGreaterThanOrEqualTo = ">=";
    public static String IsLessThan = "<";
    public static String IsLessThanOrEqualTo = "<=";
}
