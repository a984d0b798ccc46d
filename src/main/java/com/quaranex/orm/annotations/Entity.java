package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to be used for POJO entity class to make it mapped to corresponding table in database
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {

    /**
     * Explicit name of table in underlying SQLite table to be persisted to
     *
     * @return name of table the entity is mapped to
     */
    public String table() default  "";

    /**
     * Whether ORM should create FTS table for entity.
     *
     * @return  true if entity has corresponding FTS table in database
     */
    public boolean fulltextSupport() default false;

}
