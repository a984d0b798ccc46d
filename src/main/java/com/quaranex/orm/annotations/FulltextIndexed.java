package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to be used for persistent fields of POJO class that should be used in the fulltext indexing if fulltext support
 * for entity is required
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FulltextIndexed {

    /**
     * Name of the fulltext column this field is indexed into
     *
     * @return fulltext column name
     */
    public String field () default  "abstract";

}
