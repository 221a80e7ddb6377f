/*
 * Holds two Long values, attenMe and myAtten, exposed only through getters.
 */
package com.elvania.crm.data.model.dynamic;

public class Attention {

    private Long attenMe;

    private Long myAtten;

    public Long getAttenMe() {
        return attenMe;
    }

    public Long getMyAtten() {
        return myAtten;
    }

}
