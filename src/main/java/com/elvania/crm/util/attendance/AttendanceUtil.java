/*
 * Static helpers for attendance screens: map a status code to a localized label from the
 * application's resources, cut strings to a length, take the year part of today's date string, and
 * format a sign-in timestamp as hours and minutes.
 */
package com.elvania.crm.util.attendance;

import android.content.res.Resources;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.Date;

public class AttendanceUtil {

	/**
	 * 签到状态
	 * 
	 * @param type
	 * @return
	 */
	public static String getAttendanceStatus(int type) {
		String status = "";
		Resources resources = MainApplication.getInstance().getResources();
		// Codes 1 to 6 map to string resources; 0 and any unknown code give an empty string.
		switch (type) {
		case 0:
			status = "";
			break;
		case 1:
			status = resources.getString(R.string.attendance_sign_late);
			break;
		case 2:
			status = resources.getString(R.string.attendance_sign_leave_early);
			break;
		case 3:
			status = resources.getString(R.string.attendance_not_sign);
			break;
		case 4:
			status = resources.getString(R.string.attendance_sign_late_and_early);
			break;
		case 5:
			status = resources.getString(R.string.attendance_sign_late_not);
			break;
		case 6:
			status = resources.getString(R.string.attendance_sign_not_and_early);
			break;

		default:
			break;
		}

		return status;
	}

	/**
	 * 截串
	 * @param content
	 * @param charCount
	 * @return
	 */
	public static String subSting(String content, int charCount) {
		String subString = content;
		// Null, empty or short enough input is returned unchanged; for example, "abcdef" with 4
		// gives "abcd".
		if (StringUtils.hasLength(subString) && subString.toString().length() > charCount) {
			subString = subString.toString().substring(0,charCount);
		}
		return subString;
	}
	
	public static String subSting(String content, int startChar,int charCount) {
		String subString = content;
		// Here charCount is the end index passed to substring, not a length.
		if (StringUtils.hasLength(subString) && subString.toString().length() >= charCount) {
			subString = subString.toString().substring(startChar,charCount);
		}
		return subString;
	}
	
	/**
	 * 格式化签到日期年份
	 * @return
	 */
	public static String getYear() {
		// Takes the first four characters of the English date string for today.
		String s = subSting(DateUtils.getDateEN(new Date()),4);
		return s;
	}
	
	/**
	 * 转化签到时间
	 * @return
	 */
	public static String getSignInTime(Long sigInTime){
		// A null timestamp yields four spaces, which serve as a placeholder of fixed width.
		String time="    ";
		if(sigInTime!=null){
			time= DateUtils.convert2String(sigInTime, "HH:mm");
		}
		return time;
	}
}
