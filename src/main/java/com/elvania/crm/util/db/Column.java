/*
 * Immutable description of one column: all three values are set in the constructor and only read
 * afterwards.
 */
package com.elvania.crm.util.db;

/**
 * A column of an entity class: its name, the name it had before ("''" when none) and whether it
 * is the generated id.
 */
public class Column {

    private final String name;
    private final String oldName;
    private final boolean generatedId;

    public Column(String name, String oldName, boolean generatedId) {
        this.name = name;
        this.oldName = oldName;
        this.generatedId = generatedId;
    }

    public String getName() {
        return name;
    }

    public String getOldName() {
        return oldName;
    }

    public boolean isGeneratedId() {
        return generatedId;
    }
}
