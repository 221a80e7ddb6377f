/*
 * Maps one call to a row of the call_record table through ORMLite, with CallRecordDaoImpl as its
 * DAO, and keeps column-name constants for queries on that table. The lead, customer and contact
 * info objects are not stored. When a caller attaches them, the name getters compare the other
 * party's number, chosen by isCallOut, with their phone numbers and cache the matching name in the
 * stored name field. isCallOut decides the direction once, from the logged-in user's mobile in the
 * app preferences, and caches it. The constructor and getUserId fill userId from DataUtils, and
 * equals, hashCode and toString read the fields directly.
 */
package com.elvania.crm.data.model.call;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.call.CallRecordDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;

@DatabaseTable(daoClass = CallRecordDaoImpl.class, tableName = "call_record")
public class CallRecord extends DbEntity {
    /**
     * 记录的来源，linker （联系人）客户，线索
     */
    public final static int LEAD = 1;
    /**
     * Counts on from LEAD, giving LEAD 1, CONTACT 2 and CUSTOMER 3.
     */
    public final static int CONTACT = LEAD + 1;
    public final static int CUSTOMER = CONTACT + 1;

    public static final String CALL = "CALL";
    public static final String CONNECT = "CONNECT";
    public static final String MISSED = "MISSED";

    public static final String RECORD_ID = "recordId";
    public static final String USER_ID = "userId";
    public static final String LEAD_ID = "leadId";
    public static final String CUSTOMER_ID = "customerId";
    public static final String LINKER_ID = "linkerId";
    public static final String STATUS = "status";

    /**
     * The values are the column names calleeNbr and callerNbr.
     */
    public static final String CALLEE_BBR = "calleeNbr";
    public static final String CALLER_BBR = "callerNbr";

    public static final String CUSTOMER_NAME = "customerName";
    public static final String CONTACT_NAME = "contactName";

    public static final String CREATED_DATE = "createdDate";
    public static final String LAST_CALL_TIME = "lastCallTime";
    @DatabaseField
    private String calleeNbr;//被叫号码

    @DatabaseField
    private String callerNbr;//主叫号码

    @DatabaseField
    private long createdDate;//创建时间

    @DatabaseField
    private long customerId;//关联的客户Id

    @DatabaseField
    private long recordId;//记录Id

    @DatabaseField
    private long lastCallTime;

    @DatabaseField
    private long linkerId;

    @DatabaseField
    private long userId;

    @DatabaseField
    private long leadId;

    /**
     * Not annotated, so never stored; callers set them and the name getters read them.
     */
    private LeadInfo leadInfo;

    private CustomerInfo customerInfo;

    private LinkerInfo linkerInfo;

    @DatabaseField
    private String customerName;

    @DatabaseField
    private String contactName;

    @DatabaseField
    private String leadName;

    @DatabaseField
    private String status;

    /**
     * Boxed so that null can mean not yet decided; isCallOut fills it on its first call and never
     * clears it.
     */
    private Boolean isCallOut;

    /**
     * Not stored; it starts at -1, which is none of LEAD, CONTACT or CUSTOMER.
     */
    private int comeFrom = -1;

    private String calleeName;
    public CallRecord() {
        super();
        // Stamps each new record with the current user. ORMLite also builds loaded rows through
        // this constructor and then overwrites userId with the stored value.
        userId = DataUtils.getUserId();
    }

    public String getCalleeNbr() {
        return calleeNbr;
    }

    public void setCalleeNbr(String calleeNbr) {
        this.calleeNbr = calleeNbr;
    }

    public String getCallerNbr() {
        return callerNbr;
    }

