package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to be used for persistent fields of POJO class to mark them as large object type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Lob {
}
