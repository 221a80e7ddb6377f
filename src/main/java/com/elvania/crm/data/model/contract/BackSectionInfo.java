/*
 * Holds one section of money figures tied to a contract (an amount, planned, actual and invoiced
 * totals, a stage count, a type, a unit and a list of payment items) and carries it between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor work as a pair:
 * each field is written and read back in one fixed sequence, and CREATOR calls that constructor to
 * rebuild instances. The nested payment items travel through PaymentItem's own CREATOR, so that
 * class's parcel layout is part of this one too.
 */
package com.elvania.crm.data.model.contract;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BackSectionInfo implements Parcelable {
    private String adate;
    private double amount;
    private Long id;
    private int stages;
    private int type;
    private long contractid;
    private String unit;// 单位
    private double planMoney;
    private double actualMoney;
    private double invoicingMoney;
    /**
     * Null until set; a null list comes back as null after a parcel round trip, because
     * writeTypedList and createTypedArrayList both carry the absent case.
     */
    private List<PaymentItem> paymentList;

    public double getPlanMoney() {
        return planMoney;
    }

    public void setPlanMoney(double planMoney) {
        this.planMoney = planMoney;
    }

    public double getActualMoney() {
        return actualMoney;
    }

    public void setActualMoney(double actualMoney) {
        this.actualMoney = actualMoney;
    }

    public double getInvoicingMoney() {
        return invoicingMoney;
    }

    public void setInvoicingMoney(double invoicingMoney) {
        this.invoicingMoney = invoicingMoney;
    }

    public long getContractid() {
        return contractid;
    }

    public void setContractid(long contractid) {
        this.contractid = contractid;
    }

    public List<PaymentItem> getPaymentList() {
        return paymentList;
    }

    public void setPaymentList(List<PaymentItem> paymentList) {
        this.paymentList = paymentList;
    }




    public String getAdate() {
        return adate;
    }

    public void setAdate(String adate) {
        this.adate = adate;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Takes a boxed Long but stores a double, so the value is unboxed and widened, e.g. 1500L
     * becomes 1500.0; a null argument throws NullPointerException during unboxing.
     */
    public void setAmount(Long amount) {
        this.amount = amount;
    }

    /**
     * Returns the boxed id as it is, null when none was set.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStages() {
        return stages;
    }

    public void setStages(int stages) {
        this.stages = stages;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public BackSectionInfo() {
        super();
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence must match the reads in the Parcel constructor field for field;
        // adding, dropping or reordering a write here without the same change there shifts every
        // later read onto the wrong bytes. unit is written last, not in declaration order.
        dest.writeString(this.adate);
        dest.writeDouble(this.amount);
        // writeValue tags the value with its type, which lets a null id be written and read back
        // as null, something writeLong could not do.
        dest.writeValue(this.id);
        dest.writeInt(this.stages);
        dest.writeInt(this.type);
        dest.writeLong(this.contractid);
        dest.writeDouble(this.planMoney);
        dest.writeDouble(this.actualMoney);
        dest.writeDouble(this.invoicingMoney);
        dest.writeTypedList(this.paymentList);
        dest.writeString(this.unit);
    }

    protected BackSectionInfo(Parcel in) {
        this.adate = in.readString();
        this.amount = in.readDouble();
        // readValue returns Object, so the cast restores the boxed id; the class loader is passed
        // because readValue needs one for its lookup.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.stages = in.readInt();
        this.type = in.readInt();
        this.contractid = in.readLong();
        this.planMoney = in.readDouble();
        this.actualMoney = in.readDouble();
        this.invoicingMoney = in.readDouble();
        // Depends on PaymentItem.CREATOR to rebuild each element that writeTypedList wrote.
        this.paymentList = in.createTypedArrayList(PaymentItem.CREATOR);
        this.unit = in.readString();
    }

    /**
     * Required by the Parcelable contract: Android reads this static field to rebuild objects;
     * newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<BackSectionInfo> CREATOR = new Parcelable.Creator<BackSectionInfo>() {
        @Override
        public BackSectionInfo createFromParcel(Parcel source) {
            return new BackSectionInfo(source);
        }

        @Override
        public BackSectionInfo[] newArray(int size) {
            return new BackSectionInfo[size];
        }
    };
}
