/*
 * Holds relative server paths for HTTP actions as string constants, with general paths on the
 * outer class and feature groups in nested classes. Each nested class extends ApiUrl, so outer
 * constants are also reachable through a group name, for example ApiUrl.Trail.ACTION_GET_QR_CODE.
 * The nested classes are inner rather than static, but their fields are compile-time constants and
 * are read without any instance. Some paths begin with a slash and some do not, and several names
 * share a path, so callers must use each one exactly as written.
 */
package com.elvania.crm.retrofit2;

public class ApiUrl {

    /**
     * Sign-in paths under activitySign. Only the list path carries a leading slash; the other four
     * do not.
     */
    public static final String ACTION_GET_QR_CODE = "activitySign/getQRCode";                           // 获取二维码
    public static final String ACTION_GET_SIGN = "activitySign/sign";                                   //扫描二维码签到
    public static final String ACTION_GET_SIGN_ENTRY = "activitySign/entry";                            //列表签到
    public static final String ACTION_GET_SIGN_LIST = "/activitySign/listView";                         //签到列表
    public static final String ACTION_GET_SIGN_PAYMENT = "activitySign/payment";                        //缴费
    /**
     * Territory lookup, the only outer-class path under /comm.
     */
    public static final String ACTION_COMM_GET_INTERNAL_TERRITORIES = "/comm/getInternalTerritories";   //行政区域

    /**
     * Marketing activity paths under /activity. Other activity paths sit on the outer class and in
     * Oppo rather than here.
     */
    public class MarketAct extends ApiUrl {

        public static final String ACTION_ACT_TRAIL_TRANSFORM_LIST = "/activity/analysis/listLeads";           // 活动轻轨转化情况
        public static final String ACTION_ACT_CREATE_LIST = "/activity/createViewParts";                        // 活动新建列表
    }

    /**
     * Paths under /leads for duplicate checks and close reasons. The close-reason update uses the
     * general /leads/update path.
     */
    public class Trail extends ApiUrl {

        public static final String ACTION_REPEAT_QUERY = "/leads/checkFieldRepeat";                             // 轻轨判重查询
        public static final String ACTION_CLOSE_REASON_LIST = "/leads/closeResonItem";                          // 轻轨关闭理由查询
        public static final String ACTION_UPDATE_CLOSE_REASON = "/leads/update";                                // 轻轨关闭理由更新
    }

    /**
     * Contract paths. The modify and submit entries hold the same /aprv/document paths as Approve,
     * so changing one group does not change the other.
     */
    public class Contract extends ApiUrl {

        public static final String ACTION_CONTRACT_APPROVAL_CHECK = "/contract/selectCheckApprove";                         // 合同-审批检查
        public static final String ACTION_CONTRACT_PAYMENT_FIND_PAYTYPE = "/contract/findPayType";                          // 合同-支付方式
        public static final String ACTION_CONTRACT_APPROVAL_DETAILVIEW = "/contract/createViewNew";                         // 合同-审批详情
        public static final String ACTION_CONTRACT_APPROVAL_DOCUMENT_MODIFY = "/aprv/document/modify";                     // 合同-审批更新
        public static final String ACTION_CONTRACT_APPROVAL_DOCUMENT_SUBMIT = "/aprv/document/submit";                     // 合同-审批提交
        public static final String ACTION_CONTRACT_WITHOUT_APPROVAL = "/contract/changeCheckstatus";                         // 合同-无需审批
        public static final String ACTION_CONTRACT_CANCEL_APPROVAL = "/contract/changeContractCancelAprv";                         // 合同-取消审批
        public static final String ACTION_CONTRACT_APPROVAL_DOCUMENT_FORM_ITEMS = "/aprv/document/findByRelBusiness";                         // 合同-字段显示配置
        public static final String ACTION_CONTRACT_GET_ALL_CHECK_STATUS = "/contract/getContractCheckStatus";
    }

    /**
     * Upload-check and upload-log paths under /qiniufile.
     */
    public class QiniuCloud extends ApiUrl {
        public static final String ACTION_QINIU_QINIUFILE_CHECK_FILE_UPLOAD = "/qiniufile/checkFileUpload";
        public static final String ACTION_QINIU_QINIUFILE_BATCH_ADD_UPLOAD_LOG1 = "/qiniufile/batchAddUploadLog1";
    }

