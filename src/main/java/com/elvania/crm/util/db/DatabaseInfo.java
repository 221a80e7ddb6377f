/*
 * Holds the three results of a schema comparison: tables to create, tables to drop, and tables to
 * rebuild along with their column mappings. DBUtils builds one only when at least one list is
 * non-empty. The constructor and setters store the lists they are given, without copying.
 */
package com.elvania.crm.util.db;

import java.util.List;

public class DatabaseInfo {
    private List<TableInfo> createTables;
    private List<TableInfo> deleteTables;
    private List<TableInfo> updateTables;

    public DatabaseInfo(List<TableInfo> createTables, List<TableInfo> deleteTables, List<TableInfo> updateTables) {
        this.createTables = createTables;
        this.deleteTables = deleteTables;
        this.updateTables = updateTables;
    }

    public List<TableInfo> getCreateTables() {
        return createTables;
    }

    public void setCreateTables(List<TableInfo> createTables) {
        this.createTables = createTables;
    }

    public List<TableInfo> getDeleteTables() {
        return deleteTables;
    }

    public void setDeleteTables(List<TableInfo> deleteTables) {
        this.deleteTables = deleteTables;
    }

    public List<TableInfo> getUpdateTables() {
        return updateTables;
    }

    public void setUpdateTables(List<TableInfo> updateTables) {
        this.updateTables = updateTables;
    }

}
