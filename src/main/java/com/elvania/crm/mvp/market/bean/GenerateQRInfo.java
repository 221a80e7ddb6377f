/*
 * Plain holder filled from the server's reply, with no logic. qrCode with link form the sign-in
 * pair and applyQrCode with applyLink the sign-up pair, and any of them is null when the reply
 * leaves it out.
 */
package com.elvania.crm.mvp.market.bean;

import java.io.Serializable;

/**
 * The sign-in and the sign-up (apply) links of a market activity, each with its QR code image.
 */
public class GenerateQRInfo implements Serializable {

    private String qrCode;

    private String link;

    private String applyQrCode;

    private String applyLink;

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getApplyQrCode() {
        return applyQrCode;
    }

    public void setApplyQrCode(String applyQrCode) {
        this.applyQrCode = applyQrCode;
    }

    public String getApplyLink() {
        return applyLink;
    }

    public void setApplyLink(String applyLink) {
        this.applyLink = applyLink;
    }
}
