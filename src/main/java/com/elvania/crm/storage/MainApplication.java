/*
 * Serves as the process-wide hub that screens and helpers reach through the static getInstance(),
 * which returns this object once onCreate has run. onCreate sets up crash handling, the image
 * loader, the database helper and push in a fixed order, and the getters rebuild the preferences
 * and inflater if they are missing. A synchronized list tracks open activities by identity and
 * lets them be found or removed by class name and hash code. The logout and restart paths empty
 * that list before they launch a new first screen from the application context.
 */
package com.elvania.crm.storage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.elvania.crm.activity.MarketingPromotionActivity;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.util.AppCrashHandler;
import com.elvania.crm.util.CleanLoginDataUtil;
import com.elvania.crm.util.PushHelper;
import com.elvania.crm.util.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application: holds the preferences, the inflater and the list of open activities, and sets
 * going at start what the screens expect to be ready (crash handler, image loader, database).
 */
public class MainApplication extends Application {

    /**
     * Turns the detailed debug logging of some helpers on.
     */
    public static boolean logger_switch_on = false;

    public static Logger logger = LoggerFactory.getLogger(MainApplication.class);

    /**
     * Null until onCreate runs; it is set there and never cleared.
     */
    private static MainApplication instance;

    private PrefercesService preferces;
    private LayoutInflater inflater;
    /**
     * Guarded by this object's lock: every method that touches the list is synchronized.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything started below that calls getInstance() already sees this
        // object.
        instance = this;
        AppCrashHandler.initialize(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferces = new PrefercesService();
        initImageLoader();
        // Called only to create the shared helper early; a failure is logged so that start-up
        // continues without it.
        try {
            DBHelper.getInstance();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        PushHelper.registerPush(this);
    }

    private void initImageLoader() {
        // Returns early when the loader is already set up, so a second call never replaces its
        // configuration.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory at the cost of
        // transparency.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // LIFO loads the most recently requested image first, MD5 names keep disk cache file names
        // valid for any URL, and only one size of each image is held in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(config);
    }

    public PrefercesService getPreferces() {
        // Rebuilt on demand in case a caller arrives before onCreate has set it.
        if (preferces == null) {
            preferces = new PrefercesService();
        }
        return preferces;
    }

    public Context getContext() {
        // Falls back to this object when no application context is returned.
        return getApplicationContext() != null ? getApplicationContext() : this;
    }

    public LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return inflater;
    }

    public synchronized void addActivity(Activity activity) {
        // Null and a second add of the same instance are ignored, so the list holds each activity
        // at most once.
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * True when a screen of the same class is already open.
     */
    public synchronized boolean containsActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        for (Activity open : activities) {
            // Compares classes, not instances: a different screen object of the same class counts
            // as open.
            if (open.getClass().equals(activity.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an open activity by its class name (full or local) and hash code.
     */
    public synchronized Activity getActivity(String className, int hashCode) {
        for (Activity activity : activities) {
            // The name and the hash code must both match, so only the instance registered under
            // that hash is returned; null when none matches.
            if (matches(activity, className) && activity.hashCode() == hashCode) {
                return activity;
            }
        }
        return null;
    }

    public synchronized void removeActivity(String className, int hashCode) {
        Iterator<Activity> iterator = activities.iterator();
        // Every match is removed through the iterator, the only way to drop elements during the
        // loop without a ConcurrentModificationException.
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (matches(activity, className) && activity.hashCode() == hashCode) {
                iterator.remove();
            }
        }
    }

    private static boolean matches(Activity activity, String className) {
        String name = activity.getClass().getName();
        // "com.elvania.crm.activity.StartActivity" matches both its full name and "StartActivity";
        // the leading dot stops "tartActivity" from matching it. A null className matches nothing.
        return name.equals(className) || (className != null && name.endsWith("." + className));
    }

    /**
     * Finishes every open activity and empties the list.
     */
    public synchronized void removeAllActivities() {
        // Loops over a copy, so a removal from the list while an activity finishes cannot disturb
        // the loop; activities already finishing are left alone.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared regardless, so the list is empty afterwards even for activities that have not
        // yet removed themselves.
        activities.clear();
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Logged, and the caller gets null.
            logger.error(Utils.getStackTrace(e));
            return null;
        }
    }

    public String getCurrentVersion() {
        PackageInfo packageInfo = getPackageInfo();
        // Empty string instead of null when the package information can't be read.
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    public void clearPrefercesAndforwardLogin(Context context) {
        clearPrefercesAndforwardLogin(context, false);
    }

    /**
     * Clears the login data, closes the open screens and opens the login screen; kickout tells it
     * the account was signed in elsewhere.
     */
    public void clearPrefercesAndforwardLogin(final Context context, final boolean kickout) {
        // The screens are closed and the login opened only inside the callback, after
        // cleanLoginData reports that it is done.
        CleanLoginDataUtil.cleanLoginData(getContext(), new CleanLoginDataUtil.CleanCallBack() {
            @Override
            public void cleanBack() {
                removeAllActivities();
                Bundle bundle = new Bundle();
                // The login screen receives these two values as extras.
                bundle.putInt("operation", 1);
                bundle.putBoolean("kickout", kickout);
                Intent intent = new Intent(getContext(), PreLoginActivity.class);
                intent.putExtras(bundle);
                // NEW_TASK is required because the start comes from the application context, not
                // from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Clears the login data of a trial user and opens the marketing screen.
     */
    public void clearPrefercesAndforwardMarketing(final Context context) {
        CleanLoginDataUtil.cleanLoginData(getContext(), new CleanLoginDataUtil.CleanCallBack() {
            @Override
            public void cleanBack() {
                // Same order as the login path: close the tracked screens first, then start the
                // new one in a new task.
                removeAllActivities();
                Intent intent = new Intent(getContext(), MarketingPromotionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Closes every screen and starts the app again from its start screen.
     */
    public void reStartApp() {
        removeAllActivities();
        Intent intent = new Intent(getContext(), StartActivity.class);
        // CLEAR_TOP also drops any screens above an existing StartActivity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
    }
}
