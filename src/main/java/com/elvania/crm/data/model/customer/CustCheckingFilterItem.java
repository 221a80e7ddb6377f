/*
 * A serializable value object for one filter entry, holding an integer id, three text fields and a
 * boolean scope flag, all filled through setters after the no-argument constructor. Equality and
 * hashing both cover all five fields, so two items with the same values match as keys in
 * hash-based collections. toString prints every field for logging.
 */
package com.elvania.crm.data.model.customer;

import java.io.Serializable;

public class CustCheckingFilterItem implements Serializable {
    private int filterId;
    private String message;
    private String name;
    private boolean scope;
    private String zhName;

    public CustCheckingFilterItem() {
    }

    public void setFilterId(final int filterId) {
        this.filterId = filterId;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setScope(final boolean scope) {
        this.scope = scope;
    }

    public void setZhName(final String zhName) {
        this.zhName = zhName;
    }

    public int getFilterId() {
        return this.filterId;
    }

    public String getMessage() {
        return this.message;
    }

    public String getName() {
        return this.name;
    }

    public boolean isScope() {
        return this.scope;
    }

    public String getZhName() {
        return this.zhName;
    }

    /**
     * Compares by exact runtime class rather than instanceof, so a subclass instance never equals
     * a CustCheckingFilterItem, and a null string field matches only a null field on the other
     * side.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && this.getClass() == o.getClass()) {
            final CustCheckingFilterItem that = (CustCheckingFilterItem) o;
            result =
                this.filterId == that.filterId
                    && this.scope == that.scope
                    && (this.message != null ? this.message.equals(that.message) : that.message == null)
                    && (this.name != null ? this.name.equals(that.name) : that.name == null)
                    && (this.zhName != null ? this.zhName.equals(that.zhName) : that.zhName == null);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals compares, using the multiplier 31; a null string
        // adds 0 and scope adds 1 or 0, so equal objects always produce equal hashes.
        int result = this.filterId;
        result = 31 * result + (this.message != null ? this.message.hashCode() : 0);
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        result = 31 * result + (this.scope ? 1 : 0);
        result = 31 * result + (this.zhName != null ? this.zhName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A null string field is appended as the text null inside the quotes, so a null name
        // prints as name='null'.
        final StringBuffer sb = new StringBuffer("CustCheckingFilterItem{");
        sb.append("filterId=").append(this.filterId);
        sb.append(", message='").append(this.message).append('\'');
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", scope=").append(this.scope);
        sb.append(", zhName='").append(this.zhName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
