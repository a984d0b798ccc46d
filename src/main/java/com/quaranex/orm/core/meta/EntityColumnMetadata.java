package com.quaranex.orm.core.meta;

import android.text.TextUtils;

import com.quaranex.orm.annotations.Column;
import com.quaranex.orm.annotations.FulltextIndexed;
import com.quaranex.orm.annotations.Id;

import java.lang.reflect.Field;

/**
 * holds metadata about each persisted (@Column) field of an entity
 */
public class EntityColumnMetadata {

    /** target field that current metadata belong to**/
    private Field field;

    /** name of the column in entity's table**/
    private String columnName;

    private boolean primaryKey;

    /** name of the column in FTS table this field is indexed into, null if not fulltext indexed**/
    private String fulltextIndexFieldName;


    public EntityColumnMetadata(Field field) {
        this.field = field;
        field.setAccessible(true);
        Column columnAnnotation = field.getAnnotation(Column.class);
        columnName = TextUtils.isEmpty(columnAnnotation.name()) ? field.getName() : columnAnnotation.name();
        primaryKey = field.getAnnotation(Id.class) != null;
        FulltextIndexed fulltextAnnotation = field.getAnnotation(FulltextIndexed.class);
        if (fulltextAnnotation != null) {
            fulltextIndexFieldName = fulltextAnnotation.field();
        }
    }

    public Field getField() {
        return field;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isFulltextIndexed() {
        return fulltextIndexFieldName != null;
    }

    /**
     *
     * @return name of the FTS table's column this field is indexed into
     */
    public String getFulltextIndexFieldName() {
        return fulltextIndexFieldName;
    }
}
