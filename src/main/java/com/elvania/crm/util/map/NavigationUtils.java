/*
 * Builds explicit navigation intents for two map apps, AMap and Baidu Map, from a source and a
 * destination PointInfo. Each method fills a URI template from string resources. It then asks the
 * PackageManager whether any activity matches with MATCH_DEFAULT_ONLY, and returns the intent only
 * when one does. A null result means the app cannot handle the route, so the caller must check for
 * null before starting an activity.
 */
package com.elvania.crm.util.map;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description: [地图导航：调起高德地图或百度地图APP]
 */
public class NavigationUtils {

    private static Logger logger = LoggerFactory.getLogger(NavigationUtils.class);
    /**
     * Description: [通过高德地图APP进行导航]
     * @param sourcePoint
     * @param destPoint
     * @return 可跳转的Intent，未安装高德地图时为null
     */
    public static Intent naviWithAMap(PointInfo sourcePoint, PointInfo destPoint) {
        if (null == sourcePoint) {
            logger.error("sourcePoint can not be null");
        }
        if (null == destPoint) {
            logger.error("destPoint can not be null");
        }
        // The application's package manager is used only at the end, to test the finished intent
        // before returning it.
        PackageManager pm = MainApplication.getInstance().getPackageManager();// 拿到使用手机所安装的软件
        Intent intentAMap = null;
        // The action, category and target package all come from string resources, so the intent is
        // addressed to one app rather than to any handler of the URI.
        String url = MainApplication.getInstance().getString(R.string.navi_amap_action);// 传入action
        intentAMap = new Intent(url);
        // Placeholders are filled in a fixed order: the literal "route", the app name, then
        // latitude, longitude and name for the source and then for the destination, then 0, 0, 1.
        // A name rejected by StringUtils.hasLength falls back to a generic source or destination
        // label, and the resource's placeholders must follow this argument order.
        url = String.format(MainApplication.getInstance().getString(R.string.navi_amap_uri), "route",
                MainApplication.getInstance().getString(R.string.app_name),
                sourcePoint.latitude, sourcePoint.longitude, (StringUtils.hasLength(sourcePoint.name) ? sourcePoint.name : MainApplication
                        .getInstance().getString(R.string.navi_source_position)), destPoint.latitude, destPoint.longitude, (StringUtils
                        .hasLength(destPoint.name) ? destPoint.name : MainApplication.getInstance().getString(
                        R.string.navi_destination_position)), 0, 0, 1);
        Uri uri = Uri.parse(url);
        intentAMap.setData(uri);
        intentAMap.addCategory(MainApplication.getInstance().getString(R.string.navi_amap_category));// 传入category
        intentAMap.setPackage(MainApplication.getInstance().getString(R.string.navi_amap_package));// 制定包名
        // An empty or null match list means the app is not installed or cannot handle this URI,
        // and the method returns null.
        List<ResolveInfo> mList = pm.queryIntentActivities(intentAMap, PackageManager.MATCH_DEFAULT_ONLY);
        if (null != mList && mList.size() > 0) {// 可以跳转
            return intentAMap;
        }
        return null;
    }

    /**
     * Description: [通过百度地图APP进行导航]
     * @param sourcePoint
     * @param destPoint
     * @return 可跳转的Intent，未安装百度地图或URI无效时为null
     */
    public static Intent naviWithBaiduMap(PointInfo sourcePoint, PointInfo destPoint) {
        if (null == sourcePoint) {
            logger.error("sourcePoint can not be null");
        }
        if (null == destPoint) {
            logger.error("destPoint can not be null");
        }
        PackageManager pm = MainApplication.getInstance().getPackageManager();// 拿到使用手机所安装的软件
        Intent intentBaidu = null;
        // 驾车方式
        String uri = String.format(MainApplication.getInstance().getString(R.string.navi_baidu_uri),
                sourcePoint.latitude, sourcePoint.longitude, (StringUtils.hasLength(sourcePoint.name) ? sourcePoint.name : MainApplication
                        .getInstance().getString(R.string.navi_source_position)), destPoint.latitude, destPoint.longitude, (StringUtils
                        .hasLength(destPoint.name) ? destPoint.name : MainApplication.getInstance().getString(
                        R.string.navi_destination_position)),
                "driving",
                MainApplication.getInstance().getString(R.string.app_name));
        // The arguments are in the same order as in the AMap case, but "driving" and the app name
        // come last. The result is parsed as a whole intent URI, so anything the template encodes,
        // such as a target package, comes from parsing rather than from setters.
        try {
            intentBaidu = Intent.parseUri(uri, 0);
            List<ResolveInfo> mList = pm.queryIntentActivities(intentBaidu, PackageManager.MATCH_DEFAULT_ONLY);
            if (null != mList && mList.size() > 0) {// 可以跳转
                return intentBaidu;
            }
        } catch (URISyntaxException e) {
            // A malformed template is only passed to Utils.getStackTrace, and control falls
            // through to return null, the same result as when no app matches.
            Utils.getStackTrace(e);
        }
        return null;
    }

}
