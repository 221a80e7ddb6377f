/*
 * Mirrors the paged reply of the market lists so Gson can fill it: the outer object holds data,
 * and data holds the page count and the rows. One row type serves both activity lists and sign-up
 * lists, so on any given row many fields are simply left at their defaults of 0, false or null.
 * Every level implements Serializable, which lets a row travel as an intent extra; any list put
 * into it must itself be serializable for that to work.
 */
package com.elvania.crm.mvp.market.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A page of market activities (or of the people signed up to one), as the server sends it: the
 * page in data, its rows in data.items.
 */
public class MarketActListInfo implements Serializable {

    /**
     * Null when the reply carries no data object, so callers reading data.items need to check it
     * first.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Static, so Gson can build it without an instance of the outer class.
     */
    public static class DataBean implements Serializable {

        /**
         * 0 when the reply leaves it out.
         */
        private int totalPages;

        /**
         * Null, not an empty list, when the reply has no items, so a loop or size call needs a
         * check.
         */
        private List<MarketActInfo> items;

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        public List<MarketActInfo> getItems() {
            return items;
        }

        public void setItems(List<MarketActInfo> items) {
            this.items = items;
        }

        /**
         * One row: a market activity in the activity lists, or a sign-up (customer or lead) in
         * the sign lists. It travels between screens as an intent extra.
         */
        public static class MarketActInfo implements Serializable {

            private long id;

            private String name;

            /**
             * ownerId is 0 when absent; nothing here compares it with the current user.
             */
            private long ownerId;

            /**
             * createdDate and updatedDate are kept as the text the server sends, unlike startDate
             * and endDate, which are numbers in milliseconds.
             */
            private String createdDate;

            private String updatedDate;

            /**
             * The state's display text, e.g. "进行中".
             */
            private String stateCode;

            /**
             * The numeric state, e.g. 4002 for an ongoing activity.
             */
            private long state;

            /**
             * Start and end of the activity, in milliseconds.
             */
            private long startDate;

            private long endDate;

            /**
             * Null when absent; being a List, it only serializes if the list object set here does.
             */
            private List<String> deletePermissions;

            /**
             * submit and outTime read false when the reply leaves them out.
             */
            private boolean submit;

            private boolean outTime;

            /**
             * aprvdocumentid is a long and reads as 0 when the reply has none.
             */
            private long aprvdocumentid;

            /**
             * "owner" or "middle": how the current user stands to the activity.
             */
            private String role;

            /**
             * "是" or "否".
             */
            private String needApply;

            /**
             * needCharge is a plain string; nothing here limits it to the values shown for
             * needApply.
             */
            private String needCharge;

            /**
             * Boxed, so it is null when the reply has no amount, unlike the primitive fields that
             * fall back to 0.
             */
            private Double chargeAmount;

            private String chargeMode;

            /**
             * Sign-up rows: where the person comes from (MarketSignUpStateEnum), the origin's
             * name, the sign-up status (MarketActStateEnum 1-4) with its text, and the fee.
             */
            private int source;

            private String originName;

            private int status;

            private String statusVal;

            private Double payStandar;

            /**
             * Payment rows: how many have paid, the amount paid and the payment made.
             */
            private int paidPeople;

            /**
             * paidAmount and payment stay text, while chargeAmount and payStandar are numbers.
             */
            private String paidAmount;

            private String payment;

            /**
             * Selection flag of the batch screens; not sent by the server.
             */
            private boolean checked;

            public long getId() {
                return id;
            }

            public void setId(long id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public long getOwnerId() {
                return ownerId;
            }

            public void setOwnerId(long ownerId) {
                this.ownerId = ownerId;
            }

            public String getCreatedDate() {
                return createdDate;
            }

            public void setCreatedDate(String createdDate) {
                this.createdDate = createdDate;
            }

            public String getUpdatedDate() {
                return updatedDate;
            }

            public void setUpdatedDate(String updatedDate) {
                this.updatedDate = updatedDate;
            }

            /**
             * Returns the display text despite the name; the number is getState, the reverse of
             * MarketActDetailInfo's naming.
             */
            public String getStateCode() {
                return stateCode;
            }

            public void setStateCode(String stateCode) {
                this.stateCode = stateCode;
            }

            /**
             * A long here, while MarketActDetailInfo keeps the same kind of number in an int.
             */
            public long getState() {
                return state;
            }

            public void setState(long state) {
                this.state = state;
            }

            public long getStartDate() {
                return startDate;
            }

            public void setStartDate(long startDate) {
                this.startDate = startDate;
            }

            public long getEndDate() {
                return endDate;
            }

            public void setEndDate(long endDate) {
                this.endDate = endDate;
            }

            /**
             * Returns the stored list itself, so changes made through it change this row.
             */
            public List<String> getDeletePermissions() {
                return deletePermissions;
            }

            public void setDeletePermissions(List<String> deletePermissions) {
                this.deletePermissions = deletePermissions;
            }

            public boolean isSubmit() {
                return submit;
            }

            public void setSubmit(boolean submit) {
                this.submit = submit;
            }

            public boolean isOutTime() {
                return outTime;
            }

            public void setOutTime(boolean outTime) {
                this.outTime = outTime;
            }

            public long getAprvdocumentid() {
                return aprvdocumentid;
            }

            public void setAprvdocumentid(long aprvdocumentid) {
                this.aprvdocumentid = aprvdocumentid;
            }

            public String getRole() {
                return role;
            }

            public void setRole(String role) {
                this.role = role;
            }

            public String getNeedApply() {
                return needApply;
            }

            public void setNeedApply(String needApply) {
                this.needApply = needApply;
            }

            public String getNeedCharge() {
                return needCharge;
            }

            public void setNeedCharge(String needCharge) {
                this.needCharge = needCharge;
            }

            /**
             * May return null; assigning the result to a double unboxes it and throws
             * NullPointerException.
             */
            public Double getChargeAmount() {
                return chargeAmount;
            }

            public void setChargeAmount(Double chargeAmount) {
                this.chargeAmount = chargeAmount;
            }

            public String getChargeMode() {
                return chargeMode;
            }

            public void setChargeMode(String chargeMode) {
                this.chargeMode = chargeMode;
            }

            public int getSource() {
                return source;
            }

            public void setSource(int source) {
                this.source = source;
            }

            public String getOriginName() {
                return originName;
            }

            public void setOriginName(String originName) {
                this.originName = originName;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getStatusVal() {
                return statusVal;
            }

            public void setStatusVal(String statusVal) {
                this.statusVal = statusVal;
            }

            /**
             * Same as getChargeAmount: null when the fee is absent, so unbox only after a check.
             */
            public Double getPayStandar() {
                return payStandar;
            }

            public void setPayStandar(Double payStandar) {
                this.payStandar = payStandar;
            }

            public int getPaidPeople() {
                return paidPeople;
            }

            public void setPaidPeople(int paidPeople) {
                this.paidPeople = paidPeople;
            }

            public String getPaidAmount() {
                return paidAmount;
            }

            public void setPaidAmount(String paidAmount) {
                this.paidAmount = paidAmount;
            }

            public String getPayment() {
                return payment;
            }

            public void setPayment(String payment) {
                this.payment = payment;
            }

            /**
             * Starts false on each row Gson builds; only setChecked changes it.
             */
            public boolean isChecked() {
                return checked;
            }

            /**
             * The field is not transient, so a row passed as an extra keeps its checked state.
             */
            public void setChecked(boolean checked) {
                this.checked = checked;
            }
        }
    }
}
