/*
 * Writes tagged debug messages to logcat and to a text file in the app's external-storage data
 * directory, gated by the static sDebug flag, which starts true. initLog must run before file
 * writing works: it stores the package name the file path needs, and it may reset sDebug from a
 * system property. The level methods log to logcat and then write the file synchronously on the
 * caller's thread, while writeFileLogWithNewThread writes only the file, on a new thread.
 */
package com.meizu.statsapp;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.statsapp.util.ReflectHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Debug logging to logcat and to a log file on external storage.
 */
public class UsageStatusLog {
	private static String sPackageName;
	public static boolean sDebug = true;
	private static final String TAG = "UsageStats_";
	
	public static String EXCEPTION_TAG = TAG+"Exception";

	public static void initLog(String packageName) {
		sPackageName = packageName;
		try {
			Object temp = ReflectHelper.invokeStatic("android.os.SystemProperties","get", new Object[] { "persist.meizu.usagestats.debug" });
			if (temp != null) {
				// Boolean.valueOf gives true only for "true" in any letter case, so any other
				// property value turns logging off; a null result or a reflection failure leaves
				// sDebug unchanged.
				sDebug = Boolean.valueOf(temp.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	public static final void trace(String tag, String msg) {
		if (sDebug) {
			Log.w(TAG+tag, msg);
			writeFileLog(tag, msg);
		}
	}
	

	public static final void d(String tag, String msg) {
		if (sDebug) {
			Log.d(TAG+tag, msg);
			writeFileLog(tag, msg);
		}
	}
	

	public static final void w(String tag, String msg) {
		if (sDebug) {
			Log.w(TAG+tag, msg);
			writeFileLog(tag, msg);
		}
	}
	

	public static final void e(String tag, String msg) {
		if (sDebug) {
			Log.e(TAG+tag, msg);
			writeFileLog(tag, msg);
		}
	}

	/**
	 * Appends to the log file; once it exceeds 128K it is overwritten.
	 */
	public static void writeFileLog(String tag, String msg) {
		try {
			if (TextUtils.isEmpty(sPackageName)) {
				Log.e(TAG, "cant get package name while write file log!");
			} else {
				boolean isAppend = true;
				String dirPathStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + sPackageName + "/";
				File dirPath = new File(dirPathStr);
				if (!dirPath.exists() || !dirPath.isDirectory()) {
					// mkdir creates only the last path level; when the file still cannot be made,
					// createNewFile returns false and the call ends, or it throws into the catch
					// below.
					dirPath.mkdir();
				}
				File saveFile = new File(dirPathStr + TAG + "sdk_log");
				if (!saveFile.exists()) {
					if (saveFile.createNewFile() == false) {
						return;
					}
				} else {
					// Once the file is over 131072 bytes the next message truncates it, so at
					// 131073 bytes the file is rewritten to hold only that one new line.
					if (saveFile.length() > (128 * 1024)) {
						isAppend = false;
					}
				}

				Calendar CD=Calendar.getInstance();
				int YY=CD.get(Calendar.YEAR);
				// Calendar.MONTH counts from zero, hence the +1.
				int MM=CD.get(Calendar.MONTH)+1;
				int DD=CD.get(Calendar.DATE);
				int HH=CD.get(Calendar.HOUR_OF_DAY);
				int NN=CD.get(Calendar.MINUTE);
				int SS=CD.get(Calendar.SECOND);

				StringBuilder logMsg = new StringBuilder();
				// Each line takes the form UsageStats_<tag>[yyyy-MM-dd HH:mm:ss]<msg>.
				logMsg.append(TAG+tag);
				logMsg.append("[");
				String szTime=String.format("%04d-%02d-%02d %02d:%02d:%02d",YY,MM,DD,HH,NN,SS);
				logMsg.append(szTime);
				logMsg.append("]");
				logMsg.append(msg);
				logMsg.append("\n");

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(saveFile, isAppend);
					// getBytes uses the platform default charset.
					out.write(logMsg.toString().getBytes());
				} finally {
					if (out != null)
						out.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts one thread per call with no ordering between calls, and it skips the sDebug check
	 * that the level methods make.
	 */
	public static void writeFileLogWithNewThread(final String tag, final String msg) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				writeFileLog(tag, msg);
			}
		});
		t.start();
	}
}
