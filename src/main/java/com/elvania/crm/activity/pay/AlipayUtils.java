/*
 * Prepares a request for the payment SDK in three steps: getOrderInfo builds the quoted key=value
 * order text, sign signs its bytes, and getWholePayInfo appends the signature. The signature
 * covers exactly the text handed on, so the order text must not change between sign and
 * getWholePayInfo.
 */
package com.elvania.crm.activity.pay;

import android.text.TextUtils;
import android.util.Base64;

import com.elvania.crm.data.constant.AlipayConfig;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Builds the order text handed to the payment SDK, signs it and names the SDK's result codes.
 */
public class AlipayUtils {

    /** 支付成功 */
    public static final String PAY_SUCCESS = "9000";

    /** 支付结果确认中 */
    public static final String PAY_OPERATING = "8000";

    /** 网络连接出错 */
    public static final String CONNECTION_ERROR = "6002";

    /**
     * The merchant's RSA private key (PKCS#8, Base64). It is the merchant's secret and does not
     * ship with the app; while it is empty no order can be signed, and sign returns null.
     */
    private static final String RSA_PRIVATE = "";

    /**
     * The order text: order number, goods name and description and the price in yuan, e.g.
     * out_trade_no="T1"&subject="通话时长"&body="..."&total_fee="30.00"&....
     */
    public static String getOrderInfo(String subject, String body, String price, String tradeNo) {
        StringBuilder orderInfo = new StringBuilder();
        // Values go in as given, inside double quotes and with no escaping, and a null argument
        // appears as the text null.
        orderInfo.append("out_trade_no=\"").append(tradeNo).append("\"");
        orderInfo.append("&subject=\"").append(subject).append("\"");
        orderInfo.append("&body=\"").append(body).append("\"");
        orderInfo.append("&total_fee=\"").append(price).append("\"");
        orderInfo.append("&service=\"mobile.securitypay.pay\"");
        orderInfo.append("&payment_type=\"1\"");
        orderInfo.append("&_input_charset=\"").append(AlipayConfig.input_charset).append("\"");
        return orderInfo.toString();
    }

    /**
     * Signs the order text with the merchant key (SHA1withRSA, Base64); null when there is no key
     * or it can't be used.
     */
    public static String sign(String content) {
        if (TextUtils.isEmpty(RSA_PRIVATE)) {
            return null;
        }
        try {
            // The key text is decoded from Base64 into PKCS#8 bytes before KeyFactory can turn it
            // into an RSA PrivateKey.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(privateKey);
            // Uses the same charset as the order's _input_charset field, so the signed bytes match
            // the encoding the order text declares.
            signature.update(content.getBytes(AlipayConfig.input_charset));
            // NO_WRAP keeps the Base64 on one line, since line breaks would otherwise end up
            // inside the quoted sign field.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as bad Base64 or a malformed key, also gives null.
            return null;
        }
    }

    /**
     * The order text followed by its (URL-encoded) signature, as the SDK takes it.
     */
    public static String getWholePayInfo(String orderInfo, String sign) {
        return orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
    }
}
