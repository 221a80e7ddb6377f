/*
 * Holds custom permission name strings as constants, grouped in a nested permission class, so code
 * can refer to each permission without repeating its literal text.
 */
package com.elvania.saas.crm;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.meizu.pushdemo.permission.C2D_MESSAGE";
    public static final String MESSAGE="com.meizu.pushdemo.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE="com.elvania.saas.crm.permission.MIPUSH_RECEIVE";
    public static final String RECEIVE_MSG="com.elvania.saas.crm.permission.RECEIVE_MSG";
    public static final String SENDMAIL="oem.permission.SENDMAIL";
  }
}
