/*
 * Maps one stored system notification row for ORMLite and turns its JSON payload into a one-line
 * title. The type is kept as a constant name string in messageType: setType and setModule write
 * it, and getType reads it back, falling back to none. getTitle takes a type name and the raw
 * content and parses the content with Gson into the payload class for that type. It then reads a
 * title from the result, handing the alter variants to setAlterContent and the work report and
 * scheduled cases to CustomNotificationManager.
 */
package com.netease.notification;

import android.content.Context;
import android.text.SpannableString;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.netease.helper.CustomNotificationDaoImpl;
import com.netease.helper.CustomNotificationManager;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.db.DatabaseFieldChange;
import com.elvania.saas.crm.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "im_system_alert", daoClass = CustomNotificationDaoImpl.class)
public class CustomNotification extends DbEntity implements Cloneable {

    public final static String USER_ID = "userId";

    /**
     * The messageType column, renamed from "module".
     */
    public final static String TYPE = "messageType";

    public final static String CONTENT = "content";

    public final static String CREATED_TIME = "createdTime";

    /**
     * Per-instance logger, used only by getType to record type names that are not constants.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public CustomNotification() {}

    /*
     * 消息对应的ID
     */
    @DatabaseField
    private Long userId;

    /*
     * 消息内容
     */
    @DatabaseField
    private String content;

    /*
     * 消息时间
     */
    @DatabaseField
    private Long createdTime;

    /**
     * Stays false until setRead is called or the row is loaded.
     */
    @DatabaseField
    private boolean read;

    @DatabaseField
    private Long senderId;

    @DatabaseField
    private String dataId;

    /**
     * 返回数据对应的Id
     * 
     * @return
     */
    public String getDataId() {
        return dataId;
    }

    /**
     * 设置数据对应的Id
     * 
     * @param dataId
     */
    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    /**
     * Constants are stored and looked up by name, never by value, so shared numbers cause no clash
     * in storage: all alter variants carry 70001, and 70018 to 70020 each appear twice.
     */
    public enum Type {
        none(0),
        email(70000),
        alter(70001),
        alter_reply(70001),
        alter_dynamic(70001),
        alter_like(70001),
        alter_comment(70001),
        scheduled(70002),
        examine(70003),
        workreport(70004),
        customer_pool(70005),
        contacter(70006),
        leads(70007),
        opportunity(70008),
        contract(70009),
        feedback(70010),
        calendar(70011),
        near_customer(70012),
        version_announcement(70013),
        user_add(70014),
        user_enabled(70018),
        user_disabled(70019),
        user_update(70020),
        dept_update(70015),
        dept_add(70016),
        dept_remove(70017),
        contractBeforeEnddateNotify(70018),
        contractEnddateMoneyNotify(70019),
        contractRemitNotify(70020),
        contractBeforePlanDateNotify(70021),
        mmkt(70022);
        public int value;

        Type(int value) {
            this.value = value;
        }
    }

