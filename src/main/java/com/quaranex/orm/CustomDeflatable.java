package com.quaranex.orm;

import android.content.ContentValues;

import com.quaranex.orm.core.meta.EntityMetadata;
import com.quaranex.orm.core.meta.ViewMetadata;

/**
 * hook interface that can be optionally implemented by entity to control how it converts some of its fields
 * to ContentValues in case of default implementation is not sufficient for this entity
 *
 */
public interface CustomDeflatable {

    /**
     * This is the hook to be optionally implemented by entity to control how it converts entity's POJO fields into database fields value in ContentValues object
     * @param cv the target ContentValues the values of which are to be inserted into database
     * @param entity entity's EntityMetadata
     * @return true if you choose to provide custom deflation of fields on your own. false if you want that ORM persist the values itself
     */
    public boolean deflateEntity(ContentValues cv, EntityMetadata entity);

    /**
     * Same as deflateEntity(...) but called for views instead of entity
     *
     * @param cv the target ContentValues the values of which are to be inserted into database
     * @param view view's ViewMetadata
     * @return true if you choose to provide custom deflation of fields on your own. false if you want that ORM persist the values itself
     */
    public boolean deflateView(ContentValues cv, ViewMetadata view);

    /**
     * Returns the primary key of this entity.
     *
     * @return  the primary key value of this entity
     */
    public long deflatePrimaryKeyOnly();

}
