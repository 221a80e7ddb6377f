/*
 * Pairs a list of CheckboxItem entries with a string flag; the accessors return and store the same
 * list reference they hold.
 */
package com.elvania.crm.data.model;

import java.util.List;

public class CheckboxEvent {

    private List<CheckboxItem> mData;
    private String flag;

    public List<CheckboxItem> getmData() {
        return mData;
    }

    public void setmData(List<CheckboxItem> mData) {
        this.mData = mData;
    }


    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
