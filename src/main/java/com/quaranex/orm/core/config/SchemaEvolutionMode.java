package com.quaranex.orm.core.config;

/**
 * This enum defines whether ORM creates tables (when not exists) or updates schemas in database
 * when metadata has some change (compared to existing database)
 *
 */
public enum SchemaEvolutionMode {

    /**
     * Try to create when possible, not propagating any change if table is already exists
     */
    CREATE,
    /**
     * Update schema of existing database
     */
    UPDATE,
    /**
     * Completely ignore all metadata/database schema mismatches. App is fully responsible for that case
     */
    IGNORE,


}
