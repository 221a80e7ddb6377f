/*
 * Holds usage and quota figures for a tenant: opened apps, storage, users, service period, call
 * time and charge count. The two storage helpers turn the text in currentStorage into a number or
 * a display string, rounding it up to a whole number first.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.util.Utils;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TenantInfo implements Serializable {

	// 已经开通应用数
	private int applyCount;
	// 当前已经开通应用数
	private int currentApplyCount;
	// 当前已经用的存储空间
	private String currentStorage;
	// 总的存储空间
	private int storage;
	// 当前已经用的用户数
	private int currentUserCount;
	// 总共的用户数
	private int userCount;
	// 起始时间
	private String startTime;
	// 结束时间
	private String endTime;
	// 通话时长(秒)
	private int callDuration;
	private long usedDuration;
	// 收费数量
	private int charge;

	public int getApplyCount() {
		return applyCount;
	}

	public void setApplyCount(int applyCount) {
		this.applyCount = applyCount;
	}

	public int getCurrentApplyCount() {
		return currentApplyCount;
	}

	public void setCurrentApplyCount(int currentApplyCount) {
		this.currentApplyCount = currentApplyCount;
	}

	public String getCurrentStorage() {
		return currentStorage;
	}

	public void setCurrentStorage(String currentStorage) {
		this.currentStorage = currentStorage;
	}

	public int getStorage() {
		return storage;
	}

	public void setStorage(int storage) {
		this.storage = storage;
	}

	public int getCurrentUserCount() {
		return currentUserCount;
	}

	public void setCurrentUserCount(int currentUserCount) {
		this.currentUserCount = currentUserCount;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(int callDuration) {
		this.callDuration = callDuration;
	}

	public long getUsedDuration() {
		return usedDuration;
	}

	public void setUsedDuration(long usedDuration) {
		this.usedDuration = usedDuration;
	}

	public int getCharge() {
		return charge;
	}

	public void setCharge(int charge) {
		this.charge = charge;
	}

	/**
	 * Treats currentStorage as megabytes and rounds it up. Below 1024 it returns the whole number
	 * with "MB"; otherwise it divides by 1024 and shows three decimals with "GB". Null or empty
	 * text gives "0MB". For example, "1536.2" rounds to 1537, and 1537/1024 = 1.5009765625 formats
	 * as "1.501GB", while "512.3" gives "513MB".
	 */
	public String getCurrentStorageWithUnit() {
		String str = "0MB";
		if (currentStorage != null && currentStorage.length() > 0) {
			final int unit = 1024;
			long size = (long) Math.ceil(Utils.parseFloat(currentStorage));
			if (size < unit) {
				str = size + "MB";
			} else {
				// The decimal separator follows the default locale, because a DecimalFormat built
				// from a pattern uses that locale's symbols.
				DecimalFormat decimalFormat = new DecimalFormat("0.000");// 构造方法的字符格式这里如果小数不足3位,会以0补足.
				String count = decimalFormat.format(size / (float) unit);// format 返回的是字符串
				str = count + "GB";
			}
		}
		return str;
	}

	/**
	 * Applies the same upward rounding as getCurrentStorageWithUnit but returns the bare number as
	 * an int, with no unit.
	 */
	public int getCurrentStroageInt() {
		int storage = (int) Math.ceil(Utils.parseFloat(currentStorage));
		return storage;
	}

}
