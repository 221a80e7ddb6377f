/*
 * Gathers static helpers that the screens share: toasts, the single waiting dialog, stack-trace
 * text, version and brand checks, a double-click guard, lenient number parsing and formatting,
 * file-provider addresses and data clearing. Everything that touches the UI goes through
 * runOnMain, so callers may use it from any thread. The current dialog lives in the static
 * waitDialog, and showing a new one always dismisses the previous one first, so only one is
 * tracked at a time. The toast, address and clearing helpers read the app context from
 * MainApplication, so the application must already be set up when they are called.
 */
package com.elvania.crm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.Toast;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.widget.customer.WaitDialogFragment;
import com.elvania.saas.crm.R;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Common helpers: toasts, the waiting dialog, stack traces, versions and number parsing.
 */
public class Utils {

    /**
     * Fragment tag under which every waiting dialog is added to the activity's fragment manager.
     */
    private static final String WAIT_DIALOG_TAG = "utils_wait_dialog";
    /**
     * Bound to the main looper, so runnables posted from background threads run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A single instance for the whole process: every caller of getList receives this same list, so
     * its contents stay in place across screens until a caller clears them.
     */
    private static final List<Object> SHARED_LIST = new ArrayList<Object>();

    /**
     * The dialog shown last. It is read and written only inside runnables passed to runOnMain, so
     * it is only ever touched on the main thread.
     */
    private static WaitDialogFragment waitDialog;
    /**
     * Time of the previous isFastDoubleClick call, guarded by the class lock because that method
     * is static synchronized.
     */
    private static long lastClickTime;

    private Utils() {
    }

