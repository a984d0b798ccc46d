package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to be used for persistent fields of POJO class to make it stored in an index alone or together with other fields
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {

    /**
     * Name of the index in the database
     * Index is shared among the columns that have the same name of Index annotation
     *
     * @return the name of the database index
     */
    public String name();
    /**
     * Optional limit of index by maximum length of the values
     *
     * @return maximum length of value to reside in index
     */
    public long length() default 0L;

    /**
     * indicates that the index is unique
     *
     * @return true if the index is unique
     */
    public boolean unique() default false;

}
