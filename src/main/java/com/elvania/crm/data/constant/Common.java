/*
 * Holds the CRM client's shared constants: the database name, HTTP pool sizes and timeouts, MIME
 * types, image limits, directory names and broadcast action strings, plus enums that map server
 * codes to labels, icons and ports. Several static fields call getAppName() during class
 * initialization, and the RequestProtocolType constants read the stored tenant when that enum
 * first loads. MainApplication must therefore already have an instance before either class is
 * first touched. Most lookup helpers scan values() in declaration order and return the first
 * match. What they return for unknown input differs by enum, so check each one before relying on a
 * null check.
 */
package com.elvania.crm.data.constant;

import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.net.URL;

import org.slf4j.LoggerFactory;

public final class Common {

    /**
     * Computed once when Common is loaded, from the English app-name string resource; a later
     * change to that resource at runtime is not picked up.
     */
    public final static String     DATABASE_NAME                           = getAppName() + ".db";
    public final static String     DATA_LIB                                = "lib";

    /**
     * Time values are in milliseconds, so ONE_MINUTE is 60000.
     */
    public final static long       ONE_SECOND                              = 1000L;
    public final static long       ONE_MINUTE                              = 60 * ONE_SECOND;

    public final static int        HTTP_REQUEST_CONN_MANAGER_MAXTOTALCONNECTIONS = 800;
    public final static int        HTTP_REQUEST_CONN_MANAGER_CONNPERROUTE  = 400;
    /**
     * The long products are cast to int because connection settings take int milliseconds: 60000
     * to connect, 30000 to obtain a pooled connection and 120000 for socket reads.
     */
    public final static int        HTTP_REQUEST_CONNECTION_TIMEOUT         = (int) (60 * ONE_SECOND);
    public final static int        HTTP_REQUEST_CONN_MANAGER_TIMEROUT      = (int) (30 * ONE_SECOND);
    public final static int        HTTP_REQUEST_SOCKET_TIMEOUT             = (int) (120 * ONE_SECOND);

    public final static String     HTTP_REQUEST_GET                        = "GET";

    public final static String     MIME_TYPE                               = "text/html";
    public final static String     MIME_TYPE_APPLICATION                   = "application/octet-stream";
    public final static String     MIME_TYPE_APPLICATION_T                 = "multipart/form-data";

    public final static String     CHARSET_UTF8                            = "UTF-8";

    public static final String     LOCAL_ASSETS                            = "android_asset";
    public static final String     LOCAL_URI_FILE                          = "file://";
    public static final String     LOCAL_URI_DRAWABLE                      = "drawable://";

    public static final int        DATE_PICKER_MIN_YEAR                    = 1900;
    public static final int        DATE_PICKER_MAX_YEAR                    = 2050;

    /**
     * Size limits given as powers of 1024: 4194304 for IMAGE_MAX_SIZE and 10485760 for
     * IMAGE_UPLOAD_MAX_SIZE.
     */
    public static final int        IMAGE_MAX_SIZE                          = 4 * 1024 * 1024;
    public static final int        IMAGE_UPLOAD_MAX_SIZE                   = 10 * 1024 * 1024;
    /**
     * 1024 * 350 equals 358400, which is not the same as the STANDARD value in
     * ImageCompressibility.
     */
    public static final int IMAGE_COMPRESSIBILITY_SIZE = 1024 * 350;
    public static final int        IMAGE_CACHE_MAX                         = Integer.MAX_VALUE;
    public static final String     IMAGE_CAMERA_DIR                        = "/dcim/";
    public static final String     IMAGE_JPEG_PREFIX                       = "IMG_";
    public static final String     IMAGE_JPEG_EXTENSION                    = ".jpg";
    public static final String     IMAGE_MIME                              = "image/jpeg";
    public static final int        IMAGE_DEFAULT_DEGREE                    = 90;
    public static final String     IMAGE_STAMP_FORMAT                      = "yyyyMMdd_HHmmss";

