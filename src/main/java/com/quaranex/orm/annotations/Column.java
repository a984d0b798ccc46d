package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * Annotation to be used for persistent fields of POJO class to declare database table's column that persisted field corresponds to.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * Name of column in database table that should correspond to persisted field
     *
     * @return  name of database column
     */
    public String name() default "";

    /**
     * Size specified explicitly for VARCHAR column type
     *
     * @return size of column of VARCHAR type
     */
    public long size() default 0L;

    /**
     * Whether column is nullable in database.
     *
     * @return true if column is nullable or false if column is set as 'NOT-NULL' in database
     */
    public boolean nullable() default true;

    /**
     * Whether value should be unique in database
     *
     * @return true if column is unique in database
     */
    public boolean unique() default false;

    /**
     * SQLite database column type
     *
     * @return SQLite database column's type
     */
    public String type() default "";

    /**
     * Default value for the column
     *
     * @return default value to be used for column when value is absent
     */
    public String defaultValue() default "";

}
