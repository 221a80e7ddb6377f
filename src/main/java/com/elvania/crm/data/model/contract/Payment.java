/*
 * A serializable holder that groups a contract's payment data into four lists: stages of
 * BackSectionInfo, and three lists of PaymentItem for the plan, the payments made and the
 * invoices.
 */
package com.elvania.crm.data.model.contract;

import java.util.List;

import java.io.Serializable;

public class Payment implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BackSectionInfo> stages;
    /**
     * All three of these lists use PaymentItem, so the same item type is read for plan, payment
     * and invoice entries. None of the lists is created here, so each stays null until it is set.
     */
    private List<PaymentItem> paymentPlan;
    private List<PaymentItem> payments;
    private List<PaymentItem> paymentInvoice;

    public List<BackSectionInfo> getStages() {
        return stages;
    }

    public void setStages(List<BackSectionInfo> stages) {
        this.stages = stages;
    }

    public List<PaymentItem> getPaymentPlan() {
        return paymentPlan;
    }

    public void setPaymentPlan(List<PaymentItem> paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    public List<PaymentItem> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentItem> payments) {
        this.payments = payments;
    }

    public List<PaymentItem> getPaymentInvoice() {
        return paymentInvoice;
    }

    public void setPaymentInvoice(List<PaymentItem> paymentInvoice) {
        this.paymentInvoice = paymentInvoice;
    }
}
