/*
 * Serializable menu entry: a numeric type, a module string, a picture address and a display name.
 */
package com.elvania.crm.data.model.Count;

import java.io.Serializable;

/**
 * An entry of the statistics menu.
 */
public class CountMenuInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The class gives the type numbers no meaning; this is a plain int, 0 until set.
     */
    private int type;

    private String module;

    /**
     * Picture address as a string; this class neither checks nor loads it.
     */
    private String picUrl;

    private String name;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
