/*
 * Holds the payment-request constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.elvania.crm.data.constant;

/**
 * Settings of the payment requests.
 */
public final class AlipayConfig {

    /**
     * The character set the payment texts are signed and sent in.
     */
    public static final String input_charset = "utf-8";

    private AlipayConfig() {
    }
}
