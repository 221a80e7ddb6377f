/*
 * Pairs a map SDK type code with a logo resource ID and a description string, and gives
 * value-based equality over all three fields.
 */
package com.elvania.crm.data.holder;

/**
 * 地图sdk,用于当前定位sdk信息显示
 */
public class LBSSdkInfoHolder {

	/**
	 * 定位sdk,百度地图
	 */
	public static final int SDK_TYPE_BAIDU = 1;

	/**
	 * 定位sdk,高德地图
	 */
	public static final int SDK_TYPE_AMAP = 0;

	/**
	 * 定位sdk,腾讯地图
	 */
	public static final int SDK_TYPE_TENCENT = 2;

	/**
	 * SDK类型,见: {@link LBSSdkInfoHolder#SDK_TYPE_AMAP} ,
	 * {@link LBSSdkInfoHolder#SDK_TYPE_BAIDU} ,
	 * {@link LBSSdkInfoHolder#SDK_TYPE_TENCENT}
	 */
	private int type;

	/**
	 * sdk logo资源ID
	 */
	private int logo;

	/**
	 * sdk描述信息
	 */
	private String info;

	/**
	 * No argument is checked, and info must be non-null before equals or hashCode is called, since
	 * both call methods on it.
	 */
	public LBSSdkInfoHolder(int type, int logo, String info) {
		this.type = type;
		this.logo = logo;
		this.info = info;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * The getClass comparison means a subclass instance never equals a plain LBSSdkInfoHolder,
	 * even when every field matches.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		LBSSdkInfoHolder that = (LBSSdkInfoHolder) o;

		if (type != that.type)
			return false;
		if (logo != that.logo)
			return false;
		return info.equals(that.info);

	}

	/**
	 * For example, type 1 and logo 5 give 31*1+5 = 36, then 36*31 + info.hashCode() = 1116 +
	 * info.hashCode(). Because the setters change these fields, an instance mutated while it sits
	 * in a HashSet or serves as a HashMap key is no longer found.
	 */
	@Override
	public int hashCode() {
		int result = type;
		result = 31 * result + logo;
		result = 31 * result + info.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "LBSSdkInfoHolder{" + "type=" + type + ", logo=" + logo + ", info='" + info + '\'' + '}';
	}
}