    public final static String     CACHE_IMAGE_DIR                         = "images";
    public final static int        THREAD_POOL_SIZE_DEFAULT                = 10;
    /**
     * Relative directory paths built from the app name at class load, for example "<app
     * name>/files" and "<app name>/images".
     */
    public final static String     APP_FILE_DIR                            = Common.getAppName() + "/files";
    public final static String     APP_IMAGE_DIR                           = Common.getAppName() + "/images";
    /**
     * Declared long although it is a row count, so callers that pass it as an int need a cast.
     */
    public static final long       LIST_LOCAL_PAGE_SIZE                    = 20;

    /**
     * Intent action strings; a sender and its receivers must use the same constant for a broadcast
     * to be matched.
     */
    public static final String     ACTION_REFRESH_OFFLINE_DATA             = "com.elvania.crm.IM_ACTION_REFRESH_OFFLINE_DATA";
    public static final String     ACTION_REFRESH_DATA                     = "com.elvania.crm.IM_ACTION_REFRESH_DATA";
    public static final String     ACTION_SWITCH_BOX                       = "com.elvania.crm.ACTION_SWITCH_BOX";
    public static final String     ACTION_CHECK_NEW_VERSION                = "com.elvania.crm.CHECK_VERSION_NEW";
    public static final String     ACTION_USER_INFO                        = "com.elvania.crm.ACTION_USER_INFO";

    public static final String     ACTION_REFRESH_ATTACHMENT_NUMBER        = "com.elvania.crm.ACTION_REFRESH_ATTACHMENT_NUMBER";
    public static final String     ACTION_SEARCH_ENP                       = "com.elvania.crm.ACTION_SEARCH_ENP";
    public static final String     ACTION_ADD_CONTACT                      = "com.elvania.crm.ACTION_ADD_CONTACT";
    public static final String     ACTION_DYNAMIC_ADD                      = "ccom.elvania.crm.DYNAMIC_ADD";
    public static final String     ACTION_DYNAMIC_DATA_REFRESH             = "ccom.elvania.crm.DYNAMIC_DATA_REFRESH";
    public static final String     ACTION_COMMENT_DATA_REFRESH             = "ccom.elvania.crm.COMMENT_DATA_REFRESH";
    public static final String     ACTION_UPLOAD_CONTACTS_ICON             = "com.elvania.crm.UPLOAD_CONTACTS_ICON";
    public static final String     ACTION_BASE_DATA_UPDATE                 = "com.elvania.crm.BASE_DATA_UPDATE";

    /**
     * Needs MainApplication.getInstance() to be non-null, because the static fields above call
     * this during Common's class initialization.
     */
    public static String getAppName() {
        return MainApplication.getInstance().getString(R.string.app_name_en);
    }

    /**
     * Pairs a display label with the numeric item type used by the server; these numbers differ
     * from Module's (Contract is 16 here but 15 in Module), so the two must not be swapped.
     */
    public enum ItemTypeEnum {
        Dynamic("动态", -1), Customer("客户", 0), Contact("联系人", 1), Scheduled("任务", 2), Document("文档", 3), Topic("话题", 4),
        Project("项目", 5), Im("消息", 6), Edm("邮件营销", 7), Company_doc("公司资料", 8), Self_doc("个人资料", 9),
        Share_doc("共享资料", 10), Email("邮件", 12), Screen("截屏", 13), Opportunity("销售机会", 14), Competitor("竞争对手",
                15), Contract("销售合同", 16), Product("销售产品", 17), Dashboard("仪表盘", 18), CrmUser("用户", 19), campaigns(
                "邮件营销", 20), Templates("模板库", 21), Photos("图片库", 22), contactlist("联系人组", 23), Leads("线索", 28), Workreport(
                "工作报告", 29), market_act("市场活动", 32),calendar("日程", 33);

        private String text;
        private int    value;

        public String getText() {
            return text;
        }

        public int getValue() {
            return value;
        }

        private ItemTypeEnum(String text, int value) {
            this.text = text;
            this.value = value;
        }

