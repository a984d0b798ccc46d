package com.quaranex.orm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * this annotation is used to mark POJO object as a View to the corresponding entity mapped by it
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface View {

    /**
     * String that specifies fully qualified POJO class name of the entity mapped by this view
     * @return the string specifying fully qualified entity class name
     */
    public String entity();

}
