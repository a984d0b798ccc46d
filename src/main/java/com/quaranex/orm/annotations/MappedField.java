package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to be used for fields of VIEW class. It marks a view's field as mapped to specified field from mapped entity
 * Each field with this annotation is expected to reference an existing column in entity.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MappedField {

    /**
     * Must name an existing column of the mapped entity; an empty or unmatched name throws when
     * the view loads.
     */
    public String name();

}
