// Stand-in for the Baidu map SDK (com.baidu.mapapi.search.core): the data of one place of
// interest as the app reads it.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String uid;
    public String name;
    public String address;
    public String city;
    public String phoneNum;
    public String postCode;
    public LatLng location;
}
