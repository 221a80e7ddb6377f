package com.elvania.crm.fragment.lbs;

/**
 * Stand-in for the Tencent map screen: the Tencent map and search SDK can't be had, so the place is
 * picked the same way as on the Baidu stand-in, with the platform's location service and geocoder.
 */
public class TencentLBSFragment extends BaiduLBSFragment {
}
