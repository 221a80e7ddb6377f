/*
 * Intent extra keys used to pass the calling Activity's name and hash code.
 */
package com.elvania.crm.data.constant;

public class CommonConstant {

	/**
	 * Intent传递参数-父类Activity名称
	 */
	public static final String CALLING_ACTIVITY = "callingActivity";
	/**
	 * 调用父工程Activity名称的hash码
	 */
	public static final String CALLING_ACTIVITY_HASH_CODE = "hash_code";
}
