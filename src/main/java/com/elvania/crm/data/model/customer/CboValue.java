/*
 * An ORMLite entity stored in cbo_value through CboValueDaoImpl, with one row per choice of a
 * combo box. The nested Type enum lists which boxes are kept, and intValuesToString turns their
 * ids into the comma-separated list a load request takes.
 */
package com.elvania.crm.data.model.customer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.CboValueDaoImpl;

import java.io.Serializable;

/**
 * One choice of a server side combo box (cbo): id names the box, value and label the choice.
 */
@DatabaseTable(tableName = "cbo_value", daoClass = CboValueDaoImpl.class)
public class CboValue extends DbEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is not marked as the key, and several rows share one id, one row per choice of that
     * box.
     */
    @DatabaseField
    private String id;
    @DatabaseField
    private String value;
    @DatabaseField
    private String label;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The combo boxes the app keeps locally after login: 7 holds the follow-up (dynamic) types,
     * 1008 the invoice types.
     */
    public enum Type {
        /**
         * Adding a constant here adds its id to intValuesToString automatically, because that
         * method walks values() in declaration order.
         */
        DYNAMIC_TYPE(7), INVOICE_TYPE(1008);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The ids of all the boxes, comma separated, as the load request takes them.
         */
        public static String intValuesToString() {
            // A comma is appended only before each id after the first, so with the two constants
            // here the result is "7,1008".
            StringBuilder builder = new StringBuilder();
            for (Type type : values()) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(type.value);
            }
            return builder.toString();
        }
    }
}
