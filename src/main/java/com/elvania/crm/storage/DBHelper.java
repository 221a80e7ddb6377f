/*
 * Keeps one shared ORMLite SQLite helper for the app and reports to a listener when opening the
 * database has finished any schema work. checkAndUpdate rebuilds the helper, stores the listener
 * and opens the database, which triggers the framework callbacks in turn: onConfigure, then
 * onCreate or onUpgrade when needed, then onOpen. Each callback path that ends the work calls
 * onCompleteUpdate, either directly or through DatabaseUpdateTask. The two class lists decide
 * which tables are created and which are emptied, and createTables and clearTables walk them one
 * table at a time.
 */
package com.elvania.crm.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.netease.notification.CustomNotification;
import com.netease.notification.Messages;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.AdministrativeRegion;
import com.elvania.crm.data.model.AuthzApp;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Shortcut;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.approval.Approval;
import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.data.model.attendance.AttendanceCheckingData;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.data.model.call.CallRecord;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.CustDocument;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.CommentContent;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicApprove;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.dynamic.DynamicGroup;
import com.elvania.crm.data.model.dynamic.DynamicLocation;
import com.elvania.crm.data.model.dynamic.DynamicType;
import com.elvania.crm.data.model.dynamic.Stream;
import com.elvania.crm.data.model.dynamic.Topic;
import com.elvania.crm.data.model.dynamic.TopicType;
import com.elvania.crm.data.model.form.Form;
import com.elvania.crm.data.model.mail.Accounts;
import com.elvania.crm.data.model.mail.ContactBox;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.mail.MailBox;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.mail.MailPreview;
import com.elvania.crm.data.model.mail.MailUnreadCount;
import com.elvania.crm.data.model.task.Content;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.data.model.task.ScheduleTask_Employee;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.data.model.task.TaskComment;
import com.elvania.crm.data.model.task.TaskDynamic;
import com.elvania.crm.data.model.task.TaskStream;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.data.model.workreport.ScheduleWorkReportCopyEmployee;
import com.elvania.crm.data.model.workreport.ScheduleWorkReportReadEmployee;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.data.model.workreport.WorkReportSaveReadEmployee;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.db.DBUtils;
import com.elvania.crm.util.db.DatabaseInfo;
import com.elvania.crm.util.db.DatabaseUpdateTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    private Logger                          logger      = LoggerFactory.getLogger(DBHelper.class);
    /**
     * Read by onConfigure, onOpen and onUpgrade, so it must be set before the database is first
     * opened; it may stay null, and every callback checks for that.
     */
    private DBUtils.OnDatabaseUpdateLitener listener;
    /**
     * Shared singleton; checkAndUpdate and releaseResource replace or drop it directly.
     */
    private static DBHelper                 instance;

    /**
     * The version given here is compared with the stored database version to choose between
     * onCreate, onUpgrade or neither.
     */
    private DBHelper(Context context, int version) {
        super(context, Common.DATABASE_NAME, null, version);
    }

    public void setLitener(DBUtils.OnDatabaseUpdateLitener listener) {
        this.listener = listener;
    }

    /**
     * Lazily builds the helper with the value from Utils.getVersion as the schema version; the
     * second null check inside the lock stops two racing threads from each building a helper.
     */
    public static DBHelper getInstance() {
        if (null == instance) {
            synchronized (DBHelper.class) {
                if (null == instance) {
                    Context context = MainApplication.getInstance();
                    int version = Utils.getVersion(context);
                    instance = new DBHelper(context, version);
                }
            }
        }
        return instance;
    }

    /**
     * 释放数据库资源
     */
    public static void releaseResource() {
        // Only drops the reference without closing the helper, so the next getInstance call builds
        // a fresh one.
        instance = null;
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        super.onConfigure(database);
        // No upgrade pending on a new database or when the stored version is not older than the app version
        int version = Utils.getVersion(MainApplication.getInstance());
        int current = database.getVersion();
        // For example, stored version 5 and app version 5 notifies here, while stored 4 and app 5
        // leaves notification to onUpgrade; a brand-new database (0) is notified here, before
        // onCreate runs.
        if ((current == 0 || current >= version) && null != listener) {
            listener.onCompleteUpdate();
        }
    }

    /**
     * Entry point for the open-and-upgrade sequence: the caller learns the database is ready only
     * through the listener.
     */
    public static void checkAndUpdate(DBUtils.OnDatabaseUpdateLitener litener) {
        try {
            // Clearing first forces a new helper, so the listener is attached to the instance that
            // will actually open the database.
            instance = null;
            instance = getInstance();
            instance.setLitener(litener);
            // Opening is what runs onConfigure, onCreate or onUpgrade, and onOpen, all of which
            // read the listener set just above.
            instance.getReadableDatabase();
        } catch (Exception e) {
            Log.e("DBHelper", Utils.getStackTrace(e));
            // Any failure still completes the callback, so a caller waiting for onCompleteUpdate
            // is not left waiting.
            if (null != litener) {
                litener.onCompleteUpdate();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A new database gets every table from getCreateTables; the listener was already notified
        // in onConfigure.
        createTables(connectionSource);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // onConfigure is only invoked by the framework from Jelly Bean on, so older devices are
        // notified here instead.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && null != listener) {
            listener.onCompleteUpdate();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            logger.debug("oldVersion:" + oldVersion + " newVersion:" + newVersion);
            // DBUtils compares the live schema with the entity classes in getCreateTables; a null
            // result means no table needs changing.
            DatabaseInfo info = DBUtils.getDatabaseUpdateInfo(database, getCreateTables());
            if (null != info) {
                logger.debug("<<=====数据库有更新=====>>");
                // Looper.prepare throws if the thread already has a Looper, so it is only called
                // when this thread has none, before DatabaseUpdateTask is built and run.
                if (null == Looper.myLooper()) {
                    Looper.prepare();
                }
                // In this branch the listener is handed to the task and is not notified by this
                // method.
                new DatabaseUpdateTask(database, connectionSource, info, listener).execute();
            } else {
                logger.debug("<<=====数据库无更新=====>>");
                if (null != listener) {
                    listener.onCompleteUpdate();
                }
            }
        } catch (Exception e) {
            // An error during the check still notifies the listener, the same way the no-update
            // branch does.
            logger.error(Utils.getStackTrace(e));
            if (null != listener) {
                listener.onCompleteUpdate();
            }
        }
    }

    /**
     * Entity classes that must exist as tables; it also serves as the reference schema for
     * onUpgrade.
     */
    private Class<?>[] getCreateTables() {
        return new Class<?>[] { Department.class, Employee.class, MailItem.class, MailUnreadCount.class, ManageUser.class, com.elvania.crm.data.model.Module.class,
            MailPreview.class, MailBox.class, MailAttachment.class, Accounts.class, CustomerContact.class, Dynamic.class, DynamicApprove.class,
            DynamicLocation.class, Topic.class, DynamicContent.class, Stream.class, DynamicType.class, TopicType.class, ContentFile.class,
            Comment.class, Customer.class, ScheduleTask.class, ScheduleTask_Employee.class, TaskAttachment.class, Right.class, ContactBox.class,
            CustDocument.class, UserDetail.class, CboValue.class, TaskDynamic.class, TaskComment.class, Content.class, TaskStream.class, Form.class,
            Approval.class, ApproveOpinion.class, Territories.class, CustomNotification.class, Shortcut.class, Login.class, Tenant.class,
            CommentContent.class, DynamicGroup.class, MailContact.class, AttendanceCheckingData.class, AdministrativeRegion.class, TrailInfo.class,
            ScheduleWorkReport.class, CallRecord.class, CallContact.class, ScheduleWorkReportReadEmployee.class,
            ScheduleWorkReportCopyEmployee.class, WorkReportAttachment.class, AuthzApp.class, WorkReportSaveReadEmployee.class };
    }

    /**
     * Tables emptied by clearTables; Department, Employee, CustomerContact, Right, UserDetail,
     * CboValue, Login and Tenant are absent, so their rows survive a clear.
     */
    private Class<?>[] getClearTables() {
        return new Class<?>[] { MailItem.class, MailUnreadCount.class, ManageUser.class, com.elvania.crm.data.model.Module.class, MailPreview.class, MailBox.class,
            MailAttachment.class, Messages.class, Accounts.class, Dynamic.class, DynamicApprove.class, DynamicLocation.class, Topic.class,
            DynamicContent.class, Stream.class, DynamicType.class, TopicType.class, ContentFile.class, Comment.class, Customer.class,
            ScheduleTask.class, ScheduleTask_Employee.class, TaskAttachment.class, ContactBox.class, CustDocument.class, TaskDynamic.class,
            TaskStream.class, TaskComment.class, Content.class, Form.class, Approval.class, ApproveOpinion.class, Territories.class,
            CustomNotification.class, Shortcut.class, CommentContent.class, DynamicGroup.class, MailContact.class, AttendanceCheckingData.class,
            AdministrativeRegion.class, TrailInfo.class, ScheduleWorkReport.class, CallRecord.class, CallContact.class,
            ScheduleWorkReportReadEmployee.class, ScheduleWorkReportCopyEmployee.class, WorkReportAttachment.class, AuthzApp.class,
            WorkReportSaveReadEmployee.class };
    }

    public void createTables(ConnectionSource connectionSource) {
        // The set removes repeated classes, but HashSet order is unspecified, so tables are not
        // created in the order listed.
        Set<Class<?>> tablesSet = new HashSet<Class<?>>();
        tablesSet.addAll(Arrays.asList(getCreateTables()));

        for (Class<?> table : tablesSet) {
            try {
                // Existing tables are left as they are, and one failure is logged without stopping
                // the rest.
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (Exception e) {
                logger.error("createTables: " + Utils.getStackTrace(e));
            }
        }
    }

    /**
     * Deletes every row of each table in getClearTables while keeping the tables themselves; it
     * uses this helper's own connection source, so the database should already be open.
     */
    public void clearTables() {
        Set<Class<?>> tablesSet = new HashSet<Class<?>>();
        tablesSet.addAll(Arrays.asList(getClearTables()));

        ConnectionSource connectionSource = this.getConnectionSource();

        for (Class<?> table : tablesSet) {
            try {
                // Failures are logged per table and the loop carries on, so a partial clear is
                // possible.
                TableUtils.clearTable(connectionSource, table);
            } catch (Exception e) {
                logger.error("clearTables: " + Utils.getStackTrace(e));
            }
        }
    }

}
