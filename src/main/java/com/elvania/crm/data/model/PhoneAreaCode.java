/*
 * Immutable pair of a region name and its dialling code.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * A country or region and its telephone code, e.g. 中国 and +86.
 */
public class PhoneAreaCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public PhoneAreaCode(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * The code without its plus sign: "86" for "+86".
     */
    public String getRealCode() {
        // Removes every plus sign and then trims surrounding spaces, so " +86 " becomes "86"; a
        // null code stays null.
        return code == null ? null : code.replace("+", "").trim();
    }
}
