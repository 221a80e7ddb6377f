/*
 * Sends usage events through Umeng's MobclickAgent with the application context, building each
 * event id from a prefix and the screen's module and field; for example, mobileClickEdit("name",
 * 2) sends "edit_2_name".
 */
package com.elvania.crm.util;

import com.elvania.crm.storage.MainApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Usage statistics of the edit, filter and related-info screens: one event per tapped field.
 */
public class MobileUtil {

    private MobileUtil() {
    }

    private static void onEvent(String eventId) {
        MobclickAgent.onEvent(MainApplication.getInstance().getContext(), eventId);
    }

    /**
     * A field of an edit screen was tapped.
     */
    public static void mobileClickEdit(String mappingName, int module) {
        onEvent("edit_" + module + "_" + mappingName);
    }

    /**
     * A button or sort item of a filter screen was tapped.
     */
    public static void mobileClickFilter(String moduleName, String name) {
        onEvent("filter_" + moduleName + "_" + name);
    }

    /**
     * A related-info entry of a record was tapped.
     */
    public static void mobileClickRelatedinfo(int type, int module) {
        // The module comes before the type in the id, the reverse of the parameter order.
        onEvent("relatedinfo_" + module + "_" + type);
    }
}
