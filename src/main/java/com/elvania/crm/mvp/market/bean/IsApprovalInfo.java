/*
 * Serializable holder for one approval flag, which stays false until setApprove is called.
 */
package com.elvania.crm.mvp.market.bean;

import java.io.Serializable;

public class IsApprovalInfo implements Serializable {

  public boolean isApprove() {
    return isApprove;
  }

  public void setApprove(boolean approve) {
    isApprove = approve;
  }

  boolean isApprove;
}
