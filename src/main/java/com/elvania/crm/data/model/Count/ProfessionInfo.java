/*
 * Describes a kind of record with a numeric type, a display name and an English name. It can be
 * built empty and filled through setters, or built at once with the three-argument constructor.
 */
package com.elvania.crm.data.model.Count;

import java.io.Serializable;

/**
 * A kind of business record the statistics can be filtered by.
 */
public class ProfessionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;

    /**
     * Name kept as spelled; the getter and setter use the same spelling, so renaming it means
     * renaming them too.
     */
    private String typeEngLish;

    private String typeName;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeEngLish() {
        return typeEngLish;
    }

    public void setTypeEngLish(String typeEngLish) {
        this.typeEngLish = typeEngLish;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }


    /**
     * No-argument constructor, so the object can also be created empty and filled through its
     * setters.
     */
    public ProfessionInfo() {
    }

    /**
     * The arguments come in the order type, display name, English name, which differs from the
     * field order; swapping the two strings still compiles.
     */
    public ProfessionInfo(int type, String typeName, String typeEngLish) {
        this.type = type;
        this.typeName = typeName;
        this.typeEngLish = typeEngLish;
    }
}
