/*
 * A serializable attachment type that carries no fields beyond its serialVersionUID.
 */
package com.elvania.crm.activity.calendar;

import java.io.Serializable;

/**
 * 日程的附件
 */
public class FileUploadEntity implements Serializable {

    private static final long serialVersionUID = 1L;
}
