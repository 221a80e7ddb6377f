/*
 * A mutable carrier for a navigation request, holding the start and destination points, the chosen
 * navigation app code and that app's PackageInfo. It does not override equals or hashCode, so two
 * holders compare by identity.
 */
package com.elvania.crm.data.holder;

import android.content.pm.PackageInfo;

import com.elvania.crm.data.model.PointInfo;

/**
 * 导航传输数据
 */
public class NaviAppDataHolder {
	/**
	 * 高德地图
	 */
	public static final int NAVI_A_MAP = 0;

	/**
	 * 百度地图
	 */
	public static final int NAVI_BAIDU_MAP = 1;
	/**
	 * 导航应用类型
	 */
	private int naviAppType;
	/**
	 * 起始点坐标信息
	 */
	private PointInfo sourcePointInfo;
	/**
	 * 目标点点坐标信息
	 */
	private PointInfo destPointInfo;
	/**
	 * 包信息
	 */
	private PackageInfo packageInfo;

	/**
	 * All fields start unset: naviAppType is 0, which equals NAVI_A_MAP, and every reference stays
	 * null until its setter runs.
	 */
	public NaviAppDataHolder() {
	}

	/**
	 * Only the two points are set here, and naviAppType stays 0 (NAVI_A_MAP) unless setNaviAppType
	 * is called.
	 */
	public NaviAppDataHolder(PointInfo sourcePointInfo, PointInfo destPointInfo) {
		this.sourcePointInfo = sourcePointInfo;
		this.destPointInfo = destPointInfo;
	}

	public int getNaviAppType() {
		return naviAppType;
	}

	public void setNaviAppType(int naviAppType) {
		this.naviAppType = naviAppType;
	}

	public PointInfo getSourcePointInfo() {
		return sourcePointInfo;
	}

	public void setSourcePointInfo(PointInfo sourcePointInfo) {
		this.sourcePointInfo = sourcePointInfo;
	}

	public PointInfo getDestPointInfo() {
		return destPointInfo;
	}

	public void setDestPointInfo(PointInfo destPointInfo) {
		this.destPointInfo = destPointInfo;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	@Override
	public String toString() {
		return "NaviAppDataHolder{" + "naviAppType=" + naviAppType + ", sourcePointInfo=" + sourcePointInfo
				+ ", destPointInfo=" + destPointInfo + ", packageInfo=" + packageInfo + '}';
	}
}