    /**
     * Approval paths, mostly under /aprv, covering document lists and details, /aprv/ctrl actions,
     * dynamics, attention and template lookups.
     */
    public class Approve extends ApiUrl {
        /**
         * The four list paths myAprv, myCc, myAgent and myApply differ only in their last segment.
         */
        public static final String ACTION_APPROVAL_DOCUMENT_MYAPRV = "/aprv/document/myAprv";                              // 待审核
        public static final String ACTION_APPROVAL_DOCUMENT_MYCC = "/aprv/document/myCc";                                   // 抄送我
        public static final String ACTION_APPROVAL_DOCUMENT_MYAGENT = "/aprv/document/myAgent";                             // 我代办
        public static final String ACTION_APPROVAL_DOCUMENT_MYAPPLY = "/aprv/document/myApply";                             // 我申请
        public static final String ACTION_APPROVAL_DOCUMENT_DETAIL = "/aprv/document/detail";                               // 详情
        public static final String ACTION_APPROVAL_DOCUMENT_MODIFY = "/aprv/document/modify";                               // 编辑提交
        public static final String ACTION_APPROVAL_DOCUMENT_GET_UNREAD_COUNT = "/aprv/document/getNotReadCount";            // 未读消息数量
        public static final String ACTION_APPROVAL_DOCUMENT_SUBMIT = "/aprv/document/submit";                               // 提交
        /**
         * The three agent actions share the /aprv/ctrl prefix with the turn, pass, veto and back
         * actions further down.
         */
        public static final String ACTION_APPROVAL_DOCUMENT_CTRL_AGENTSTART = "/aprv/ctrl/agentStart";                      // start
        public static final String ACTION_APPROVAL_DOCUMENT_CTRL_AGENTCONFIRM = "/aprv/ctrl/agentConfirm";                  // confirm
        public static final String ACTION_APPROVAL_DOCUMENT_CTRL_AGENTDONE = "/aprv/ctrl/agentDone";                        // done
        public static final String ACTION_APPROVAL_DOCUMENT_CTRL_TURN = "/aprv/ctrl/turn";                               //   转交
        public static final String ACTION_APPROVAL_DOCUMENT_DYNAMIC = "/aprv/dynamic/documentDynamic";                      // 动态
        public static final String ACTION_APPROVAL_DOCUMENT_ITEM_FINDBYCRITERIA = "/aprv/documentItem/findByCriteria";
        public static final String ACTION_APPROVAL_DOCUMENT_DYNAMIC_PUBLISH = "/aprv/dynamic/publishDy";                    // 动态
        public static final String ACTION_APPROVAL_DOCUMENT_DYNAMIC_ADD_COMMENT = "/aprv/dynamic/addComment";               // 动态
        public static final String ACTION_APPROVAL_DOCUMENT_FIND_ATTACHMENT = "/aprv/document/findAttachment";              // 更多附件
        public static final String ACTION_APPROVAL_ATTENTION_ATTENTION = "/aprv/attention/attention";                       // 关注
        public static final String ACTION_APPROVAL_ATTENTION_UNATTENTION = "/aprv/attention/unAttention";                   // 取消关注
        /**
         * These two point outside /aprv, to the contact and customer list paths.
         */
        public static final String ACTION_APPROVAL_FORM_CONTACT_LISTVIEW = "/contact/listView";                             // 联系人
        public static final String ACTION_APPROVAL_FORM_CUSTOMER_LISTVIEW = "/customer/listView";                           // 客户
        /**
         * The template, template flow and template form lookups all end in findByCriteria under
         * different /aprv subpaths.
         */
        public static final String ACTION_APPROVAL_TEMPLATE_FINDBYCRITERIA = "/aprv/template/findByCriteria";               // 审批流类型/template/findByCriteria
        public static final String ACTION_APPROVAL_TEMPLATEFLOW_FINDBYCRITERIA = "/aprv/templateFlow/findByCriteria";      // 审批流程/templateFlow/findByCriteria
        public static final String ACTION_APPROVAL_TEMPLATEFORM_FINDBYCRITERIA = "/aprv/templateForm/findByCriteria";       // 审批表单
        public static final String ACTION_APPROVAL_FORM_FIELDDATA_FINDCONTRACT = "/aprv/formFieldData/findContract";       // 审批表单联系人对应合同
        public static final String ACTION_APPROVAL_FORM_FIELDDATA_FINDLEADS = "/aprv/formFieldData/findLeads";             // 审批表单联系人对应轻轨
        public static final String ACTION_APPROVAL_FORM_FIELDDATA_FINDOPPORTUNITY = "/aprv/formFieldData/findOpportunity"; // 审批表单联系人对应商机
        /**
         * Save and findById sit under /aprv/templateFlow, next to the findByCriteria lookup above.
         */
        public static final String ACTION_APPROVAL_TEMPLATEFLOW_SAVE = "/aprv/templateFlow/save";                           // 审批流添加提交
        public static final String ACTION_APPROVAL_TEMPLATEFLOW_FIND_BY_ID = "/aprv/templateFlow/findById";                 //依据审批流类型id获取默认的审批流
        public static final String ACTION_APPROVAL_DOCUMENT_MODIFY_VIEW = "/aprv/document/modifyView";                      //依据审批流类型id获取字段的显示和非显示
        /**
         * pass, veto and back are decision actions, all under /aprv/ctrl.
         */
        public static final String ACTION_APPROVAL_DOCUMENT_CTRL_PASS = "/aprv/ctrl/pass";                                  //审批通过
        public static final String ACTION_APPROVAL_DOCUMENT_CTRL_VETO = "/aprv/ctrl/veto";                                  //审批否决
        public static final String ACTION_APPROVAL_DOCUMENT_CTRL_BACK = "/aprv/ctrl/back";                                  //审批驳回      
    }

