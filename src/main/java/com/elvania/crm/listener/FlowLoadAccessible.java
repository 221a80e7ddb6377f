/*
 * Read-only contract that exposes a document's id, its edit and vetoed flags, form template,
 * source document detail and form items.
 */
package com.elvania.crm.listener;

import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.form.FormTemplate;
import com.elvania.crm.data.model.form.FormTemplateItem;

import java.util.List;

/**
 * 流程信息加载接口
 *
 */
public interface FlowLoadAccessible {
    long getTheId();

    boolean isEdit();

    boolean isVetoed();

    FormTemplate getFormTemplate();

    DocumentDetail getSourceDocumentDetail();

    List<FormTemplateItem> getFormItems();

}
