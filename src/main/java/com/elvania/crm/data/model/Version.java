/*
 * Describes one app release: an integer code, a name, a download url, a functions text and two
 * flags, mustUpdate and loginAgain. The flags are kept as strings rather than booleans, and
 * nothing here parses, checks or converts their values.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * A released version of the app: its code, name, download address and what it brings.
 */
public class Version implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * code is a primitive int, so a Version built without it reads as 0.
     */
    private int code;
    private String name;
    private String url;
    private String functions;
    private String mustUpdate;
    private String loginAgain;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFunctions() {
        return functions;
    }

    public void setFunctions(String functions) {
        this.functions = functions;
    }

    public String getMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(String mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    public String getLoginAgain() {
        return loginAgain;
    }

    public void setLoginAgain(String loginAgain) {
        this.loginAgain = loginAgain;
    }
}
