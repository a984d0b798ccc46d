/*
 * Builds the mapping for a view class entirely inside the constructor. It reads @View, loads the
 * named entity class and builds its EntityMetadata, then wraps each declared field carrying
 * @MappedField in a ViewColumnMetadata keyed by field name. Any misconfiguration surfaces as a
 * runtime exception during construction.
 */
package com.quaranex.orm.core.meta;

import com.quaranex.orm.MojormException;
import com.quaranex.orm.annotations.MappedField;
import com.quaranex.orm.annotations.View;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes virtual arbitrary-named columns as declared fields in view's POJO declaration
 */
public class ViewMetadata {

    /** entity whose table view corresponds to **/
    private EntityMetadata entity;

    /** view class **/
    private Class viewClass;

    /** all columns declared in view class**/
    Map<String, ViewColumnMetadata> columns = new HashMap<String, ViewColumnMetadata>();


    public ViewMetadata(Class clazz) {
        this.viewClass = clazz;
        loadClassMetadata();
    }

    private void loadClassMetadata() {
        // check if everything is set correctly
        View annotation = (View) viewClass.getAnnotation(View.class);
        if (annotation == null) {
            throw new RuntimeException(String.format("View class %s is not mapped by @View annotation.", viewClass.getCanonicalName()));
        }
        Class mappedEntity = null;
        try {
            // The entity attribute must be a fully qualified class name; any failure to load it,
            // whatever the cause, is rethrown as MojormException.
            mappedEntity = Class.forName(annotation.entity());
        } catch (Throwable e) {
            throw new MojormException(String.format("Cannot find mapped entity %s for view %s", annotation.entity()+"", viewClass.getCanonicalName()));
        }
        // This has to run before loadClassColumns, because each ViewColumnMetadata resolves its
        // column through view.getEntity().
        entity = new EntityMetadata(mappedEntity);
        loadClassColumns();
    }

    private void loadClassColumns() {
        columns.clear();
        // getDeclaredFields returns only this class's own fields, so inherited fields are not
        // mapped; fields without @MappedField are skipped.
        Field[] classFields = viewClass.getDeclaredFields();
        for (Field field : classFields) {
            MappedField columnAnnotation = field.getAnnotation(MappedField.class);
            if (columnAnnotation != null) {
                // The key is the Java field name of the view, not the entity column name given in
                // @MappedField.
                columns.put(field.getName(), new ViewColumnMetadata(this, field));
            }
        }
        // A view with no mapped fields is rejected rather than producing an empty projection.
        if (columns.isEmpty() ) {
            throw new RuntimeException(String.format("View %s has no declated mapped fields.", viewClass.getSimpleName()));
        }
    }


    public EntityMetadata getEntity() {
        return entity;
    }

    /**
     * point to POJO class of view
     * @return POJO class of view
     */
    public Class getViewClass() {
        return viewClass;
    }

    public Map<String, ViewColumnMetadata> getColumns() {
        return columns;
    }


    /**
     * Returns null when the view has no mapped field with this name.
     */
    public ViewColumnMetadata getMappedColumn(String viewFieldName) {
        return columns.get(viewFieldName);
    }

    public ViewColumnMetadata getMappedColumn(Field viewField) {
        return getMappedColumn(viewField.getName());
    }

}