    /**
     * Groups an /activity list path with the /oppo duplicate check.
     */
    public class Oppo extends ApiUrl {
        public static final String ACTION_ACT_BY_CUSTOMER = "/activity/listView";                                   // 客户关联活动列表
        public static final String ACTION_REPEAT_QUERY_OPPO = "/oppo/checkIsRepeat";                                // 商机判重查询
    }

    public class WorkReport extends ApiUrl {
        public static final String ACTION_WORKREPORT_STATUS = "/workreport/getWorkReportStatus";             // 请求工作报告
    }

    /**
     * Customer and Contact each hold one checkFieldRepeat path, in the same form Trail uses under
     * /leads.
     */
    public class Customer extends ApiUrl {
        public static final String ACTION_REPEAT_QUERY_CUSTOMER = "/customer/checkFieldRepeat";                                // 客户判重查询
    }

    public class Contact extends ApiUrl {
        public static final String ACTION_REPEAT_QUERY_CONTACT = "/contact/checkFieldRepeat";                                // 联系人判重查询
    }

    public class Dynamic extends ApiUrl {
        public static final String ACTION_LOAD_OR_SET_DELETE = "/marketDynamicSetting/loadOrSetDeletion";                    // 加载或设置动态是否可以删除
    }

    public class Email extends ApiUrl {
        public static final String ACTTON_EMAIL_READ_STATUS = "/ecom/getEmailsReadStatus";                                  // 邮件阅读状态
    }

    /**
     * ACTION_CHECK_APPROVAL and ACTION_MARKET_ACT_NEED_APPROVE hold the same path,
     * /activity/selectCheckApprove, so both names reach one endpoint.
     */
    public static final String ACTION_CHECK_APPROVAL = "/activity/selectCheckApprove";                          // 营销活动提交前检查

    /**
     * Activity edit and change paths are held on the outer class rather than in MarketAct.
     */
    public static final String ACTION_MARKET_ACT_EDIT_SAVE = "/activity/edit";                                 // 活动编辑保存

    public static final String ACTION_MARKET_ACT_MODIFY_REQ = "/activity/changeAtivityView";                 // 活动修改申请请求

    public static final String ACTION_MARKET_ACT_MODIFY_SAVE = "/activity/changeAtivityAprv";               // 活动修改申请保存

    public static final String ACTION_MARKET_ACT_NEED_APPROVE = "/activity/selectCheckApprove";             // 获取营销活动是否需要审批

}
