/*
 * Carries an id, an info text and a status code from a delete operation, with equals, hashCode and
 * toString defined over all three fields.
 */
package com.elvania.crm.data.model.dynamic;

public class DeleteDynamicResult {
    public static final int STATUS_DELETE_SETTING = -1;

    private String id;
    private String info;
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means a DeleteCommentResult never equals
        // a DeleteDynamicResult, even when id, info and status all match.
        if (o == null || getClass() != o.getClass())
            return false;

        DeleteDynamicResult that = (DeleteDynamicResult) o;

        if (status != that.status)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        return info != null ? info.equals(that.info) : that.info == null;

    }

    @Override
    public int hashCode() {
        // Mixes the fields in declaration order with factor 31, counting null as 0: id null, info
        // null and status 3 give 31*(31*0+0)+3 = 3, consistent with equals.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (info != null ? info.hashCode() : 0);
        result = 31 * result + status;
        return result;
    }

    @Override
    public String toString() {
        return "DeleteDynamicResult{" +
                "id='" + id + '\'' +
                ", info='" + info + '\'' +
                ", status=" + status +
                '}';
    }
}
