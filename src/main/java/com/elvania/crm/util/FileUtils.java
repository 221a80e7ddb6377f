/*
 * Works out file extensions and types, finds the app's download folder on external storage and the
 * files saved there, and opens files with other apps. Attachments of tasks, work reports and call
 * records are turned into MailAttachment objects so that one download screen serves them all.
 * openMailAttachment ties these together: it tries the attachment's own path, then the
 * saved-download name built by getSaveFileName and found by getFileInAppDir, and only then starts
 * MailAttachDownloadActivity. Saved names and link files both rest on the md5 hex digest at the
 * end.
 */
package com.elvania.crm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.data.model.call.CallRecordActionValue;
import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * File helpers: extensions and types, the app's download folders, opening files and turning the
 * attachments of the modules into mail attachments for the download screen.
 */
public class FileUtils {

    /**
     * Marks a download whose address is the attachment's source id.
     */
    public static final int ACTION_DOWNLOAD_BY_SOURCE = 10004;

    /**
     * Lower-case extensions without dots; they match because isPictrue lower-cases its input
     * before the lookup.
     */
    private static final List<String> PICTURE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    /**
     * Pictures plus documents, archives, audio, video and a few text formats; used only by
     * isFurrencyFile.
     */
    private static final List<String> COMMON_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "txt",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "wps", "rtf", "csv", "zip", "rar", "7z", "mp3", "amr", "wav",
            "aac", "m4a", "mp4", "3gp", "avi", "mov", "apk", "htm", "html", "xml", "vcf");

    private FileUtils() {
    }

    /**
     * True when at least one activity accepts a default intent with this action alone. No data or
     * type is set, so an action that needs data may report false.
     */
    public static boolean isIntentAvaliable(Context context, String action) {
        if (context == null || action == null) {
            return false;
        }
        Intent intent = new Intent(action);
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The extension of a name, path or address in lower case, without the dot; "" when it has none.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        String path = name;
        // A query string is cut off first so its dots don't count: "docs/Report.PDF?v=2" becomes
        // "docs/Report.PDF" and gives "pdf".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        // No dot, a dot only in a folder name such as "a.b/file", or a trailing dot all give "".
        if (dot < 0 || dot < slash || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getExtension(File file) {
        return file == null ? "" : getExtension(file.getName());
    }

    public static String getExtensionByFileName(String fileName) {
        return getExtension(fileName);
    }

    /**
     * True for the extension of a picture.
     */
    public static boolean isPictrue(String extension) {
        if (extension == null) {
            return false;
        }
        // Accepts ".PNG" as well as "png".
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        return PICTURE_EXTENSIONS.contains(ext.toLowerCase(Locale.US));
    }

    public static boolean isImageFile(String path) {
        return isPictrue(getExtension(path));
    }

    /**
     * True for an existing, readable, non-empty file of a common document, picture or media type.
     */
    public static boolean isFurrencyFile(File file) {
        // The checks short-circuit in order, so a missing, unreadable or empty file never reaches
        // the extension lookup.
        return file != null && file.isFile() && file.canRead() && file.length() > 0
                && COMMON_EXTENSIONS.contains(getExtension(file));
    }

    public static int getIconResId(String fileName) {
        // Only pictures get their own icon; every other type shares one.
        return isImageFile(fileName) ? R.mipmap.icon_file_image : R.mipmap.icon_file_others;
    }

    public static String getMimeType(File file) {
        String ext = getExtension(file);
        // A file without an extension, or of a type the map doesn't know, gets the generic binary
        // type.
        String mime = ext.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * The storage volumes the app may write to: the primary external storage first.
     */
    public static File[] getStorageDirectory() {
        // A LinkedHashSet drops a volume listed twice while keeping the primary storage first. The
        // app-specific folders follow in the order the system gives them.
        Set<File> dirs = new LinkedHashSet<File>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            dirs.add(primary);
        }
        Context context = MainApplication.getInstance().getContext();
        // getExternalFilesDirs(null) gives one app-specific folder per volume. Null entries, for
        // volumes that are not available, are skipped.
        File[] external = context.getExternalFilesDirs(null);
        if (external != null) {
            for (File dir : external) {
                if (dir != null) {
                    dirs.add(dir);
                }
            }
        }
        return dirs.toArray(new File[dirs.size()]);
    }

    /**
     * The free bytes of the volume holding the folder; 0 when it can't be read.
     */
    public static long getDirAvailableSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        try {
            // StatFs reports the bytes free to the app. If it throws for the path,
            // File.getUsableSpace gives the figure instead.
            StatFs stat = new StatFs(dir.getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return dir.getUsableSpace();
        }
    }

    /**
     * The folder of the app on the primary external storage (where downloads are kept).
     */
    public static String getHbyDataDir() {
        // The folder is named by the app_name_en string and is created on first use. The result of
        // mkdirs is not checked, so the path is returned even when the folder could not be made.
        File dir = new File(Environment.getExternalStorageDirectory(), MainApplication.getInstance().getString(R.string.app_name_en));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The name a download is saved under: the file name with a short digest of its source, so two
     * files of the same name from different sources don't overwrite each other.
     */
    public static String getSaveFileName(String fileName, String sourceId) {
        String name = fileName == null ? "file" : fileName;
        if (sourceId == null || sourceId.length() == 0) {
            return name;
        }
        // The digest goes before the extension so the saved file keeps its type. For example,
        // "report.pdf" with a source id becomes "report_" plus the first 8 hex digits plus ".pdf",
        // and "notes" becomes "notes_" plus the digits.
        String ext = getExtension(name);
        String base = ext.length() == 0 ? name : name.substring(0, name.length() - ext.length() - 1);
        String digest = md5(sourceId).substring(0, 8);
        return ext.length() == 0 ? base + "_" + digest : base + "_" + digest + "." + ext;
    }

    /**
     * The downloaded file of that name in the app's folder on any volume; null when there is none.
     */
    public static File getFileInAppDir(String saveFileName) {
        if (saveFileName == null) {
            return null;
        }
        String folder = MainApplication.getInstance().getString(R.string.app_name_en);
        // The name is sanitized on every lookup, so a download is found only if it was saved under
        // that sanitized name.
        String name = StringUtils.sanitizeFilename(saveFileName);
        // Each volume is tried as volume/app folder/name, in getStorageDirectory's order, and the
        // first regular file found wins.
        for (File storage : getStorageDirectory()) {
            File file = new File(new File(storage, folder), name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Where the file of an address is kept in the app's folder (it may not be there yet); null when
     * the storage can't be written.
     */
    public static File getFileWithLink(String url, String extension) {
        if (url == null) {
            return null;
        }
        // Link files live in the "im" subfolder and are named by the md5 of the whole address. The
        // same address therefore always maps to the same file, and different addresses get
        // different names.
        File dir = new File(getHbyDataDir(), "im");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String name = md5(url);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(dir, name);
    }

    /**
     * The file at the path, or null when there is none; with mustBeFile, a folder is no answer.
     */
    public static File isValidFile(String path, boolean mustBeFile) {
        if (path == null || path.length() == 0) {
            return null;
        }
        File file = new File(path);
        // With mustBeFile false, a folder's path is returned too.
        if (!file.exists() || (mustBeFile && !file.isFile())) {
            return null;
        }
        return file;
    }

    public static File isValidFile(String path) {
        return isValidFile(path, true);
    }

    /**
     * Opens the file with an app that views its type.
     */
    public static void openFile(File file, Activity activity) {
        if (file == null || activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer run in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A plain file Uri is handed to the other app, which reads the file through that path.
        intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Utils.showToast(R.string.file_open_fail);
        }
    }

    /**
     * Builds an install intent for a package file without starting it; the caller starts it.
     */
    public static Intent getApkFileIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Opens a downloaded attachment, or downloads it first on the download screen.
     */
    public static void openMailAttachment(Activity activity, MailAttachment attachment) {
        if (activity == null || attachment == null) {
            return;
        }
        // The order matters: a path the attachment already carries wins over an earlier download,
        // and only when both are missing is the file downloaded.
        File local = attachment.getFilePath() == null ? null : isValidFile(attachment.getFilePath());
        if (local == null) {
            local = getFileInAppDir(getSaveFileName(attachment.getFileName(), attachment.getSourceId()));
        }
        if (local != null) {
            openFile(local, activity);
            return;
        }
        Intent intent = new Intent(activity, MailAttachDownloadActivity.class);
        // The download screen gets the whole attachment, fetches it by its source id and is told
        // to open it afterwards.
        intent.putExtra("attachment", attachment);
        intent.putExtra("operation", "open");
        intent.putExtra("action", ACTION_DOWNLOAD_BY_SOURCE);
        activity.startActivity(intent);
    }

    public static MailAttachment toMailAttachment(TaskAttachment item) {
        MailAttachment attachment = new MailAttachment();
        attachment.setAttachId(item.getId());
        attachment.setFileName(item.getFileName());
        // The stored extension is preferred; without one, it is derived from the file name.
        attachment.setAttExtension(item.getFileExt() != null ? item.getFileExt() : getExtension(item.getFileName()));
        long size = item.getFileSize() == null ? 0L : item.getFileSize();
        attachment.setFileSize(size);
        attachment.setDisplaySize(NumberUtils.displayFileSize(size, 2));
        // The file address is preferred as source id, with the stored file id as fallback. This id
        // feeds getSaveFileName, so it decides the saved file's name.
        attachment.setSourceId(item.getFileUrl() != null ? item.getFileUrl() : item.getMongodbFileId());
        attachment.setFilePath(item.getFilePath());
        return attachment;
    }

    public static List<MailAttachment> toMailAttachments(List<TaskAttachment> items) {
        List<MailAttachment> attachments = new ArrayList<MailAttachment>();
        // A null list gives an empty list, never null.
        if (items != null) {
            for (TaskAttachment item : items) {
                attachments.add(toMailAttachment(item));
            }
        }
        return attachments;
    }

    public static MailAttachment toMailAttachmentFromWorkReport(WorkReportAttachment item) {
        MailAttachment attachment = new MailAttachment();
        attachment.setAttachId(item.getId());
        attachment.setFileName(item.getName());
        // Same mapping as for task attachments, read through the work report's own getters.
        attachment.setAttExtension(item.getFileExt() != null ? item.getFileExt() : getExtension(item.getName()));
        long size = item.getFilesize() == null ? 0L : item.getFilesize();
        attachment.setFileSize(size);
        attachment.setDisplaySize(NumberUtils.displayFileSize(size, 2));
        attachment.setSourceId(item.getFileUrl() != null ? item.getFileUrl() : item.getMongodbFileId());
        attachment.setFilePath(item.getFilePath());
        return attachment;
    }

    /**
     * The recording of a call as an attachment; its address is kept as the file path.
     */
    public static MailAttachment toMailAttachmentFromCallRecord(CallRecordActionValue record) {
        return callRecordAttachment(record.getSessionId(), record.getAudioUrl());
    }

    public static MailAttachment toMailAttachmentFromCallRecord(CallRecordDetail record) {
        return callRecordAttachment(record.getSessionId(), record.getAudioUrl());
    }

    private static MailAttachment callRecordAttachment(String sessionId, String audioUrl) {
        MailAttachment attachment = new MailAttachment();
        String ext = getExtension(audioUrl);
        // Session "s1" with "rec/a.amr" gives "s1.amr", and without an extension gives "s1.mp3".
        // Without a session the current time in milliseconds is used, so two calls may give
        // different names.
        String name = (sessionId == null ? String.valueOf(System.currentTimeMillis()) : sessionId) + "." + (ext.length() == 0 ? "mp3" : ext);
        attachment.setFileName(name);
        attachment.setAttExtension(ext.length() == 0 ? "mp3" : ext);
        attachment.setSourceId(audioUrl);
        attachment.setFilePath(audioUrl);
        // A recording's size isn't known here, so it is stored as 0 and shown as "0".
        attachment.setFileSize(0L);
        attachment.setDisplaySize("0");
        return attachment;
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zero digits, so the loop below pads back to 32 hex
            // characters. A digest whose first byte is 0x0a, for example, prints only 31 digits
            // before padding.
            String hex = new BigInteger(1, bytes).toString(16);
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
            return hex;
        } catch (Exception e) {
            // When the MD5 digest or UTF-8 is not available, the decimal hash code of the text is
            // returned instead.
            return String.valueOf(Math.abs(text.hashCode()));
        }
    }
}
