/*
 * Maps one topic to the topic table through ORMLite, with TopicDaoImpl as its DAO. A row holds a
 * string id and name, the creator's id, two date strings, a string flag and an int type.
 */
package com.elvania.crm.data.model.dynamic;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.TopicDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 话题
 */
@DatabaseTable(tableName = "topic", daoClass = TopicDaoImpl.class)
public class Topic extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private Long createBy;
    /**
     * createOn and lastUpdate are strings as received, so ordering by them compares text, not
     * time.
     */
    @DatabaseField
    private String createOn;
    @DatabaseField
    private String lastUpdate;
    /**
     * attentionFlag is a string rather than a boolean, so tests must compare its text, and null
     * means it was never set.
     */
    @DatabaseField
    private String attentionFlag;
    /**
     * type is a primitive int, so an unset type reads 0.
     */
    @DatabaseField
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreateBy() {
        return createBy;
    }

    public void setCreateBy(Long createBy) {
        this.createBy = createBy;
    }

    public String getCreateOn() {
        return createOn;
    }

    public void setCreateOn(String createOn) {
        this.createOn = createOn;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getAttentionFlag() {
        return attentionFlag;
    }

    public void setAttentionFlag(String attentionFlag) {
        this.attentionFlag = attentionFlag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
