/*
 * Models a summary result as a result code plus a DataBean. The DataBean holds one EntityBean of
 * string-valued metrics and a list of ItemsBean display entries, each with a type, hide and
 * editable markers, a label, a mapping name and a value. Every class in the chain implements
 * Serializable, so the whole tree can be written with Java object serialization. The beans do no
 * validation. Unset fields are null and resultCode is 0, so callers must null-check each level
 * from getData down.
 */
package com.elvania.crm.mvp.market.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, together with DataBean and its nested beans.
 */
public class MarketSummaryInfo implements Serializable{
    /**
     * Null until setData is called, so a fresh instance has no entity or items to read.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    private int resultCode;

    /**
     * It must be Serializable because a non-serializable object held in the data field would make
     * Java serialization of the outer object throw NotSerializableException.
     */
    public static class DataBean implements Serializable {
        private EntityBean entity;

        /**
         * setItems stores the caller's list reference, so the list's own implementation must also
         * be serializable for the whole tree to serialize.
         */
        private List<ItemsBean> items;

        public EntityBean getEntity() {
            return entity;
        }

        public void setEntity(EntityBean entity) {
            this.entity = entity;
        }

        public List<ItemsBean> getItems() {
            return items;
        }

        public void setItems(List<ItemsBean> items) {
            this.items = items;
        }

        /**
         * All metrics are held as Strings, so any arithmetic needs parsing first, and a null value
         * means the metric was never set.
         */
        public static class EntityBean implements Serializable {
            private String ActualNum;
            private String Cost;
            private String EarnRate;
            private String InvitedNum;
            private String Participants;
            private String PaymentCollection;
            /**
             * Java allows Chinese identifiers, so this field and its get/set pair work like any
             * other. Two more such fields are declared at the end of the class, and field order
             * has no effect on access.
             */
            private String 商机;

            public String getActualNum() {
                return ActualNum;
            }

            public void setActualNum(String ActualNum) {
                this.ActualNum = ActualNum;
            }

            public String getCost() {
                return Cost;
            }

            public void setCost(String Cost) {
                this.Cost = Cost;
            }

            public String getEarnRate() {
                return EarnRate;
            }

            public void setEarnRate(String EarnRate) {
                this.EarnRate = EarnRate;
            }

            public String getInvitedNum() {
                return InvitedNum;
            }

            public void setInvitedNum(String InvitedNum) {
                this.InvitedNum = InvitedNum;
            }

            public String getParticipants() {
                return Participants;
            }

            public void setParticipants(String Participants) {
                this.Participants = Participants;
            }

            public String getPaymentCollection() {
                return PaymentCollection;
            }

            public void setPaymentCollection(String PaymentCollection) {
                this.PaymentCollection = PaymentCollection;
            }

            public String get商机() {
                return 商机;
            }

            public void set商机(String 商机) {
                this.商机 = 商机;
            }

            public String get线索() {
                return 线索;
            }

            public void set线索(String 线索) {
                this.线索 = 线索;
            }

            public String get销售合同() {
                return 销售合同;
            }

            public void set销售合同(String 销售合同) {
                this.销售合同 = 销售合同;
            }

            private String 线索;
            private String 销售合同;

        }

        /**
         * hide and isEditable are Strings rather than booleans, so callers must compare their
         * text, and a null value means unset.
         */
        public static class ItemsBean implements Serializable {
            private String ftype;
            private String hide;
            private String isEditable;
            private String label;
            private String mappingName;
            private String value;

            public String getFtype() {
                return ftype;
            }

            public void setFtype(String ftype) {
                this.ftype = ftype;
            }

            public String getHide() {
                return hide;
            }

            public void setHide(String hide) {
                this.hide = hide;
            }

            public String getIsEditable() {
                return isEditable;
            }

            public void setIsEditable(String isEditable) {
                this.isEditable = isEditable;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public String getMappingName() {
                return mappingName;
            }

            public void setMappingName(String mappingName) {
                this.mappingName = mappingName;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
