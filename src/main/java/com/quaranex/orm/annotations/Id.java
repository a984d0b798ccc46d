package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the entity field as the primary key field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
