package com.quaranex.orm;

import android.database.Cursor;

import com.quaranex.orm.core.meta.EntityMetadata;
import com.quaranex.orm.core.meta.ViewMetadata;

/**
 * Hook interface that can be optionally implemented by entity to control how it converts some of its fields
 * into POJO fields in case when default implementation is not sufficient for this entity.
 *
 */
public interface CustomInflatable {

    /**
     * This is the hook to be optionally implemented by entity to control how it fills its fields from a database cursor.
     * @param c the source cursor which is returned from underlying database and contains the inflatable fields' values
     * @param entity entity's EntityMetadata
     * @return true if you choose to provide custom inflation of fields for this entity on your own. false if you want that ORM load the values itself
     */
    public boolean inflateEntity(Cursor c, EntityMetadata entity);

    /**
     * Same as inflateEntity(..) but called for views instead of entity
     * @param c the source cursor which is returned from underlying database and contains the inflatable fields' values
     * @param view view's ViewMetadata
     * @return true if you choose to provide custom inflation of fields for this view on your own. false if you want that ORM load the values itself
     */
    public boolean inflateView(Cursor c, ViewMetadata view);

    /**
     * Sets only the primary key of this entity.
     *
     * @param pk primary key value
     * @return true if the primary key was set by the entity itself
     */
    public boolean inflatePrimaryKeyOnly(long pk);

}