        /**
         * Uses a hand-written switch rather than scanning values(), so only nine codes are
         * recognized; for example, getItemType(3) returns Dynamic, not Document.
         */
        public static ItemTypeEnum getItemType(int value) {
            switch (value) {
                case 0:
                    return Customer;
                case 1:
                    return Contact;
                case 2:
                    return Scheduled;
                case 14:
                    return Opportunity;
                case 16:
                    return Contract;
                case 28:
                    return Leads;
                case 29:
                    return Workreport;
                case 32:
                    return market_act;
                case 33:
                    return calendar;
                // Any code not listed above, including -1 and unknown numbers, yields Dynamic.
                default:
                    return Dynamic;
            }
        }

    }

    /**
     * The string values are the field-type keys of custom form items; no reverse lookup is
     * provided here, so callers compare against getValue().
     */
    public enum CustomItemType {
        COMBOBOX("combobox"), AUTOCOMPLETE("autocomplete"), DATE("date"), TIME("time"), DT("dt"), FDATE("fdate"), FTIME(
                "ftime"), FDT("fdt"), NUMBER("number"), TEXT("text"), TEXTAREA("textarea"), UPLOAD("upload"), PHONE(
                "phone"), LINKAGE("linkage"), CHECKBOX("checkbox");

        private String value;

        private CustomItemType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Both constants are created when this enum first loads, so a tenant saved afterwards does not
     * change their ports for the rest of the process.
     */
    public enum RequestProtocolType {
        HTTP("http", 80), HTTPS("https", 443);

        private String protocol;

        private int    port;

        // Uses the port of the tenant's access URL, falling back to the protocol's default port
        private RequestProtocolType(String protocol, int defaultPort) {
            this.protocol = protocol;

            // Runs once per constant, so HTTP and HTTPS both take the port written in the same
            // tenant URL, whichever scheme that URL uses.
            Tenant tenant = MainApplication.getInstance().getPreferces().getTenant();
            if (tenant != null) {
                try {
                    URL url = new URL(MainApplication.getInstance().getPreferces().getTenant().getAccessUrl());
                    port = url.getPort();
                    if (port < 0) {
                        port = defaultPort;
                    }
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error(Utils.getStackTrace(e));
                }
            } else {
                port = defaultPort;
            }
        }

        /**
         * The port chosen in the constructor, fixed for the life of the process.
         */
        public int getPort() {
            return port;
        }

        public String getProtocol() {
            return protocol;
        }
    }

    /**
     * The integer values are the codes sent for each payment channel.
     */
    public static enum PaymentType {
        Alipay(0), Wechat(1);

        private int value;

        private PaymentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Numeric codes identifying the kinds of tenant quota information.
     */
    public static enum TenantInfoType {
        ServiceTime(0), UserCount(1), EdmSend(2), Storage(3), CallTime(4);

        private int value;

        private TenantInfoType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each module has a server name string and a numeric code; the three lookups below convert
     * between them with different fallbacks.
     */
    public static enum Module {
        CONTACT("Contact", 1), CUSTOMER("Customer", 0), SCHEDULED("Scheduled", 2), DOCUMENT("Document", 3), TOPIC(
                "Topic", 4), PROJECT("Project", 5), IM("Im", 6), EDM("Edm", 7), ADDRESSBOOK("AddressBook", 8), DYNAMIC(
                "Dynamic", 9), APPROVAL("Approval", 10), CUSTEMP("Cust_Emp", 11), CUSTOMER_HIGHSEA("Customer_Highsea",
                12), WORK_REPORT("WorkReport", 13), TRAIL("Leads", 14), CONTRACT("Contract", 15), opportunity(
                        "Opportunity", 16), ANALYSIS("Analysis", 17), DYNAMIC_COUNT("DynamicCount", 18), MARKET_ACT(
                        "MarketActivity", 19),CALENDAR("Calendar", 20);

        private String name;
        private int    value;

