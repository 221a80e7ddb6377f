/*
 * Carries the full detail of one approval order. It holds identity and names, the template and
 * template flow it came from, and the related business type and id. It also holds the remark,
 * state and creation time, and the agenter's name, state text and colour. Lists hold the copied-to
 * users, form items, attachment files, flow nodes and operation statuses. Every field is a plain
 * value or list set through a setter, with no checks, defaults or links between fields.
 */
package com.elvania.crm.data.model.approval;

import com.elvania.crm.data.constant.ApprovalConstant;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.form.FormTemplateItem;
import java.io.Serializable;
import java.util.List;

/**
 * 审批单详情：表单内容、流程节点、抄送人和当前用户可做的操作
 */
public class DocumentDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long code;
    private String name;
    private String displayName;
    private Long templateId;
    private Long templateFlowId;
    /**
     * isAttention is an int here, while UserDetail keeps its isAttention as a String; nothing in
     * this package converts between them.
     */
    private int isAttention;
    /**
     * relBusinessType is a primitive int defaulting to 0, while relBusinessId is a Long that can
     * be null. An order whose related business was never set therefore has type 0 and a null id.
     */
    private int relBusinessType;
    private Long relBusinessId;
    private String remark;
    private int state;
    private String createOn;
    /**
     * The agenter is kept only as name, state text and colour strings, not as an AgenterBean, so
     * no userId or department can be read from this object.
     */
    private String agenterName;
    private String agenterStateDesc;
    private String agenterColorRgb;
    private List<CcUsersBean> aprvCcs;
    private List<FormTemplateItem> aprvDocumentItems;
    private List<ContentFile> attachmentFiles;
    /**
     * The outer list holds groups and each inner list holds the nodes of one group, while each
     * node may nest further through childAprvFlowItems. For example, [[a, b], [c]] has two groups,
     * the first with two nodes.
     */
    private List<List<AprvFlowNodeItemsBean>> aprvFlowNodeItems;
    /**
     * Holds enum values rather than raw codes, so the possible operations are fixed by
     * ApprovalConstant.OperateStatusEnum. Both null and an empty list can occur and must be
     * handled by readers.
     */
    private List<ApprovalConstant.OperateStatusEnum> operateStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCode() {
        return code;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateFlowId() {
        return templateFlowId;
    }

    public void setTemplateFlowId(Long templateFlowId) {
        this.templateFlowId = templateFlowId;
    }

    public int getIsAttention() {
        return isAttention;
    }

    public void setIsAttention(int isAttention) {
        this.isAttention = isAttention;
    }

    public int getRelBusinessType() {
        return relBusinessType;
    }

    public void setRelBusinessType(int relBusinessType) {
        this.relBusinessType = relBusinessType;
    }

    public Long getRelBusinessId() {
        return relBusinessId;
    }

    public void setRelBusinessId(Long relBusinessId) {
        this.relBusinessId = relBusinessId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCreateOn() {
        return createOn;
    }

    public void setCreateOn(String createOn) {
        this.createOn = createOn;
    }

    public String getAgenterName() {
        return agenterName;
    }

    public void setAgenterName(String agenterName) {
        this.agenterName = agenterName;
    }

    public String getAgenterStateDesc() {
        return agenterStateDesc;
    }

    public void setAgenterStateDesc(String agenterStateDesc) {
        this.agenterStateDesc = agenterStateDesc;
    }

    public String getAgenterColorRgb() {
        return agenterColorRgb;
    }

    public void setAgenterColorRgb(String agenterColorRgb) {
        this.agenterColorRgb = agenterColorRgb;
    }

    public List<CcUsersBean> getAprvCcs() {
        return aprvCcs;
    }

    public void setAprvCcs(List<CcUsersBean> aprvCcs) {
        this.aprvCcs = aprvCcs;
    }

    public List<FormTemplateItem> getAprvDocumentItems() {
        return aprvDocumentItems;
    }

    public void setAprvDocumentItems(List<FormTemplateItem> aprvDocumentItems) {
        this.aprvDocumentItems = aprvDocumentItems;
    }

    public List<ContentFile> getAttachmentFiles() {
        return attachmentFiles;
    }

    public void setAttachmentFiles(List<ContentFile> attachmentFiles) {
        this.attachmentFiles = attachmentFiles;
    }

    public List<List<AprvFlowNodeItemsBean>> getAprvFlowNodeItems() {
        return aprvFlowNodeItems;
    }

    public void setAprvFlowNodeItems(List<List<AprvFlowNodeItemsBean>> aprvFlowNodeItems) {
        this.aprvFlowNodeItems = aprvFlowNodeItems;
    }

    public List<ApprovalConstant.OperateStatusEnum> getOperateStatus() {
        return operateStatus;
    }

    public void setOperateStatus(List<ApprovalConstant.OperateStatusEnum> operateStatus) {
        this.operateStatus = operateStatus;
    }
}
