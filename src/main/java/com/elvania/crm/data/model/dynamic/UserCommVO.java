/*
 * Declares no fields, so an instance holds no data.
 */
package com.elvania.crm.data.model.dynamic;

import java.io.Serializable;

/**
 * 评论里 @ 到的用户
 */
public class UserCommVO implements Serializable {

    private static final long serialVersionUID = 1L;
}
