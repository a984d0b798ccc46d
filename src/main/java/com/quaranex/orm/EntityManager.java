/*
 * Maps annotated classes onto SQLite tables. Metadata read from a class's annotations drives table
 * creation, the ContentValues written on insert and update, and how cursor rows fill new
 * instances. Every public operation goes through getEntity or getView, which cache metadata per
 * class and run an entity class's create statements on its first use, so its tables exist before
 * any query. Classes implementing CustomDeflatable or CustomInflatable can take over conversion in
 * either direction; when their hooks return false, the field-by-field default is used.
 */
package com.quaranex.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaranex.orm.annotations.View;
import com.quaranex.orm.core.log.LoggingUtils;
import com.quaranex.orm.core.meta.EntityColumnMetadata;
import com.quaranex.orm.core.meta.EntityMetadata;
import com.quaranex.orm.core.meta.ViewColumnMetadata;
import com.quaranex.orm.core.meta.ViewMetadata;
import com.quaranex.orm.core.query.Query;
import com.quaranex.orm.core.sqlite.SQLiteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persists entities into the application's SQLite database and loads them back.
 * Table and indexes of an entity are created from its annotations when the entity class is used first time.
 */
public class EntityManager {

    /** database file in phone memory **/
    public static final String DATABASE_NAME = "mojorm.db";

    private Context context;

    private SQLiteDatabase database;

    /** metadata of entities already used, their tables exist **/
    private Map<Class, EntityMetadata> entities = new HashMap<Class, EntityMetadata>();

    private Map<Class, ViewMetadata> views = new HashMap<Class, ViewMetadata>();


    public EntityManager(Context context) {
        this.context = context;
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Opens lazily, so a database that was closed is opened again on the next call.
        if (database == null || !database.isOpen()) {
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        return database;
    }

    /**
     * The create statements run once per class for this manager; a new manager runs them again the
     * first time it uses the class.
     */
    private synchronized EntityMetadata getEntity(Class type) {
        EntityMetadata entity = entities.get(type);
        if (entity == null) {
            entity = new EntityMetadata(type);
            for (String sql : SQLiteUtils.buildCreateStatements(entity)) {
                LoggingUtils.i(sql);
                getDatabase().execSQL(sql);
            }
            entities.put(type, entity);
        }
        return entity;
    }

    private synchronized ViewMetadata getView(Class type) {
        ViewMetadata view = views.get(type);
        if (view == null) {
            view = new ViewMetadata(type);
            // Registering the view also makes sure the table of the entity it maps onto has been
            // created.
            getEntity(view.getEntity().getEntityClass());
            views.put(type, view);
        }
        return view;
    }

    public <T> Query<T> createQuery(Class<T> type) {
        return new Query<T>(this, getEntity(type));
    }

    public <T> List<T> findAll(Class<T> type) {
        return createQuery(type).load();
    }

    /**
     * Inserts the entity, its generated primary key is set into it.
     *
     * @return the same entity
     */
    public <T> T create(T obj) {
        EntityMetadata entity = getEntity(obj.getClass());
        try {
            // insertOrThrow throws SQLException on failure instead of returning -1, so pk here is
            // always the new row ID.
            long pk = getDatabase().insertOrThrow(entity.getTableName(), null, deflate(obj, entity));
            // The key goes into the primary key field unless a CustomInflatable stores it itself
            // and returns true.
            if (!(obj instanceof CustomInflatable) || !((CustomInflatable) obj).inflatePrimaryKeyOnly(pk)) {
                entity.getPrimaryKey().getField().setLong(obj, pk);
            }
        } catch (IllegalAccessException e) {
            throw new MojormException(e);
        }
        return obj;
    }

    /**
     * Updates the entity's row found by its primary key.
     *
     * @return the same entity
     */
    public <T> T save(T obj) {
        EntityMetadata entity = getEntity(obj.getClass());
        try {
            // Matches the row by the primary key column. The number of updated rows isn't checked,
            // so saving an object that has no row changes nothing and raises no error.
            getDatabase().update(entity.getTableName(), deflate(obj, entity), entity.getPrimaryKey().getColumnName() + " = ?",
                    new String[]{String.valueOf(getPrimaryKey(obj, entity))});
        } catch (IllegalAccessException e) {
            throw new MojormException(e);
        }
        return obj;
    }

    /**
     * @return true if the entity's row was deleted
     */
    public boolean delete(Object obj) {
        EntityMetadata entity = getEntity(obj.getClass());
        try {
            // Filters on the primary key field's name and the object's key value; true means at
            // least one row was deleted.
            return createQuery(obj.getClass()).where(entity.getPrimaryKey().getField().getName())
                    .isEqualTo(getPrimaryKey(obj, entity)).delete() > 0;
        } catch (IllegalAccessException e) {
            throw new MojormException(e);
        }
    }

    public boolean deleteAll(Class type) {
        return createQuery(type).delete() > 0;
    }

    /**
     * Runs the query and loads its rows into new instances of the entity or view class
     *
     * @param type entity or view class
     */
    public <T> List<T> executeRawQuery(Class<T> type, String sql, String... args) {
        // A class annotated with View is read through view metadata, and each of its fields is
        // loaded from the entity column it maps to; any other class is treated as an entity.
        ViewMetadata view = (type.getAnnotation(View.class) != null) ? getView(type) : null;
        EntityMetadata entity = (view == null) ? getEntity(type) : null;
        List<T> result = new ArrayList<T>();
        Cursor cur = getDatabase().rawQuery(sql, args);
        try {
            while (cur.moveToNext()) {
                // Each row needs a new instance from the class's no-argument constructor. A
                // failure here is rethrown as MojormException, and the finally block still closes
                // the cursor.
                T obj = type.newInstance();
                if (view != null) {
                    if (!(obj instanceof CustomInflatable) || !((CustomInflatable) obj).inflateView(cur, view)) {
                        for (ViewColumnMetadata column : view.getColumns().values()) {
                            SQLiteUtils.loadField(obj, column.getField(), cur, column.getMappedColumn().getColumnName());
                        }
                    }
                } else if (!(obj instanceof CustomInflatable) || !((CustomInflatable) obj).inflateEntity(cur, entity)) {
                    for (EntityColumnMetadata column : entity.getColumns().values()) {
                        SQLiteUtils.loadField(obj, column.getField(), cur, column.getColumnName());
                    }
                }
                result.add(obj);
            }
        } catch (InstantiationException e) {
            throw new MojormException(e);
        } catch (IllegalAccessException e) {
            throw new MojormException(e);
        } finally {
            cur.close();
        }
        return result;
    }

    /**
     * @return values of all columns but primary key, unless the entity deflates itself
     */
    private ContentValues deflate(Object obj, EntityMetadata entity) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        if (!(obj instanceof CustomDeflatable) || !((CustomDeflatable) obj).deflateEntity(cv, entity)) {
            for (EntityColumnMetadata column : entity.getColumns().values()) {
                // The primary key is left out, so SQLite assigns it on insert and an update never
                // rewrites it.
                if (!column.isPrimaryKey()) {
                    SQLiteUtils.putValue(cv, column.getColumnName(), column.getField().get(obj));
                }
            }
        }
        return cv;
    }

    private long getPrimaryKey(Object obj, EntityMetadata entity) throws IllegalAccessException {
        // A CustomDeflatable always supplies its own key, with no fallback to the field, unlike
        // the boolean hooks above.
        if (obj instanceof CustomDeflatable) {
            return ((CustomDeflatable) obj).deflatePrimaryKeyOnly();
        }
        return entity.getPrimaryKey().getField().getLong(obj);
    }
}