        /**
         * The name match is exact and case-sensitive against the name field, not the Java constant
         * name; for example, "Leads" returns TRAIL, while null or an unmatched name returns null.
         */
        public static Module getInstance(String name) {
            if (name != null) {
                for (Module m : values()) {
                    if (name.equals(m.getName())) {
                        return m;
                    }
                }
                return null;
            }
            return null;
        }
        
        /**
         * Returns null for an unknown code, so callers must handle null before using the result.
         */
        public static String getNameByValue(int value) {
            for (Module m : values()) {
                if (value == m.getValue()) {
                    return m.getName();
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        private Module(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * This overloads the implicit valueOf(String); an unmatched code returns ADDRESSBOOK
         * instead of null, for example valueOf(99) gives ADDRESSBOOK.
         */
        public static Module valueOf(int value) {
            for (Module m : values()) {
                if (m.getValue() == value) {
                    return m;
                }
            }
            return ADDRESSBOOK;
        }
    }

    /**
     * Notification categories keyed by the integer the server sends.
     */
    public static enum NotifyType {
        other(0), email(1), im(2), task(3), alter_at(4), alter_reply(5), alter_dynamic(6), examine(7), alter_comment(7), alter_like(
                8);

        private int value;

        public int getValue() {
            return value;
        }

        private NotifyType(int value) {
            this.value = value;
        }

        /**
         * Returns the first constant in declaration order whose value matches; unknown codes fall
         * back to other.
         */
        public static NotifyType valueAt(int value) {
            for (NotifyType m : values()) {
                if (m.getValue() == value) {
                    return m;
                }
            }
            return other;
        }
    }

    /**
     * Module identifiers as strings, whose capitalization varies by module, so comparisons with
     * getValue() must match exactly.
     */
    public static enum ModuleName {
        DYNAMIC("dynamic"), MAIL("Email"), CUSTOMER("Customer"), CUSTOMER_NEAR("CustomerNear"), CUSTOMER_POOL(
                "CustomerPool"), PUBLIC("public"), CONTACT("Contact"), TRACE("trace"), TASK("task"), SIGNIN("Signin"), LEADS(
                "Leads"), WORK_REPORT("Workreport"), APPROVAL("Workflow"), DOCUMENT("Document"), ANALYSIS(
                "Analysis"), OPPORTUNITY("Opportunity"), CONTRACT("Contract"),CALENDAR("CalendarInfo"),
                MARKET_ACT("MarketActivity");

        private String value;

        public String getValue() {
            return value;
        }

        private ModuleName(String value) {
            this.value = value;
        }
    }

    /**
     * Maps the approval notification kinds to their Chinese display titles.
     */
    public static enum ApprovalNotificationType {
        submit("审批通知"), done("流程结束通知"), execute("经办通知"), confirm("待确认通知"), confirmed("确认通知");

        private String text;

        public String getText() {
            return text;
        }

        private ApprovalNotificationType(String text) {
            this.text = text;
        }

        /**
         * Matches the Java constant name exactly and case-sensitively, such as "submit"; a null or
         * unknown name returns null.
         */
        public static ApprovalNotificationType nameOf(String name) {
            for (ApprovalNotificationType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Same matching as nameOf, but returns the display text, or null when nothing matches.
         */
        public static String getTextByName(String name) {
            for (ApprovalNotificationType type : values()) {
                if (type.name().equals(name)) {
                    return type.getText();
                }
            }
            return null;
        }
    }

    /**
     * Approval actions, each with a label, a server code and the drawable drawn for that step's
     * line; the codes have gaps (2, 4 and 6 are unused).
     */
    public enum OperateType {
        VIEW("查看", 0, R.drawable.approval_line_half_green), TURN("转审", 1, R.drawable.approval_line_green), BACK("回退",
                3, R.drawable.approval_line_green), PASS("通过", 5, R.drawable.approval_line_green), VETO("否决", 7,
                R.drawable.approval_line_half_orange), PULISHDY("发布动态", 8, R.drawable.approval_line_half_green), SUBMIT(
                "提交", 9, R.drawable.approval_line_half_green), DONE("执行", 10, R.drawable.approval_line_green), CONFIRM(
                "确认", 11, R.drawable.approval_line_green);

        private String text;
        private int    value;
        private int    drawableRes;

        public int getValue() {
            return value;
        }

        public String getText() {
            return text;
        }

        public int getDrawableRes() {
            return drawableRes;
        }

        private OperateType(String text, int value) {
            this.text = text;
            this.value = value;
        }

        private OperateType(String text, int value, int drawableRes) {
            this.text = text;
            this.value = value;
            this.drawableRes = drawableRes;
        }

        /**
         * An unused code such as 2 returns null.
         */
        public static String getTextByValue(int value) {
            for (OperateType type : values()) {
                if (value == type.getValue()) {
                    return type.getText();
                }
            }
            return null;
        }

        /**
         * Unknown codes get the gray line drawable instead of failing, so every approval step
         * still gets an icon.
         */
        public static int getDrawableResByValue(int value) {
            for (OperateType type : values()) {
                if (value == type.getValue()) {
                    return type.getDrawableRes();
                }
            }
            return R.drawable.approval_line_gray;
        }
    }

    /**
     * ORIGINAL uses -1 to mean that no size target applies; STANDARD holds the numeric target.
     */
    public static enum ImageCompressibility {
        ORIGINAL(-1), STANDARD(393216);

        private int value;

        public int getValue() {
            return value;
        }

        private ImageCompressibility(int value) {
            this.value = value;
        }

        /**
         * Unlike most lookups here, this returns null for an unmatched value, so callers must
         * check the result.
         */
        public static ImageCompressibility valueOf(int value) {
            for (ImageCompressibility imageCompressibility : values()) {
                if (imageCompressibility.getValue() == value) {
                    return imageCompressibility;
                }
            }
            return null;
        }
    }

    /**
     * DEFAULT, with an empty label and code -1, is the fallback both lookups return for unknown
     * status codes.
     */
    public static enum ApprovalStatus {
        DEFAULT("",-1),APPROVAL_UN("未审批", 0), APPROVAL_ED("已审批", 1), APPLY_ED("已提交申请", 4), APPROVAL_ING("审批中", 8), APPROVAL_PASS(
                "已批准", 16), REJECT_ED("已否决", 17), HANDLE_ING("经办中", 30), HANDLE_ED("已执行", 42), CONFIRM_ING("确认中",
                40), CONFIRM_ED("已确认", 42);

        private String text;
        private int    value;

        public int getValue() {
            return value;
        }

        public String getText() {
            return text;
        }

        private ApprovalStatus(String text, int value) {
            this.text = text;
            this.value = value;
        }

        /**
         * Returns the first constant in declaration order whose code matches, or DEFAULT when none
         * matches.
         */
        public static ApprovalStatus valueOf(int value) {
            for (ApprovalStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return DEFAULT;
        }
        
        /**
         * Returns the empty DEFAULT label for unknown codes, so the result is never null.
         */
        public static String getTextByValue(int value){
            for (ApprovalStatus status : values()) {
                if (status.getValue() == value) {
                    return status.getText();
                }
            }
            return DEFAULT.getText();
        }
    }

    /**
     * Result codes from server responses; some, such as 201 for SESSION_INVALID, do not follow
     * standard HTTP meanings.
     */
    public static enum HttpStatusCode {
        SERVER_ERROR(505), LOGIN_FORBIDDEN(501), LOGIN_USER_NOT_FOUND(502), URL_NOT_FOUND(404), SESSION_INVALID(201), SESSION_ERROR(
                402), SUCCESS_OK(200), CLIENT_ERROR_FORBIDDEN(403), OTHER(0);

        private int value;

        public int getValue() {
            return value;
        }

        private HttpStatusCode(int value) {
            this.value = value;
        }

        /**
         * Unmatched codes map to OTHER, the same constant that code 0 matches.
         */
        public static HttpStatusCode valueOf(int value) {
            for (HttpStatusCode code : values()) {
                if (value == code.getValue()) {
                    return code;
                }
            }
            return OTHER;
        }

    }

}
