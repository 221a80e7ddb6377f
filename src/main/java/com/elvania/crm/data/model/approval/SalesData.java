/*
 * A serializable bean for one piece of sales data that an approval form can link to. It carries an
 * id, name, subject, company name, dbId and owner id through plain getters and setters with no
 * validation.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 审批表单里可关联的销售数据（线索、商机、合同）
 */
public class SalesData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String subject;
    private String compName;
    /**
     * dbId is stored apart from id, and nothing here derives one from the other or checks that
     * they agree.
     */
    private Long dbId;
    private Long ownerId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }
}
