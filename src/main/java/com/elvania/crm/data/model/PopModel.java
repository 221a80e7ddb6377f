/*
 * Describes one entry in a pop-up list: an id, an int type, a title string, an int icon id, a
 * number text and an unread count. Each constructor fills a different subset of these, and every
 * field it skips stays null or 0. The constructor chosen therefore decides whether an entry is
 * keyed by id or by type.
 */
package com.elvania.crm.data.model;

public class PopModel {
    private String id;

    private int    type;

    public String  titleRes;

    public int     iconRes;

    private String number;

    /**
     * Stays 0 unless the four-argument constructor or setUnreadCount sets it.
     */
    private int    unreadCount;

    public PopModel() {
    }

    public PopModel(String titleRes) {
        this.titleRes = titleRes;
    }

    public PopModel(String id, String titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    /**
     * (String, int) stores the int as iconRes, while (int, String) stores it as type. Swapping the
     * argument order changes which field gets set.
     */
    public PopModel(String titleRes, int iconRes) {
        super();

        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public PopModel(String id, String titleRes, int iconRes) {
        super();
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    /**
     * Leaves id null and iconRes 0, so code that looks entries up by id will not find one built
     * here.
     */
    public PopModel(int type, String titleRes) {
        super();
        this.type = type;
        this.titleRes = titleRes;
    }

    public PopModel(int type, String titleRes, int iconRes) {
        super();
        this.type = type;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public PopModel(String id, String titleRes, int iconRes, int unreadCount) {
        super();
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.unreadCount = unreadCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(String titleRes) {
        this.titleRes = titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

}
