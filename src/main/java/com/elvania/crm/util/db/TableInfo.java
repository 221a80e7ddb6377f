/*
 * Mutable holder filled in by the plan builder and read by DatabaseUpdateTask; the no-argument
 * constructor and setters allow filling it field by field.
 */
package com.elvania.crm.util.db;

import java.util.List;

/**
 * A table of the upgrade plan: its entity class, its name and former name, and for a rebuild the
 * two matching column lists (new columns, and the old columns or '' they are filled from) and the
 * columns that go away.
 */
public class TableInfo {

    /**
     * The entity class that ORMLite builds the table from; the create step skips entries where it
     * is null.
     */
    private Class<?> clazz;
    private String tableName;
    /**
     * Null when the table was not renamed; the rebuild then reads from tableName.
     */
    private String oldTableName;
    /**
     * Comma-separated lists pasted directly into SQL: classColumns "id,name,phone" with
     * tableColumns "id,name,''" copies two old columns and fills phone with ''. Both lists need
     * the same count and order.
     */
    private String classColumns;
    private String tableColumns;
    private List<String> deleteColumns;

    public TableInfo() {
    }

    public TableInfo(Class<?> clazz, String tableName, String oldTableName, String classColumns, String tableColumns,
            List<String> deleteColumns) {
        this.clazz = clazz;
        this.tableName = tableName;
        this.oldTableName = oldTableName;
        this.classColumns = classColumns;
        this.tableColumns = tableColumns;
        this.deleteColumns = deleteColumns;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getOldTableName() {
        return oldTableName;
    }

    public void setOldTableName(String oldTableName) {
        this.oldTableName = oldTableName;
    }

    public String getClassColumns() {
        return classColumns;
    }

    public void setClassColumns(String classColumns) {
        this.classColumns = classColumns;
    }

    public String getTableColumns() {
        return tableColumns;
    }

    public void setTableColumns(String tableColumns) {
        this.tableColumns = tableColumns;
    }

    public List<String> getDeleteColumns() {
        return deleteColumns;
    }

    public void setDeleteColumns(List<String> deleteColumns) {
        this.deleteColumns = deleteColumns;
    }
}