    /**
     * Stores the constant's name, so setType(Type.alter_like) writes "alter_like", which getType
     * and getTitle map back with valueOf.
     */
    public void setType(Type type) {
        this.messageType = type.name();
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /*
     * 消息类型
     */
    @DatabaseField
    @DatabaseFieldChange(oldColumnName = "module")
    private String messageType;

    /**
     * A null name gives none without logging; an unknown name such as "module" makes valueOf
     * throw, and that exception is logged before none is returned.
     */
    public Type getType() {
        try {
            if (messageType != null) {
                return Type.valueOf(messageType);
            }
        } catch (IllegalArgumentException ex) {
            logger.error(Utils.getStackTrace(ex));
        }
        return Type.none;
    }

    /**
     * Writes the raw string with no check, so a value that is not a Type constant name reads back
     * as none through getType.
     */
    public void setModule(String type) {
        this.messageType = type;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns a display title, or null. A null or unknown type makes valueOf throw before any case
     * runs. Any exception inside a case, such as a getter called on a null parse result, is caught
     * and printed, and result stays null. feedback, user_add and every type without its own case
     * also return null.
     */
    @SuppressWarnings("unchecked")
    public static String getTitle(Context context, String type, String content) {
        String result = null;
        try {
            Gson gson = new Gson();
            switch (Type.valueOf(type)) {
                case version_announcement:
                    Announcement announcement = gson.fromJson(content, Announcement.class);
                    result = announcement.getAnnouncement();
                    break;
                case alter:
                case alter_like:
                case alter_reply:
                case alter_comment:
                case alter_dynamic:
                    result = setAlterContent(context, type, content);
                    break;
                case email:
                    // Email content may be a JSON array or a single object. The array form is
                    // tried first and its last element is used, so a list with subjects A then B
                    // yields B. If that parse fails, the single-object form is tried; if both
                    // fail, email stays null and getSubject ends in the outer catch.
                    Email email = null;
                    try {
                        List<Email> emails = gson
                                .fromJson(content, new TypeToken<List<Email>>() {}.getType());
                        email = emails.get(emails.size() - 1);
                    } catch (Exception e) {
                        try {
                            email = gson.fromJson(content, Email.class);
                        } catch (Exception ex) {
                        }
                    }
                    result = email.getSubject();
                    break;
                case examine:
                    Examine examine = gson.fromJson(content, Examine.class);
                    result = setExamineContent(examine);
                    break;
                case calendar:
                    // Only whether the parse gives a schedule matters: any non-null schedule gives
                    // the same fixed reminder text, and null content leaves the title null.
                    Schedlue schedlue = gson.fromJson(content, Schedlue.class);
                    if (schedlue != null) {
                        result = "请及时处理待办事项";
                    }
                    break;
                case scheduled:
                    Scheduled scheduled = gson.fromJson(content, Scheduled.class);
                    result = setScheduledContent(scheduled);
                    break;
                case workreport:
                    WorkReport workReport = gson.fromJson(content, WorkReport.class);
                    result = setWorkReportContent(workReport);
                    break;
                case customer_pool:
                    CustomerPool customerPool = gson.fromJson(content, CustomerPool.class);
                    result = customerPool.getMsgInfo();
                    break;
                case contacter:
                    Contacter contacter = gson.fromJson(content, Contacter.class);
                    result = contacter.getMsgInfo();
                    break;
                case leads:
                    Leads leads = gson.fromJson(content, Leads.class);
                    result = leads.getMsgInfo();
                    break;
                case opportunity:
                    Opportunity opportunity = gson.fromJson(content, Opportunity.class);
                    result = opportunity.getMsgInfo();
                    break;
                // The contract type and the four contract reminder types share one payload shape
                // and all show its msgInfo.
                case contractBeforeEnddateNotify:
                case contractEnddateMoneyNotify:
                case contractRemitNotify:
                case contractBeforePlanDateNotify:
                case contract:
                    Contract contract = gson.fromJson(content, Contract.class);
                    result = contract.getMsgInfo();
                    break;
                case feedback:
                    break;
                case user_add:
                    break;
                case near_customer:
                    Customer nearCustomer = gson.fromJson(content, Customer.class);
                    // The customer's count sits between a fixed prefix and suffix; a count of 3
                    // puts 3 in the middle of the sentence.
                    result = "您附近还有" + nearCustomer.getNum() + "家客户可去拜访";
                    break;
                case mmkt:
                    MicroMarketing micromarketing = gson.fromJson(content, MicroMarketing.class);
                    result = micromarketing.getMsgphone();
                    break;
                default:

                    break;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Work report and scheduled titles both come from the CustomNotificationManager singleton.
     */
    static String setWorkReportContent(WorkReport workReport) {
        return CustomNotificationManager.getInstance().getWorkReportTitle(workReport);
    }

    static String setScheduledContent(Scheduled scheduled) {
        return CustomNotificationManager.getInstance().getScheduledTitle(scheduled);
    }

    static String setExamineContent(Examine examine) {
        return examine.getMsg();
    }

    /**
     * Picks a string resource template for the alter variant. If the content parses, the method
     * fills the template's format slot with the sender name. Null content, or content that parses
     * to null, returns the bare template. A Type constant outside the five alter variants yields
     * an empty string.
     */
    static String setAlterContent(Context context, String type, String content) {
        Gson gson = new Gson();
        Alter alter = gson.fromJson(content, Alter.class);
        String result = "";
        switch (Type.valueOf(type)) {
            case alter:
                result = context.getString(R.string.im_system_alert_dynamic_at_me);
                break;
            case alter_dynamic:
                result = context.getString(R.string.im_system_alert_dynamic_new);
                break;
            case alter_like:
                result = context.getString(R.string.im_system_alert_dynamic_like);
                break;
            case alter_reply:
                result = context.getString(R.string.im_system_alert_dynamic_reply_me);
                break;
            case alter_comment:
                result = context.getString(R.string.im_system_alert_dynamic_comment_me);
                break;
            default:
                break;

        }
        if (alter != null) {
            float emotionSize = context.getResources().getDimension(R.dimen.emotion_size_small);
            EmojiUtils.getExpressionString(alter.getTitle(),
                    Float.valueOf(emotionSize).intValue());
            String senderName = alter.getFromName();
            // String.format puts the sender name into the template's format slot; a template that
            // begins with %s gives text that begins with the name.
            SpannableString spannableString = new SpannableString(String.format(result, senderName)
                    + "");
            // Colors the first senderName.length() characters, which covers the name only when the
            // template starts with its format slot.
            SpanUtil.setTextColor(spannableString, 0, senderName.length(), context.getResources()
                    .getColor(R.color.dark_blue));
            result = spannableString.toString();
        }
        return result;
    }

    /**
     * Copies through super.clone; a CloneNotSupportedException is printed and null is returned
     * instead.
     */
    @Override
    public Object clone() {
        CustomNotification copy = null;
        try {
            copy = (CustomNotification) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

}
