/*
 * Pairs a text to display with a separate value string; both are plain fields that are set and
 * read only through the accessors.
 */
package com.netease.notification;

/**
 * 
 * 消息展示
 *
 */
public class MessageViewer {
    //显示的信息
    private String displayContent;
    //隐藏的标志
    private String valueContent;

    public String getDisplayContent() {
        return displayContent;
    }

    public void setDisplayContent(String displayContent) {
        this.displayContent = displayContent;
    }

    public String getValueContent() {
        return valueContent;
    }

    public void setValueContent(String valueContent) {
        this.valueContent = valueContent;
    }

}
