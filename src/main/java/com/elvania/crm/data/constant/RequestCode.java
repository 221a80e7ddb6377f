/*
 * Gathers int codes that tag requests by feature, in numeric blocks: 7001–7003 for the picker
 * screens, 30001–30006 for contacts, 40001–40015 for customers and 50001–50004 for the high-sea
 * pool. Each is a static final int compile-time constant, so its value is copied into every
 * referring class. Changing one requires recompiling those classes.
 */
package com.elvania.crm.data.constant;

public final class RequestCode {

	/**
	 * 可见范围
	 */
	public static final int SELECT_DEPT = 7001;

	/**
	 * 选择联系人
	 */
	public static final int SELECT_CONTACTS = 7002;

	/**
	 * 选择企业号
	 */
	public static final int REQUES_ENP = 7003;

	/**
	 * 通讯录单据转记录请求码
	 */
	public static final int CONTACT_TRANSFER = 30001;
	/**
	 * 新建关联销售线索
	 */
	public static final int CONTACT_ADD_SALES = 30002;
	/**
	 * 新建联系人
	 */
	public static final int CONTACT_CREATE = 30003;
	/**
	 * 删除联系人
	 */
	public static final int CONTACT_DELETE = 30004;
	/**
	 * 关联任务
	 */
	public static final int CONTACT_ADD_TASK = 30005;
	/**
	 * 关联机会
	 */
	public static final int CONTACT_ADD_OPPO = 30006;

	/**
	 * 提交审批
	 */
	public static final int CONTRACT_SUBMITTED_FOR_APPROVAL = 910;
	/**
	 * 删除
	 */
	public static final int CONTRACT_DELETE = 912;
	/**
	 * 转移合同
	 */
	public static final int CONTRACT_FOR_TRANSFER = 911;
	/**
	 * 作废
	 */
	public static final int CONTRACT_ABOLISH = 914;
	/**
	 * 编辑
	 */
	public static final int CONTRACT_EIDT = 913;
	/**
	 * 终止
	 */
	public static final int CONTRACT_TERMINATE = 915;
	/**
	 * 变更
	 */
	public static final int CONTRACT_MODIFY = 916;
	/**
	 * 到期结束
	 */
	public static final int CONTRACT_EXPIRE_CLOSE = 917;
	/**
	 * 编辑回款计划
	 */
	public static final int CONTRACT_EDIT_PAYMENT = 918;
	/**
	 * 创建合同
	 */
	public static final int CONTRACT_CREATE = 9040;

	/**
	 * 动态模块
	 */
	public static final int DYNAMIC_COMMENT = 10001;
	/**
	 * The dynamic codes rise by one from DYNAMIC_COMMENT at 10001 to DYNAMIC_ALERT at 10010, where
	 * this block currently ends.
	 */
	public static final int DYNAMIC_CREATE = 10002;
	public static final int DYNAMIC_PRIVILEGE_SETTING = 10003;
	public static final int DYNAMIC_FILE_DOWNLOAD = 10004;
	public static final int DYNAMIC_AT_SELECT = 10005;
	public static final int DYNAMIC_TOPIC = 10006;
	public static final int DYNAMIC_LOCATION = 10007;
	public static final int DYNAMIC_DETAIL = 10008;
	public static final int DYNAMIC_REPOST = 10009;
	public static final int DYNAMIC_ALERT = 10010;

	/**
	 * 客户模块
	 */
	public static final int CUSTOMER_TRANSFER = 40001;
	/**
	 * The customer codes rise by one in declaration order, from CUSTOMER_TRANSFER at 40001 through
	 * CUSTOMER_ADD_TASK at 40012.
	 */
	public static final int CUSTOMER_SHARE = 40002;
	public static final int CUSTOMER_HOMEPAGE = 40003;
	public static final int CUSTOMER_SEARCH = 40004;
	public static final int CUSTOMER_CREATE = 40005;
	public static final int CUSTOMER_DETAIL = 40006;
	public static final int CUSTOMER_ADD_CUSTOMER_SCAN = 40007;
	public static final int CUSTOMER_ADD_PATICIPANT = 40008;
	public static final int CUSTOMER_ADD_SALES = 40009;
	public static final int CUSTOMER_LOCATION = 40010;
	public static final int CUSTOMER_ADD_CONTACT = 40011;
	public static final int CUSTOMER_ADD_TASK = 40012;
	/**
	 * 打开客户
	 */
	public static final int CUSTOMER_OPEN = 40013;
	/**
	 * 添加机会
	 */
	public static final int CUSTOMER_ADD_OPPO = 40013;
	/**
	 * 标签
	 */
	public static final int CUSTOMER_TAG = 40014;
	/**
	 * 添加合同
	 */
	public static final int CUSTOMER_ADD_CONTRACT = 40015;

