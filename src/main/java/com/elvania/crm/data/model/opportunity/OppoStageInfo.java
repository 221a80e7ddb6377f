/*
 * Carries one stage of an opportunity: its id, names, status code with its label, win rate, lose
 * reason and item label, each behind a plain accessor with no checks or derived values.
 */
package com.elvania.crm.data.model.opportunity;

/**
 * Description : 商机阶段信息
 */
public class OppoStageInfo{
    /**
     * Boxed Long, so an unset id or status stays null rather than 0, and unboxing it into a long
     * would throw NullPointerException.
     */
    private Long id;
    private String name;
    /**
     * showName is held separately from name and set on its own; nothing here derives one from the
     * other.
     */
    private String showName;
    private Long status;
    private String statusName;
    /**
     * The win rate is a String, stored and returned as given without numeric parsing.
     */
    private String winRate;
    //描述
    private String descn;
    private String loseReason;
    private String itemLabel;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }
    
    public void setStatus(Long status) {
        this.status = status;
    }
    
    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }
    
    public void setWinRate(String winRate) {
        this.winRate = winRate;
    }
    
    public Long getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getShowName() {
        return showName;
    }
    
    public Long getStatus() {
        return status;
    }
    
    public String getStatusName() {
        return statusName;
    }

    public String getWinRate() {
        return winRate;
    }

    public String getDescn() {
        return descn;
    }

    public void setDescn(String descn) {
        this.descn = descn;
    }

    public String getLoseReason() {
        return loseReason;
    }

    public void setLoseReason(String loseReason) {
        this.loseReason = loseReason;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

}
