/*
 * Maps integer business result codes to named states, with OTHER as the fallback.
 */
package com.elvania.crm.retrofit2;

public enum BusinessStatusCodeEnum {
    SERVER_ERROR(505),
    LOGIN_FORBIDDEN(501),
    LOGIN_USER_NOT_FOUND(502),
    SUCCESS_OK(200),
    OTHER(0);
    private int value;

    public int getValue() {
        return value;
    }

    BusinessStatusCodeEnum(int value) {
        this.value = value;
    }

    /**
     * Searches values() linearly. Any unmatched code, such as 404, returns OTHER, as does 0. This
     * overloads the built-in valueOf(String).
     */
    public static BusinessStatusCodeEnum valueOf(int value) {
        for (BusinessStatusCodeEnum bsce : BusinessStatusCodeEnum.values()) {
            if (value == bsce.getValue())
                return bsce;
        }
        return OTHER;
    }
}