    /**
     * The returned text includes any cause chain. A null throwable gives an empty string, so
     * callers can log the result without checking for null first.
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Toast needs a looper thread, so the toast is always built and shown on the main thread,
     * whatever thread calls this.
     */
    public static void showToast(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final int resId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getInstance().getContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Tells the user the account lacks the right for what was asked.
     */
    public static void showNoPrivilegesTips() {
        showToast(R.string.common_no_privilege);
    }

    /**
     * These overloads default cancelable to true and the tip to null.
     */
    public static void showDialog(FragmentActivity activity) {
        showDialog(activity, true, null);
    }

    public static void showDialog(FragmentActivity activity, boolean cancelable) {
        showDialog(activity, cancelable, null);
    }

    public static void showDialog(FragmentActivity activity, String tip) {
        showDialog(activity, true, tip);
    }

    /**
     * Shows the waiting spinner over the activity; a null or finishing activity shows nothing.
     */
    public static void showDialog(final FragmentActivity activity, final boolean cancelable, final String tip) {
        // This check runs on the caller's thread, before the work is posted.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    // On the main thread this dismiss runs inline, so the old dialog is removed
                    // and waitDialog is cleared before the new dialog is stored; at most one
                    // spinner stays tracked.
                    dismissDialog();
                    FragmentManager manager = activity.getSupportFragmentManager();
                    WaitDialogFragment dialog = WaitDialogFragment.newInstance();
                    dialog.setCancelable(cancelable);
                    dialog.setSpinnerTip(tip);
                    // commitAllowingStateLoss lets the add go through even after the activity has
                    // saved its state, where commit would throw.
                    manager.beginTransaction().add(dialog, WAIT_DIALOG_TAG).commitAllowingStateLoss();
                    // Stored only once the add has succeeded. If the add throws, waitDialog stays
                    // null because the dismiss above already cleared it.
                    waitDialog = dialog;
                } catch (Exception e) {
                    MainApplication.logger.error(getStackTrace(e));
                }
            }
        });
    }

    public static void dismissDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The field is cleared before dismissing, so a failing dismiss or a repeated call
                // never acts on the same fragment twice.
                Fragment dialog = waitDialog;
                waitDialog = null;
                if (dialog != null) {
                    try {
                        ((WaitDialogFragment) dialog).dismissAllowingStateLoss();
                    } catch (Exception e) {
                        MainApplication.logger.error(getStackTrace(e));
                    }
                }
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline, which keeps it in order with the caller's
        // own code; from any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    /**
     * The list that screens share while one hands products to another.
     */
    public static List getList() {
        return SHARED_LIST;
    }

    /**
     * Takes versionCode from the package manager and raises it to at least 1; any failure, such as
     * a missing package, also gives 1.
     */
    public static int getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode < 1 ? 1 : info.versionCode;
        } catch (Exception e) {
            return 1;
        }
    }

    public static boolean isVersion(int sdkVersion) {
        // For example, isVersion(21) is true on Lollipop and every later release.
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    public static boolean isBrand(String brand) {
        // Matches either the brand or the manufacturer, ignoring case; a null brand gives false.
        return brand != null && (brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER));
    }

    /**
     * True for a second click within half a second of the last one.
     */
    public static synchronized boolean isFastDoubleClick() {
        // Calls at 1000 and 1300 ms give a delta of 300, so the result is true; calls at 1000 and
        // 1600 ms give false. Every call updates lastClickTime, so a third click 300 ms after the
        // second is also true. On the very first call the delta is the whole clock value, so the
        // result is false.
        long time = System.currentTimeMillis();
        long delta = time - lastClickTime;
        lastClickTime = time;
        return delta > 0 && delta < 500;
    }

    /**
     * True when the integer part of the number has more than ten digits.
     */
    public static boolean isOverLength(String value) {
        if (value == null) {
            return false;
        }
        // After trimming and removing one sign, "-12345678901" has 11 integer digits and gives
        // true, while "1234567890.55" has 10 and gives false.
        String number = value.trim();
        if (number.startsWith("-") || number.startsWith("+")) {
            number = number.substring(1);
        }
        int point = number.indexOf('.');
        String integerPart = point < 0 ? number : number.substring(0, point);
        return integerPart.length() > 10;
    }

    /**
     * This and the next two parsers trim the text first. Null, blank or malformed input gives 0,
     * because the NullPointerException from trim is caught as well, so a parse failure cannot be
     * told apart from a real 0.
     */
    public static double parseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0d;
        }
    }

    public static float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Groups the digits by thousands: 1234567 gives "1,234,567".
     */
    public static String thousandBitSep(long number) {
        return new DecimalFormat("#,###").format(number);
    }

    public static String thousandBitSep(double number) {
        // Shows up to two decimals and drops trailing zeros: 1234.5 gives "1,234.5" and 1234.567
        // gives "1,234.57". The symbols follow the default locale.
        return new DecimalFormat("#,##0.##").format(number);
    }

    /**
     * Makes a list inside a scrolling view as tall as all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListUtil.setListViewHeightBasedOnChildren(listView);
    }

    /**
     * The file's address another app (a camera) may be let write to: the app's file provider's
     * content address, as file addresses may not leave the app from Android N on.
     */
    public static Uri getFileUri(File file) {
        Context context = MainApplication.getInstance().getContext();
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared in the manifest; otherwise getUriForFile throws IllegalArgumentException.
        return android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Deletes the cached files (images, downloads) of the app.
     */
    public static void clearCache() {
        Context context = MainApplication.getInstance().getContext();
        deleteChildren(context.getCacheDir());
        // The external cache directory can be null when there is no external storage;
        // deleteChildren ignores null.
        deleteChildren(context.getExternalCacheDir());
    }

    /**
     * Deletes the app's own files and databases.
     */
    public static void clearAppData() {
        Context context = MainApplication.getInstance().getContext();
        deleteChildren(context.getFilesDir());
        // The path for "x" is requested only to find the databases directory, so that file does
        // not have to exist.
        File dbDir = context.getDatabasePath("x").getParentFile();
        deleteChildren(dbDir);
    }

    /**
     * Empties the tree depth-first, because File.delete fails on a directory that is not empty.
     * The directory itself is kept, and deletions that fail are ignored.
     */
    private static void deleteChildren(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            file.delete();
        }
    }
}
