package com.quaranex.orm.core.meta;

import android.text.TextUtils;

import com.quaranex.orm.annotations.MappedField;

import java.lang.reflect.Field;

/**
 * holds metadata about each mapped field of a view
 */
public class ViewColumnMetadata {

    /** view that contains this column**/
    private ViewMetadata view;

    /** target field that current metadata belong to**/
    private Field field;

    /** entity's column that corresponds to that column**/
    private EntityColumnMetadata mappedColumn;


    public ViewColumnMetadata(ViewMetadata view, Field field) {
        this.view = view;
        this.field = field;
        // Lets the ORM read and write private view fields reflectively.
        field.setAccessible(true);
        loadViewColumns();
    }

    /**
     * initialisation from view's field annotations
     */
    private void loadViewColumns() {
        MappedField columnAnnotation = field.getAnnotation(MappedField.class);
        if (columnAnnotation == null) {
            throw new RuntimeException(String.format("Field %s of view %s has no @MappedField annotation", field.getName(), view.getViewClass().getCanonicalName()));
        }
        if (TextUtils.isEmpty(columnAnnotation.name())) {
            throw new RuntimeException(String.format("Field %s of view %s must have @MappedField annotation with properly filled \"name\" attribute.",field.getName(), view.getViewClass().getCanonicalName()));
        } else {
            // Looked up by the annotation's name, not the Java field name. A null result means the
            // entity has no such column.
            mappedColumn = view.getEntity().getColumn(columnAnnotation.name());
            if (mappedColumn == null) {
                throw new RuntimeException(String.format("Error in view %s : mapped entity has no field %s for view's virtual field %s", view.getViewClass().getCanonicalName(), columnAnnotation.name(), field.getName()));
            }
        }
    }

    /**
     *
     * @return container view
     */
    public ViewMetadata getView() {
        return view;
    }

    public void setView(ViewMetadata view) {
        this.view = view;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     *
     * @return mapped column from table of corresponding entity
     */
    public EntityColumnMetadata getMappedColumn() {
        return mappedColumn;
    }

    public void setMappedColumn(EntityColumnMetadata mappedColumn) {
        this.mappedColumn = mappedColumn;
    }
}
