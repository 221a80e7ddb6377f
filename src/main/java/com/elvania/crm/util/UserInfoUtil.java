/*
 * Holds the money unit shared by the whole app in a static field and checks the person and company
 * names that users enter. getUnit fills the unit from the preferences or from a string resource.
 * The checks show a toast that names the first rule broken and return false, and they test the
 * rules in a fixed order: empty, then length, then characters.
 */
package com.elvania.crm.util;

import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.regex.Pattern;

/**
 * The money unit of the tenant and the checks of user and company names.
 */
public class UserInfoUtil {

    /**
     * The unit money amounts are shown in; the opportunity screens set it from the server's data.
     */
    public static String unit = "";

    /**
     * Accepts CJK characters from U+4E00 to U+9FA5, ASCII letters and digits, the middle dot,
     * periods, whitespace, underscores and hyphens.
     */
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9·.\\s_-]+$");

    private UserInfoUtil() {
    }

    /**
     * Takes the unit the user last saw (kept in the preferences), or "元".
     */
    public static void getUnit() {
        String saved = MainApplication.getInstance().getPreferces().get("unit");
        if (StringUtils.hasLength(saved)) {
            // A saved unit always wins over the one in memory. The resource default is used only
            // when both are empty.
            unit = saved;
        } else if (!StringUtils.hasLength(unit)) {
            unit = MainApplication.getInstance().getString(R.string.unit_yuan);
        }
    }

    /**
     * A person's name: 1 to 20 letters, digits or Chinese characters; tells the user otherwise.
     */
    public static boolean isNameNorm(String name) {
        if (!StringUtils.hasLength(name) || name.trim().length() == 0) {
            Utils.showToast("姓名不能为空");
            return false;
        }
        // Lengths are counted in chars of the trimmed name, so every Chinese character counts as
        // one.
        if (name.trim().length() > 20) {
            Utils.showToast("姓名不能超过20个字");
            return false;
        }
        if (!NAME.matcher(name.trim()).matches()) {
            Utils.showToast("姓名不能包含特殊字符");
            return false;
        }
        return true;
    }

    /**
     * A company name: 2 to 50 characters without special ones; tells the user otherwise.
     */
    public static boolean isCompanyNameNorm(String name) {
        if (!StringUtils.hasLength(name) || name.trim().length() < 2) {
            Utils.showToast("公司名称不能少于2个字");
            return false;
        }
        if (name.trim().length() > 50) {
            Utils.showToast("公司名称不能超过50个字");
            return false;
        }
        // The special-character test sees the untrimmed name, while both length limits use the
        // trimmed one.
        if (!StringUtils.notContainSpecial(name)) {
            Utils.showToast("公司名称不能包含特殊字符");
            return false;
        }
        return true;
    }
}
