/*
 * Static device helpers that reach system services through MainApplication's context, so only
 * answerRingingCall needs a context from its caller. They read the Android id and the SIM's line
 * number, check connectivity and the ringer mode, and play the notification sound with a short
 * vibration. They also start calls, either through the system dialer or, when the "isSettingCall"
 * preference is on, through an intent the caller built. Missing permissions and absent services
 * end in empty or false results or a log entry rather than an exception to the caller.
 */
package com.elvania.crm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.elvania.crm.storage.MainApplication;

/**
 * Telephone and device helpers: the device id and number, the network, ringing and calls.
 */
public class PhoneUtils {

    private PhoneUtils() {
    }

    private static Context context() {
        return MainApplication.getInstance().getContext();
    }

    /**
     * The id of this device (the Android id).
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        // The Android id can be null, and callers then get "" instead.
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static TelephonyManager getPhoneInfo() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The device's own numbers, as far as the SIM tells them: [line 1, line 2]; "" where unknown.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String[] getDevicePhoneNumber() {
        // Index 0 receives the line-1 number with its prefix removed by
        // StringUtils.removePrefixOfNumber; this method never writes index 1, so it stays "".
        String[] numbers = {"", ""};
        // getLine1Number throws a SecurityException without the phone permissions; it is swallowed
        // here, and both entries stay "".
        try {
            TelephonyManager manager = getPhoneInfo();
            String line1 = manager == null ? null : manager.getLine1Number();
            if (line1 != null) {
                numbers[0] = StringUtils.removePrefixOfNumber(line1);
            }
        } catch (Exception e) {
            // the permission to read the number is missing
        }
        return numbers;
    }

    public static boolean isNetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // No active network yields null, so airplane mode, for example, gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the ringer is on (not silent or vibrate only).
     */
    public static boolean canRing() {
        AudioManager manager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Only normal mode counts; silent and vibrate-only both give false.
        return manager != null && manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Plays the notification sound and vibrates briefly.
     */
    public static void ringAndVibrator() {
        // One try covers both steps, so an exception while playing the sound also skips the
        // vibration.
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context(), uri);
            if (ringtone != null) {
                ringtone.play();
            }
            Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibrates for 300 milliseconds.
                vibrator.vibrate(300);
            }
        } catch (Exception e) {
            MainApplication.logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * Opens the dialer with the number.
     */
    public static void call(Activity activity, String number) {
        // A null activity or a number without text does nothing.
        if (activity == null || !StringUtils.hasLength(number)) {
            return;
        }
        // ACTION_DIAL only fills the number into the dialer for the user to press call. The number
        // is cleaned by StringUtils.getCleanNumber before it is put into the "tel:" URI.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + StringUtils.getCleanNumber(number)));
        activity.startActivity(intent);
    }

    /**
     * Calls through the app's own telephone when the user has it switched on (the intent opens its
     * dialing screen), else through the device's dialer with the intent's "calleeNbr".
     */
    public static void callHbyPhone(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        // The preference is stored as text and read through StringUtils.booleanValue.
        String callIsOn = MainApplication.getInstance().getPreferces().get("isSettingCall");
        if (StringUtils.booleanValue(callIsOn)) {
            activity.startActivity(intent);
        } else {
            // The device dialer path uses only the intent's "calleeNbr" extra; the rest of the
            // intent is ignored.
            call(activity, intent.getStringExtra("calleeNbr"));
        }
    }

    /**
     * Answers the ringing call where the system lets the app do so.
     */
    @SuppressLint("MissingPermission")
    public static void answerRingingCall(Context context) {
        // TelecomManager.acceptRingingCall exists only from API 26, so on older systems this
        // returns without answering.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            // Without the permission to answer calls, the system throws a SecurityException, which
            // is caught and logged.
            TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (manager != null) {
                manager.acceptRingingCall();
            }
        } catch (Exception e) {
            MainApplication.logger.error(Utils.getStackTrace(e));
        }
    }
}
