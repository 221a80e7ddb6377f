/*
 * Adds group, department and linked-item columns on top of AbstractDynamic. Being abstract, it
 * declares no table of its own. Concrete subclasses pick up all of these fields, together with the
 * inherited ones, as columns of their own tables.
 */
package com.elvania.crm.data.model.dynamic;

import com.j256.ormlite.field.DatabaseField;

/**
 * 发在群组或部门里的动态：群组、动态类型和关联业务
 */
public abstract class AbstractGroupDynamic extends AbstractDynamic {

    /**
     * groupId is boxed and may be null. groupTypeId is a primitive int that reads 0 when unset, so
     * 0 cannot be told apart from a missing type.
     */
    @DatabaseField
    private Long groupId;
    @DatabaseField
    private String groupName;
    @DatabaseField
    private int groupTypeId;
    /**
     * itemTypeId, itemTypeText and itemTypeValue are strings kept as received. itemId is a boxed
     * Long that stays null until set.
     */
    @DatabaseField
    private String itemTypeId;
    @DatabaseField
    private String itemTypeText;
    @DatabaseField
    private String itemTypeValue;
    @DatabaseField
    private Long itemId;
    /**
     * depId and userGroupId are strings, while groupId is a Long, so code relating them must
     * convert between the types.
     */
    @DatabaseField
    private String depId;
    @DatabaseField
    private String depName;
    @DatabaseField
    private String userGroupId;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupTypeId() {
        return groupTypeId;
    }

    public void setGroupTypeId(int groupTypeId) {
        this.groupTypeId = groupTypeId;
    }

    public String getItemTypeId() {
        return itemTypeId;
    }

    public void setItemTypeId(String itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    public String getItemTypeText() {
        return itemTypeText;
    }

    public void setItemTypeText(String itemTypeText) {
        this.itemTypeText = itemTypeText;
    }

    public String getItemTypeValue() {
        return itemTypeValue;
    }

    public void setItemTypeValue(String itemTypeValue) {
        this.itemTypeValue = itemTypeValue;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getDepId() {
        return depId;
    }

    public void setDepId(String depId) {
        this.depId = depId;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public String getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(String userGroupId) {
        this.userGroupId = userGroupId;
    }
}
