/*
 * Holds String constants naming CRM modules (MODULE_*) and the operations or objects within them
 * (OBJECT_*). The class only declares values and has no behavior. Each is a static final String
 * set from a literal, so it is a compile-time constant that the compiler copies into every class
 * that refers to it. Changing a value therefore needs those classes recompiled as well.
 */
package com.elvania.crm.data.constant;

/**
 * 项目名或模块名
 */
public final class ModuleConstant {

	/**
	 * Module names are capitalized, while the object names below start in lowercase. String.equals
	 * is case-sensitive, so "Customer" here and "customer" in OBJECT_CUSTOMER_COUNT are different
	 * values.
	 */
	public static final String MODULE_CUSTOMER = "Customer";
	public static final String MODULE_CUSTOMER_POOL = "CustomerPool";
	public static final String MODULE_CONTACT = "Contact";
	public static final String MODULE_LEADS = "Leads";
	/**
	 * The value is "Personal", not "User", so code matching on the string must use this constant
	 * rather than the word its name suggests.
	 */
	public static final String MODULE_USER = "Personal";
	public static final String MODULE_SIGNIN = "Signin";
	public static final String MODULE_ANALYSIS = "Analysis";
	public static final String MODULE_OPPORTUNITY = "Opportunity";
    public static final String MODULE_COMPETITOR = "Competitor";
	public static final String MODULE_CUSTOMER_NEAR = "CustomerNear";
	public static final String MODULE_PRODUCT = "Product";
	public static final String MODULE_MARKET_ACT = "MarketActivity";
	public static final String MODULE_CONTRACT = "Contract";
	public static final String MODULE_DOCUMENT = "Document";
	public static final String MODULE_APPROVE = "Approve";
	public static final String MODULE_EMAIL = "Email";

	/**
	 * Every object name from here down differs from every other one, so any two of them can be
	 * told apart by value alone.
	 */
	public static final String OBJECT_QUERY_SIGN_UP = "entryList"; // 查询报名模块
	public static final String OBJECT_QUERY = "query";
	public static final String OBJECT_DETAIL = "detail";
	public static final String OBJECT_QUERY_LEADS = "queryLeads";
	public static final String OBJECT_QUERY_CUSTOMER = "queryCustomer";
	public static final String OBJECT_ADD_CUSTOMER = "addCustomer";
	/**
	 * Despite the TRAIL in its name, the value is "addLeads", which matches the spelling of
	 * OBJECT_QUERY_LEADS and OBJECT_DELETE_LEADS.
	 */
	public static final String OBJECT_ADD_TRAIL = "addLeads";
	public static final String OBJECT_DELETE_CUSTOMER = "deleteCustomer";
	public static final String OBJECT_DELETE_LEADS = "deleteLeads";
	public static final String OBJECT_ALLOCATE_LEADS = "allocateLeads";
	public static final String OBJECT_DETAIL_CUSTOMER = "detailCustomer";
	public static final String OBJECT_DETAIL_LEADS = "detailLeads";
	public static final String OBJECT_ADD = "add";
	public static final String OBJECT_UPDATE = "update";
	public static final String OBJECT_DELETE = "delete";
	public static final String OBJECT_PUBLIC = "public";
	public static final String OBJECT_PAYMENT = "payment";
	public static final String OBJECT_MANAGER = "manager";
	public static final String OBJECT_QUERY_CONTACT = "queryContact";
	/**
	 * These five counting objects are single lowercase words with no Count suffix; for example,
	 * OBJECT_CUSTOMER_COUNT is just "customer".
	 */
	public static final String OBJECT_WORKREPORT_COUNT = "workreport";
	public static final String OBJECT_ATTENDANCE_COUNT = "attendance";
	public static final String OBJECT_CUSTOMER_COUNT = "customer";
	public static final String OBJECT_ACHIEVEMENT_COUNT = "achievement";
	public static final String OBJECT_DYNAMIC_COUNT = "dynamic";
	public static final String OBJECT_TRANSFER_CUST = "transferCust";
	public static final String OBJECT_CONFIRM_CUST = "confirmCust";
	public static final String OBJECT_MOVE = "move";
	public static final String OBJECT_ASSIGNMENT = "assignment";
	public static final String OBJECT_TRANSFER = "transfer";
	public static final String OBJECT_RECEIVE = "receive";
    /**
     * "settingwf" and "setting" are separate values, and a prefix check such as
     * startsWith("setting") would match both.
     */
    public static final String OBJECT_SETTING_WORKFLOW = "settingwf";
	public static final String OBJECT_SETTING = "setting";
	/**
	 * 查询机会
	 */
	public static final String OBJECT_QUERY_OPPO = "queryOpportunity";
	/**
	 * 关联客户
	 */
	public static final String OBJECT_ASSOCIATED_CUSTOMER = "associatedCustomer";
	public static final String OBJECT_ASSOCIATED_LEADS = "associatedLeads";
	/**
	 * 扫描
	 */
	public static final String OBJECT_SCAN = "scan";
    /**
     * 附近
     */
    public static final String OBJECT_NEAR = "near";

	/**
	 * "updatepool" is all lowercase, unlike camel-case values such as "queryCustomer", so it must
	 * be spelled exactly this way to match.
	 */
	public static final String OBJECT_UPDATE_POOL = "updatepool";
}
