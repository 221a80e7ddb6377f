/*
 * Represents one payment entry of a contract (amount, dates, invoice details, stage, status and
 * the kind of entry) and carries it between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must keep the same field order, and CREATOR calls that constructor.
 * BackSectionInfo nests lists of these items in its own parcel through CREATOR, so any change to
 * this layout changes that one too. paymentType tells which of the PLAN, ACTUAL and INVOICING
 * codes the entry belongs to.
 */
package com.elvania.crm.data.model.contract;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentItem implements Parcelable {
    /**
     * Codes for paymentType, holding 1, 2 and 3 as listed on that field.
     */
    public static int PLAN = 1;
    public static int ACTUAL = 2;
    public static int INVOICING = 3;
    private double amount; // 金额
    private String content;// 内容
    private long contractId;
    private long createdBy; // 创建人
    private String fdescribe; // 备注
    private long id;
    private String invoicedate;// 开票日期
    private String invoiceno; // 发票号
    private int stages; // 期数
    private int status; // 付款状态
    private long type; // 关联的原始申请事由单（1.合同,2.进账单）
    private long updatedBy; // 更新人
    private String plandate; // 合同计划到账日期
    private String actualdate; // 合同实际到账日期
    private int invoicefalge; // 是否已开票 1-已开票，0-未开票
    /**
     * Stored as long, though setPaytype accepts an int that is widened on assignment.
     */
    private long paytype; // 付款方式
    private double Money;
    private int paymentType;//1计划2实际3开票

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Used when building an item in code; every field starts at 0 or null until set.
     */
    public PaymentItem() {}

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getContractId() {
        return contractId;
    }

    public void setContractId(long contractId) {
        this.contractId = contractId;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public String getFdescribe() {
        return fdescribe;
    }

    public void setFdescribe(String fdescribe) {
        this.fdescribe = fdescribe;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInvoicedate() {
        return invoicedate;
    }

    public void setInvoicedate(String invoicedate) {
        this.invoicedate = invoicedate;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public int getStages() {
        return stages;
    }

    public void setStages(int stages) {
        this.stages = stages;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(long updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getPlandate() {
        return plandate;
    }

    public void setPlandate(String plandate) {
        this.plandate = plandate;
    }

    public String getActualdate() {
        return actualdate;
    }

    public void setActualdate(String actualdate) {
        this.actualdate = actualdate;
    }

    public int getInvoicefalge() {
        return invoicefalge;
    }

    public void setInvoicefalge(int invoicefalge) {
        this.invoicefalge = invoicefalge;
    }

    public long getPaytype() {
        return paytype;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match the read order in the Parcel constructor exactly; a mismatch
        // is not detected and silently gives wrong values, e.g. swapping two writeLong calls swaps
        // contractId and createdBy.
        dest.writeDouble(this.amount);
        // writeString accepts null, so content and the other String fields come back null if they
        // were null.
        dest.writeString(this.content);
        dest.writeLong(this.contractId);
        dest.writeLong(this.createdBy);
        dest.writeString(this.fdescribe);
        dest.writeLong(this.id);
        dest.writeString(this.invoicedate);
        dest.writeString(this.invoiceno);
        dest.writeInt(this.stages);
        dest.writeInt(this.status);
        dest.writeLong(this.type);
        dest.writeLong(this.updatedBy);
        dest.writeString(this.plandate);
        dest.writeString(this.actualdate);
        dest.writeInt(this.invoicefalge);
        dest.writeLong(this.paytype);
        // Only the fields written here survive a parcel round trip; Money is not written, so a
        // rebuilt item has Money 0.0.
        dest.writeInt(this.paymentType);
    }

    /**
     * Reads fields in the exact sequence writeToParcel wrote them; called by
     * CREATOR.createFromParcel.
     */
    protected PaymentItem(Parcel in) {
        this.amount = in.readDouble();
        this.content = in.readString();
        this.contractId = in.readLong();
        this.createdBy = in.readLong();
        this.fdescribe = in.readString();
        this.id = in.readLong();
        this.invoicedate = in.readString();
        this.invoiceno = in.readString();
        this.stages = in.readInt();
        this.status = in.readInt();
        this.type = in.readLong();
        this.updatedBy = in.readLong();
        this.plandate = in.readString();
        this.actualdate = in.readString();
        this.invoicefalge = in.readInt();
        this.paytype = in.readLong();
        this.paymentType = in.readInt();
    }

    /**
     * Used by Android and by createTypedArrayList in enclosing parcels to rebuild items; newArray
     * returns an array of nulls for the caller to fill.
     */
    public static final Creator<PaymentItem> CREATOR = new Creator<PaymentItem>() {
        @Override
        public PaymentItem createFromParcel(Parcel source) {
            return new PaymentItem(source);
        }

        @Override
        public PaymentItem[] newArray(int size) {
            return new PaymentItem[size];
        }
    };
}