	/**
	 * 任务模块
	 */
	public static final int TASK_DETAIL = 60001;
	/**
	 * The task codes follow TASK_DETAIL at 60001 and end at 60003, which is the largest value in
	 * the class.
	 */
	public static final int TASK_COMMENT_CREATE = 60002;
	public static final int TASK_CHANGE_TAG = 60003;

	/**
	 * 销售机会
	 */
	public static final int OPPO_TRANSFER = 9014;
	/**
	 * These four opportunity codes, 9014 to 9017, continue the range that the OPPO_SELECT_PRODUCT
	 * block below begins at 9011 to 9013.
	 */
	public static final int OPPO_SELECT_COMPETITOR = 9015;
	public static final int OPPO_CREATE_PRODUCT = 9016;
	public static final int OPPO_EDIT_PRODUCT = 9017;

	/**
	 * 销售机会
	 */
	public static final int OPPO_SELECT_PRODUCT = 9011;
	/**
	 * Declaration order is not numeric here: 9011 and 9012 come first, then OPPO_CREATE at 9030,
	 * then 9013.
	 */
	public static final int OPPO_PRODUCT_DISCOUNT = 9012;
	public static final int OPPO_CREATE = 9030;
	public static final int OPPO_PRODUCT_DETAIL = 9013;

	/**
	 * 关系变更
	 */
	public static final int RELATION_CUSTOMER = 8001;
	/**
	 * The relation codes use 8001–8002, while the lead-transfer and opportunity relation codes
	 * that follow move to 9001–9005.
	 */
	public static final int RELATION_ADD_CUSTOMER = 8002;
	// 线索转移
	public static final int RELATION_TRAIL_TRANSFER = 9001;
	// 线索转移客户
	public static final int RELATION_TRAIL_TRANSFER_CUST = 9002;
	// 销售机会关系上传
	public static final int RELATION_OPPO_UPLOAD = 9003;
	// 添加关联产品
	public static final int RELATION_OPPO_ADD_PRODUCT = 9004;
	// 添加竞争关系
	public static final int RELATION_OPPO_ADD_COMPETITORS = 9005;

	/**
	 * 自定义控件
	 */
	public static final int FTYPE_TEXT = 9006;
	/**
	 * The custom-field control codes rise by one from FTYPE_TEXT at 9006 to
	 * FTYPE_NUMBER_SALESAMOUNT at 9010, in declaration order.
	 */
	public static final int FTYPE_COMBOBOX = 9007;
	public static final int FTYPE_NUMBER_EMP = 9008;
	public static final int FTYPE_NUMBER_DATE = 9009;
	public static final int FTYPE_NUMBER_SALESAMOUNT = 9010;
	/**
	 * 新日期控件
	 */
	public static final int FTYPE_NEW_DATE = 9011;
	/**
	 * 二级行业
	 */
	public static final int FTYPE_TWO_ROW = 9012;
	/**
	 * 公海请求码
	 */
	public static final int HIGHSEA_CUSTOMER_ALLOCATE = 50001;
	/**
	 * The pool codes after HIGHSEA_CUSTOMER_ALLOCATE are spelled with a double underscore, and
	 * references must use the names exactly as declared.
	 */
	public static final int HIGHSEA__CREATE = 50002;
	public static final int HIGHSEA__EDIT = 50003;
	public static final int HIGHSEA__LIST = 50004;
	/**
	 * 自选对话框
	 */
	public static final int FTYPE_CHECKBOX = 9016;
	/**
	 * 市场活动搜索返回请求码
	 */
	public static final int MARKET_ACT_SEARCH_BACK = 10001;
	public static final int MARKET_SIGN_SEARCH_BACK = 10002;
	/**
	 * At 34567, MARKET_SIGN_SETTING stands outside the consecutive blocks used elsewhere in the
	 * class.
	 */
	public static final int MARKET_SIGN_SETTING = 34567;
}
