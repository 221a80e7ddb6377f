/*
 * Maps one row of the ORMLite table topic_type, read and written through TopicTypeDaoImpl, pairing
 * a topic id with one int type. A topic that belongs to several types therefore needs one row per
 * type.
 */
package com.elvania.crm.data.model.dynamic;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.TopicTypeDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 话题和话题列表类型（type）的关系
 */
@DatabaseTable(tableName = "topic_type", daoClass = TopicTypeDaoImpl.class)
public class TopicType extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String topicId;
    @DatabaseField
    private int type;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
