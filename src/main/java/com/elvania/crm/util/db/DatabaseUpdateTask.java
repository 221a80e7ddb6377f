/*
 * Runs the upgrade off the main thread. onPreExecute reports the total number of steps, and
 * doInBackground then creates, drops and rebuilds tables in that order, publishing a running count
 * after each step. The first exception stops the remaining steps and is handed to onPostExecute,
 * which reports it and then always reports completion. Listener calls run on the main thread.
 * Tables are created through ORMLite's ConnectionSource but copied and dropped through the raw
 * SQLiteDatabase, so both must refer to the same database.
 */
package com.elvania.crm.util.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.elvania.crm.util.Utils;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries out an upgrade plan: creates the new tables, drops the tables no class has any more, and
 * rebuilds each changed table (the old one is renamed, the new one created, the kept columns
 * copied over, the old one dropped). The listener hears the number of steps, each step done, an
 * error and the end.
 */
public class DatabaseUpdateTask extends AsyncTask<Void, Integer, Exception> {

    private final Logger logger = LoggerFactory.getLogger(DatabaseUpdateTask.class);

    private final SQLiteDatabase database;
    private final ConnectionSource connectionSource;
    private final DatabaseInfo info;
    private final DBUtils.OnDatabaseUpdateLitener listener;

    public DatabaseUpdateTask(SQLiteDatabase database, ConnectionSource connectionSource, DatabaseInfo info,
            DBUtils.OnDatabaseUpdateLitener listener) {
        this.database = database;
        this.connectionSource = connectionSource;
        this.info = info;
        this.listener = listener;
    }

    /**
     * A null list counts as zero steps, matching how doInBackground skips null lists.
     */
    private static int size(List<TableInfo> tables) {
        return tables == null ? 0 : tables.size();
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            // For example, 2 creates, 1 drop and 3 rebuilds give 6, and progress then runs from 1
            // to 6.
            listener.onPreUpdate(size(info.getCreateTables()) + size(info.getDeleteTables()) + size(info.getUpdateTables()));
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        int count = 0;
        try {
            if (info.getCreateTables() != null) {
                for (TableInfo table : info.getCreateTables()) {
                    if (table.getClazz() != null) {
                        TableUtils.createTableIfNotExists(connectionSource, table.getClazz());
                    }
                    // An entry without a class is still counted, so the progress count reaches the
                    // total.
                    publishProgress(++count);
                }
            }
            if (info.getDeleteTables() != null) {
                for (TableInfo table : info.getDeleteTables()) {
                    // Names are bracketed so that SQLite accepts names containing spaces or
                    // keywords.
                    database.execSQL("DROP TABLE IF EXISTS [" + table.getTableName() + "]");
                    publishProgress(++count);
                }
            }
            if (info.getUpdateTables() != null) {
                for (TableInfo table : info.getUpdateTables()) {
                    rebuild(table);
                    publishProgress(++count);
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
            return e;
        }
        return null;
    }

    private void rebuild(TableInfo table) throws Exception {
        // A renamed table is read from its former name.
        String source = table.getOldTableName() != null ? table.getOldTableName() : table.getTableName();
        // For "customer" this is "_temp_customer"; any leftover table with that name is dropped
        // first so the rename cannot clash.
        String temp = "_temp_" + table.getTableName();
        // If a step throws, endTransaction runs without setTransactionSuccessful, so the
        // transaction is rolled back and the exception ends doInBackground.
        database.beginTransaction();
        try {
            database.execSQL("DROP TABLE IF EXISTS [" + temp + "]");
            database.execSQL("ALTER TABLE [" + source + "] RENAME TO [" + temp + "]");
            TableUtils.createTable(connectionSource, table.getClazz());
            String classColumns = table.getClassColumns();
            String tableColumns = table.getTableColumns();
            // When either column list is empty, no rows are copied and the table is rebuilt empty.
            if (classColumns != null && classColumns.length() > 0 && tableColumns != null && tableColumns.length() > 0) {
                // The two lists are paired by position: each new column receives the old column,
                // or the '' literal, at the same place in the other list.
                database.execSQL("INSERT INTO [" + table.getTableName() + "] (" + classColumns + ") SELECT " + tableColumns
                        + " FROM [" + temp + "]");
            }
            database.execSQL("DROP TABLE IF EXISTS [" + temp + "]");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null && values.length > 0) {
            listener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (listener != null) {
            if (error != null) {
                // onCompleteUpdate follows even after an error.
                listener.onError(error);
            }
            listener.onCompleteUpdate();
        }
    }
}
