/*
 * Converts place results from the Baidu and AMap map SDKs into one serializable point and then
 * refines it. setAddressDetail copies province, city, district and township from an AMap
 * reverse-geocode result. regroupAddress prefixes those parts onto the street address, so it needs
 * setAddressDetail to have run first.
 */
package com.elvania.crm.data.model;

import android.text.TextUtils;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PointInfo implements Serializable {
	public String id;
	public String name;
	public String address;
	public String city;
	public String province;
	public double latitude; // 纬度
	public double longitude; // 经度
	public String postCode; // 邮编
	public String phoneNum; // 电话号码
	public String country; // 国家
	public String area; // 地区
	public String townShip; // 乡镇
	public double townShipLat; // 乡镇纬度
	public double townShipLng; // 乡镇经度

	public PointInfo() {
	}
	
	/**
	 * A null Baidu result leaves every field at its default.
	 */
	public PointInfo(PoiInfo info) {
	    if (info != null) {
	        this.address = info.address;
	        this.province = info.city;
	        this.city = info.city;
	        this.latitude = info.location.latitude;
	        this.longitude = info.location.longitude;
	        this.phoneNum = info.phoneNum;
	        this.name = info.name;
	        this.postCode = info.postCode;
	        this.id = info.uid;
	    }
	}
	
	/**
	 * city is set only from a non-empty AMap city name and otherwise stays null. A null item
	 * leaves the point empty.
	 */
	public PointInfo(PoiItem info) {
	    if (info != null) {
	        this.address = info.getSnippet();
	        this.province = info.getProvinceName();
	        if (!TextUtils.isEmpty(info.getCityName())) this.city = info.getCityName();
	        this.latitude = info.getLatLonPoint().getLatitude();
	        this.longitude = info.getLatLonPoint().getLongitude();
	        this.name = info.getTitle();
	        this.phoneNum = info.getTel();
	        this.postCode = info.getPostcode();
	        this.id = info.getPoiId();
	    }
	}
	
	/**
	 * Non-empty parts overwrite the current values, and empty ones keep them. When no city comes
	 * back, the province stands in for city, but only if the point has no city yet.
	 */
	public void setAddressDetail(RegeocodeAddress info) {
	    if (info != null) {
	        if (!TextUtils.isEmpty(info.getProvince())) province = info.getProvince();
	        if (!TextUtils.isEmpty(info.getCity())) city = info.getCity();
	        else {
	            if (!TextUtils.isEmpty(info.getProvince()) && TextUtils.isEmpty(city)) {
	                city = info.getProvince();
	            }
	        }
	        if (!TextUtils.isEmpty(info.getDistrict())) area = info.getDistrict();
	        if (!TextUtils.isEmpty(info.getTownship())) townShip = info.getTownship();
	    }
	}
	
	/**
	 * Prepends province, city and area to address, skipping province when it equals city so the
	 * same name is not written twice. For example, province and city "上海市", area "浦东新区" and
	 * address "X路1号" give "上海市浦东新区X路1号". Each call prepends again, so run it once per point.
	 */
	public void regroupAddress() {
	    if (province != null && province.equals(city)) {
	        this.address = (city == null ? "" : city) 
	            + (area == null ? "" : area)
	            + address;
	    } else {
	        this.address = (province == null ? "" : province) 
	            + (city == null ? "" : city) 
	            + (area == null ? "" : area)
	            + address;
	    }
	}
}
