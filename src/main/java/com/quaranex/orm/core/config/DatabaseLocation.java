package com.quaranex.orm.core.config;

/**
 * This enum specifies where the database is located.
 */
public enum DatabaseLocation {
    /**
     * database file in phone memory
     */
    PHONE_MEMORY,
    /**
     * database file on the memory card
     */
    MEMORY_CARD,
    /**
     *  explicit location = user entered location of database file
     */
    EXPLICIT,
    /**
     *  Strategy that tries to save db in memory card first (if available) and then switches to phone memory
     */
    AUTOMATIC,
}
