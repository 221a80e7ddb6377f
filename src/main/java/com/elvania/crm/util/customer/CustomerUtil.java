/*
 * Formats region text from province, city and area, and asks the server whether the current user
 * has users under them for a module. The two place formatters differ in how they treat a null or
 * empty province or city, and a city equal to its province.
 */
package com.elvania.crm.util.customer;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class CustomerUtil {
	class ManagerPrivilegeResult {
		private List<Employee> users;

		public List<Employee> getUsers() {
			return users;
		}
	}

	/**
	 * 顯示省市區
	 *
	 * @param province 省
	 * @param city 市
	 * @param area 區
	 * @return String
	 */
	public static String getPlace(String province, String city, String area) {
		// Returns "" unless both province and city are non-null. Equal names drop the city:
		// ("A","A","B") gives "A,B", and ("A","C","") gives "A,C, ".
		String place = "";
		if (province != null && city != null) {
			if (province.equals(city)) {// 不顯示市
				if (StringUtils.hasLength(area)) {
					place = province + "," + area;
				} else {
					place = province;
				}
			} else {// 顯示省市區
				if (StringUtils.hasLength(area)) {
					place = province + "," + city + "," + area;
				} else {
					place = province + "," + city + ", ";
				}
			}
		}
		return place;
	}

	/**
	 * 顯示省市區
	 *
	 * @param province 省
	 * @param city 市
	 * @param area 區
	 * @return String
	 */
	public static String getPlaceAll(String province, String city, String area) {
		String place = "";
		// Requires a non-empty province and city and never drops a repeated city: ("A","A","B")
		// gives "A,A,B".
		if (!StringUtils.hasLength(province) || !StringUtils.hasLength(city)) {
		} else if (StringUtils.hasLength(area)) {
			place = province + "," + city + "," + area;
		} else {
			place = province + "," + city + ", ";
		}
		return place;
	}

	public static Boolean[] getManagermanagerPrivilege(Common.Module module) {
		// The one-element array lets the anonymous callback write its answer where the caller
		// holds a reference. It reads false until success runs, and both error callbacks leave it
		// unchanged.
		final Boolean[] managerPrivig = new Boolean[] {false};
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("userId", DataUtils.getUserIdString());
		paramsMap.put("module", module.getName());
		HttpRequestProxy.getInstance().request(CustomerUtil.ManagerPrivilegeResult.class,
			R.string.action_crmRight_getUnderUserInfoByMRgiht, paramsMap,
			new SubRequestCallback<CustomerUtil.ManagerPrivilegeResult>() {

				@Override
				public void serverFailure(RetrofitError error) {}

				@Override
				public void responseError(int resultCode, String errorMessage) {}

				@Override
				public void success(CustomerUtil.ManagerPrivilegeResult result) {
					// A non-null result with at least one user sets true; a missing or empty list
					// sets false.
					if (null != result && null != result.getUsers() && result.getUsers().size() > 0) {
						managerPrivig[0] = true;
					} else {
						managerPrivig[0] = false;
					}
				}
			}, false);
		return managerPrivig;
	}
}
