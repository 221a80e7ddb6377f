/*
 * Checks the merged resources and manifest under Robolectric. Library R classes must carry the
 * app's ids and strings, literal ids used in code must name the expected entries, and the manifest
 * must match BuildConfig and declare StartActivity.
 */
package com.elvania.saas.crm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource pipeline: the ids the code names by number resolve, and the manifest is the app's. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void numericIdsInTheCodeResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        // Equal ints mean the library's R class points at the app's merged entry, so code in that
        // package resolves the same string.
        assertEquals(R.string.app_name, com.meizu.gslb.R.string.app_name);
        assertEquals(context.getString(R.string.app_name), context.getString(com.meizu.platform.R.string.app_name));
        // Literal ids bypass R, so if ids were assigned differently these would name other
        // entries; pinning the names catches that.
        assertEquals("icon_im_group", context.getResources().getResourceEntryName(2130903498));
        assertEquals("icon_camera", context.getResources().getResourceEntryName(2130903468));
    }

    @Test
    public void manifestDeclaresTheLauncherAndVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES fills info.activities; without it the array is null and the loop below
        // would throw.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        assertEquals(BuildConfig.VERSION_CODE, info.versionCode);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        boolean launcher = false;
        for (ActivityInfo activity : info.activities) {
            launcher |= activity.name.equals("com.elvania.crm.activity.StartActivity");
        }
        assertEquals(true, launcher);
    }
}
