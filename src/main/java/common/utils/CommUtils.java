/*
 * Eager singleton: the one instance exists from class load and getInstance always returns it; its
 * method holds no state.
 */
package common.utils;

import com.elvania.crm.util.DateUtils;

import java.util.Date;

/**
 * Shared helpers of the create forms.
 */
public class CommUtils {

    private static final CommUtils INSTANCE = new CommUtils();

    private CommUtils() {
    }

    public static CommUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The milliseconds of a time written as a date ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
     * "yyyy-MM-dd") or already as milliseconds; 0 when it can't be read.
     */
    public long getMillSecondByTimestamp(String timestamp) {
        Date date = DateUtils.stringDateTimeToDate(timestamp);
        // A null date from the parser becomes 0L, so an unreadable text and the epoch itself give
        // the same result.
        return date == null ? 0L : date.getTime();
    }
}
