package com.quaranex.orm.core.meta;

import android.text.TextUtils;

import com.quaranex.orm.MojormException;
import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.Entity;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes the table of an entity and its columns as declared by @Column fields in entity's POJO declaration
 */
public class EntityMetadata {

    /** entity class **/
    private Class entityClass;

    private String tableName;

    private boolean fulltextSupported;

    private EntityColumnMetadata primaryKey;

    /** all persisted columns of entity by their field names, in order of declaration**/
    private Map<String, EntityColumnMetadata> columns = new LinkedHashMap<String, EntityColumnMetadata>();

    /** columns that go to the FTS table, empty if entity has no fulltext support**/
    private Map<String, EntityColumnMetadata> fulltextIndexedColumns = new LinkedHashMap<String, EntityColumnMetadata>();


    public EntityMetadata(Class clazz) {
        this.entityClass = clazz;
        loadClassMetadata();
    }

    private void loadClassMetadata() {
        Entity annotation = (Entity) entityClass.getAnnotation(Entity.class);
        if (annotation == null) {
            throw new RuntimeException(String.format("Entity class %s is not mapped by @Entity annotation.", entityClass.getCanonicalName()));
        }
        tableName = TextUtils.isEmpty(annotation.table()) ? entityClass.getSimpleName() : annotation.table();
        fulltextSupported = annotation.fulltextSupport();
        for (Field field : entityClass.getDeclaredFields()) {
            if (field.getAnnotation(Column.class) != null) {
                EntityColumnMetadata column = new EntityColumnMetadata(field);
                columns.put(field.getName(), column);
                if (column.isPrimaryKey()) {
                    primaryKey = column;
                }
                if (fulltextSupported && column.isFulltextIndexed()) {
                    fulltextIndexedColumns.put(field.getName(), column);
                }
            }
        }
        if (primaryKey == null) {
            throw new MojormException(String.format("Entity %s has no @Id field.", entityClass.getSimpleName()));
        }
    }

    public Class getEntityClass() {
        return entityClass;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isFulltextSupported() {
        return fulltextSupported;
    }

    public EntityColumnMetadata getPrimaryKey() {
        return primaryKey;
    }

    public Map<String, EntityColumnMetadata> getColumns() {
        return columns;
    }

    /**
     *
     * @param fieldName name of entity's field
     * @return column of that field or null if the field is not persisted
     */
    public EntityColumnMetadata getColumn(String fieldName) {
        return columns.get(fieldName);
    }

    public Map<String, EntityColumnMetadata> getFulltextIndexedColumns() {
        return fulltextIndexedColumns;
    }
}