    public void setCallerNbr(String callerNbr) {
        this.callerNbr = callerNbr;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public long getLastCallTime() {
        return lastCallTime;
    }

    public void setLastCallTime(long lastCallTime) {
        this.lastCallTime = lastCallTime;
    }

    public long getLinkerId() {
        return linkerId;
    }

    public void setLinkerId(long linkerId) {
        this.linkerId = linkerId;
    }

    public long getUserId() {
        // Refills userId whenever it is 0 or negative. If the constructor stored 0, the next call
        // asks DataUtils again and keeps whatever it returns.
        if (userId <= 0) {
            userId = DataUtils.getUserId();
        }
        return userId;
    }

    public long getLeadId() {
        return leadId;
    }

    public void setLeadId(long leadId) {
        this.leadId = leadId;
    }

    public LeadInfo getLeadInfo() {
        return leadInfo;
    }

    public void setLeadInfo(LeadInfo leadInfo) {
        this.leadInfo = leadInfo;
    }

    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    public void setCustomerInfo(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }

    public LinkerInfo getLinkerInfo() {
        return linkerInfo;
    }

    public void setLinkerInfo(LinkerInfo linkerInfo) {
        this.linkerInfo = linkerInfo;
    }

    /**
     * 只获取客户
     */
    public String getOnlyCustomerName() {
        // Returns an empty string when no customer info is attached. Unlike getCustomerName, it
        // does no number matching and caches nothing.
        return getCustomerInfo() != null ? getCustomerInfo().getName() : "";
    }

    public String getCustomerName() {
        // Fills only a missing name, and only when customer info is attached. It takes the other
        // party's number (the callee for an outgoing call, the caller for an incoming one) and
        // needs an exact match with the customer's tel. Example: an outgoing call with calleeNbr
        // "5550100" and tel "5550100" yields the customer's name, which is stored in customerName
        // so later calls skip the check. A missing tel is compared as an empty string, which a
        // non-empty number never equals.
        if (!StringUtils.hasLength(customerName) && customerInfo != null) {
            String callNumber = isCallOut() ? getCalleeNbr() : getCallerNbr();
            if (StringUtils.hasLength(callNumber)) {
                if (callNumber.contentEquals(StringUtils.hasLength(getCustomerInfo().getTel()) ? getCustomerInfo().getTel() : "")) {
                    customerName = customerInfo.getName();
                }
            }
        }
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getContactName() {
        // Follows the same pattern as getCustomerName, but a match with either the contact's
        // mobile or tel fills contactName. Numbers are compared without trimming.
        if (!StringUtils.hasLength(contactName) && linkerInfo != null) {
            String callNumber = isCallOut() ? getCalleeNbr() : getCallerNbr();
            if (StringUtils.hasLength(callNumber)) {
                if (callNumber.contentEquals(
                        StringUtils.hasLength((getLinkerInfo().getMobile())) ? (getLinkerInfo().getMobile()) : "")
                        || callNumber.contentEquals(
                                StringUtils.hasLength((getLinkerInfo().getTel())) ? (getLinkerInfo().getTel()) : "")) {
                    contactName = linkerInfo.getName();
                }
            }
        }
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getLeadName() {
        // Works like the other name getters but checks comp tel, mobile and tel, and trims both
        // sides first, so " 5550100" matches "5550100 ".
        if (!StringUtils.hasLength(leadName) && leadInfo != null) {
            String callNumber = isCallOut() ? getCalleeNbr() : getCallerNbr();
            if (StringUtils.hasLength(callNumber)) {
                callNumber = callNumber.trim();
            }
            // Checked again because trimming can leave an empty string, for example from a number
            // made only of spaces, and that then matches nothing.
            if (StringUtils.hasLength(callNumber)) {
                if (callNumber
                        .contentEquals(StringUtils.hasLength(getLeadInfo().getCompTel()) ? getLeadInfo().getCompTel().trim() : "")
                        || callNumber.contentEquals(
                                StringUtils.hasLength((getLeadInfo().getMobile())) ? (getLeadInfo().getMobile().trim()) : "")
                        || callNumber.contentEquals(
                                StringUtils.hasLength((getLeadInfo().getTel())) ? (getLeadInfo().getTel().trim()) : "")) {
                    leadName = leadInfo.getName();
                }
            }
        }
        return leadName;
    }

    public void setLeadName(String leadName) {
        this.leadName = leadName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCallOut() {
        // Decides the direction only while the cached value is null. When the user's mobile equals
        // calleeNbr, the user was the one called, so the result is false; any other value,
        // including a null calleeNbr, gives true. Example: mobile "5550100" with calleeNbr
        // "5550100" is incoming. The result is stored, so later changes to calleeNbr or to the
        // user's mobile do not change it, and the name getters call this method when they look up
        // a name.
        if (isCallOut == null) {
            PrefercesService p = MainApplication.getInstance().getPreferces();
            UserDetail u = p.getUserDetail();
            if (u != null) {
                String lineNumber = u.getMobile();
                if (StringUtils.hasLength(lineNumber)) {
                    if (lineNumber.equals(calleeNbr)) {
                        return isCallOut = false;
                    } else {
                        return isCallOut = true;
                    }
                }
            }
        }
        // 无法判断时默认为呼出
        if (isCallOut == null) {
            isCallOut = true;
        }
        return isCallOut;
    }

    public int getComeFrom() {
        return comeFrom;
    }

    public void setComeFrom(int comeFrom) {
        this.comeFrom = comeFrom;
    }

    public String getCalleeName() {
        return calleeName;
    }

    public void setCalleeName(String calleeName) {
        this.calleeName = calleeName;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field of this class directly, including the unstored info objects and the
        // values cached by the name getters and isCallOut. Resolving a name on one copy can
        // therefore make it unequal to another copy of the same row.
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // CallRecord.
        if (o == null || getClass() != o.getClass()) return false;

        CallRecord that = (CallRecord) o;

        if (createdDate != that.createdDate) return false;
        if (customerId != that.customerId) return false;
        if (recordId != that.recordId) return false;
        if (lastCallTime != that.lastCallTime) return false;
        if (linkerId != that.linkerId) return false;
        if (userId != that.userId) return false;
        if (leadId != that.leadId) return false;
        if (comeFrom != that.comeFrom) return false;
        if (calleeNbr != null ? !calleeNbr.equals(that.calleeNbr) : that.calleeNbr != null) return false;
        if (callerNbr != null ? !callerNbr.equals(that.callerNbr) : that.callerNbr != null) return false;
        if (leadInfo != null ? !leadInfo.equals(that.leadInfo) : that.leadInfo != null) return false;
        if (customerInfo != null ? !customerInfo.equals(that.customerInfo) : that.customerInfo != null) return false;
        if (linkerInfo != null ? !linkerInfo.equals(that.linkerInfo) : that.linkerInfo != null) return false;
        if (customerName != null ? !customerName.equals(that.customerName) : that.customerName != null) return false;
        if (contactName != null ? !contactName.equals(that.contactName) : that.contactName != null) return false;
        if (leadName != null ? !leadName.equals(that.leadName) : that.leadName != null) return false;
        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        if (isCallOut != null ? !isCallOut.equals(that.isCallOut) : that.isCallOut != null) return false;
        return calleeName != null ? calleeName.equals(that.calleeName) : that.calleeName == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the multiplier 31. Each long is folded
        // into an int as x ^ (x >>> 32); for a createdDate of 4294967301, the high word 1 and the
        // low word 5 give 4.
        int result = calleeNbr != null ? calleeNbr.hashCode() : 0;
        result = 31 * result + (callerNbr != null ? callerNbr.hashCode() : 0);
        result = 31 * result + (int) (createdDate ^ (createdDate >>> 32));
        result = 31 * result + (int) (customerId ^ (customerId >>> 32));
        result = 31 * result + (int) (recordId ^ (recordId >>> 32));
        result = 31 * result + (int) (lastCallTime ^ (lastCallTime >>> 32));
        result = 31 * result + (int) (linkerId ^ (linkerId >>> 32));
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + (int) (leadId ^ (leadId >>> 32));
        result = 31 * result + (leadInfo != null ? leadInfo.hashCode() : 0);
        result = 31 * result + (customerInfo != null ? customerInfo.hashCode() : 0);
        result = 31 * result + (linkerInfo != null ? linkerInfo.hashCode() : 0);
        result = 31 * result + (customerName != null ? customerName.hashCode() : 0);
        result = 31 * result + (contactName != null ? contactName.hashCode() : 0);
        result = 31 * result + (leadName != null ? leadName.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (isCallOut != null ? isCallOut.hashCode() : 0);
        result = 31 * result + comeFrom;
        result = 31 * result + (calleeName != null ? calleeName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so the names and isCallOut show their current values, which
        // are null if the getters have not filled them yet.
        return "CallRecord{" +
                "calleeNbr='" + calleeNbr + '\'' +
                ", callerNbr='" + callerNbr + '\'' +
                ", createdDate=" + createdDate +
                ", customerId=" + customerId +
                ", recordId=" + recordId +
                ", lastCallTime=" + lastCallTime +
                ", linkerId=" + linkerId +
                ", userId=" + userId +
                ", leadId=" + leadId +
                ", leadInfo=" + leadInfo +
                ", customerInfo=" + customerInfo +
                ", linkerInfo=" + linkerInfo +
                ", customerName='" + customerName + '\'' +
                ", contactName='" + contactName + '\'' +
                ", leadName='" + leadName + '\'' +
                ", status='" + status + '\'' +
                ", isCallOut=" + isCallOut +
                ", comeFrom=" + comeFrom +
                ", calleeName='" + calleeName + '\'' +
                '}';
    }
}
