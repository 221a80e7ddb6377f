/*
 * Two registration source kinds, each with an int key of 1 or 2 and a Chinese label.
 */
package com.elvania.crm.mvp.market.bean;

public enum MarketSignUpStateEnum {

    CUSTOMER(1, "客户"),
    CLUES(2, "线索");

    private  String state;
    private int id;



    MarketSignUpStateEnum(int id , String state) {
        this.id = id;
        this.state = state;
    }

    public String getValue() {
        return this.state;
    }


    public int getKey() {
        return this.id;
    }


}
