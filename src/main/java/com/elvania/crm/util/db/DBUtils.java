/*
 * Compares the tables and columns declared on annotated entity classes with what an SQLite
 * database actually holds, and works out which tables must be created, dropped or rebuilt.
 * getDatabaseUpdateInfo drives the process. It reads table descriptors from the DatabaseTable and
 * DatabaseTableChange annotations and lists the database's tables from sqlite_master, then feeds
 * both into separate create, delete and update checks. The update check pairs each class column
 * with its current table column, or with a quoted empty literal, in two parallel comma-separated
 * strings, and also collects the table columns to drop. All catch blocks log the stack trace
 * rather than rethrowing, so a failed step yields empty or partial lists.
 */
package com.elvania.crm.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {

    /**
     * Every catch block in this class writes the exception's stack trace here.
     */
    private static Logger logger = LoggerFactory.getLogger(DBUtils.class);

    /**
     * Returns null both when nothing differs and when an exception escapes the steps, so a
     * non-null result always holds at least one non-empty list. Every helper only runs read
     * queries against db. A null or empty class array leaves classTables empty, so every database
     * table except the two system tables is reported for deletion.
     */
    public static DatabaseInfo getDatabaseUpdateInfo(SQLiteDatabase db, Class<?>[] clazzs) {
        try {
            List<TableInfo> classTables = getTableInfoFromClass(clazzs);
            List<TableInfo> databaseTables = getTableInfoFromDatabase(db);
            List<TableInfo> createTables = getCreateTables(db, classTables);
            // Deletion is judged against the plain list of database table names, while creation
            // and update query db table by table.
            List<TableInfo> deleteTables = getDeleteTables(databaseTables, classTables);
            List<TableInfo> updateTables = getUpdateTables(db, classTables);
            // One non-empty list is enough to return a result, and the other lists are passed
            // along even when empty.
            if ((createTables != null && createTables.size() > 0)
                    || (deleteTables != null && deleteTables.size() > 0)
                    || (updateTables != null && updateTables.size() > 0)) {
                return new DatabaseInfo(createTables, deleteTables, updateTables);
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * 获得要新增的表
     */
    private static List<TableInfo> getCreateTables(SQLiteDatabase db, List<TableInfo> classTables) {
        // For classes without DatabaseTableChange both names are equal, so only the current name
        // matters. If the existence check throws for one table, the error is logged and that table
        // is skipped rather than added.
        List<TableInfo> createTables = new ArrayList<TableInfo>();
        if (db != null && classTables != null) {
            for (TableInfo table : classTables) {
                String tableName = table.getTableName();
                String oldTableName = table.getOldTableName();
                try {
                    // 现在和以前都不存在此表则说明是新增表
                    if (!tabbleIsExist(db, tableName) && !tabbleIsExist(db, oldTableName)) {
                        createTables.add(table);
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
            }
        }
        return createTables;
    }

    /**
     * Builds, for each class table, an update descriptor whose classColumns and tableColumns
     * strings line up position by position. For example, class column a with old table column b
     * gives [a] and [b] at the same index, and a column missing from the table gives [a] against
     * ''. A table is reported only if it was renamed, any position differs, the table has extra
     * columns, or a generated-id column is absent. One exception ends the whole loop, so the
     * tables after it are not checked.
     */
    private static List<TableInfo> getUpdateTables(SQLiteDatabase db, List<TableInfo> classTables) {
        List<TableInfo> updateTables = new ArrayList<TableInfo>();
        if (db != null && classTables != null) {
            try {
                for (TableInfo table : classTables) {
                    TableInfo tableUpdateInfo = new TableInfo();
                    tableUpdateInfo.setClazz(table.getClazz());
                    String tableName = table.getTableName();
                    String oldTableName = table.getOldTableName();
                    // The old name is kept only while a table by that name still exists, and
                    // columns are then read from that old table. Otherwise they are read from the
                    // current one.
                    if (!tabbleIsExist(db, oldTableName)) {
                        oldTableName = null;
                    }
                    tableUpdateInfo.setTableName(tableName);
                    tableUpdateInfo.setOldTableName(oldTableName);
                    StringBuilder classColumnsBuilder = new StringBuilder();
                    StringBuilder tableColumnsBuilder = new StringBuilder();
                    // 获得表的所有字段
                    Class<?> clazz = table.getClazz();
                    List<Column> columnInfoFromClass = getColumnsFromClass(clazz);
                    // For a table not yet in the database this returns null, so the comparison
                    // block is skipped and both builders stay empty. A brand-new table is
                    // therefore not reported as an update.
                    String[] columnInfoFromTable = getColumnsFromDatabase(db,
                            oldTableName != null ? oldTableName : tableName);
                    // Set when a generated-id column is missing from the table. Such a column is
                    // left out of both lists instead of being paired with ''.
                    boolean newGeneratedId = false;
                    if (columnInfoFromClass != null && columnInfoFromTable != null) {

                        // 判断字段是否有改变
                        for (Column classColumn : columnInfoFromClass) {
                            String name = classColumn.getName();
                            String oldName = classColumn.getOldName();
                            boolean generatedId = classColumn.isGeneratedId();
                            boolean nameExit = false;
                            boolean oldNameExit = false;
                            // The table's columns are searched only when oldName is non-null, and
                            // the loop stops early once both the new and the old name are found.
                            if (oldName != null) {
                                for (String tabaleColumn : columnInfoFromTable) {
                                    if (name != null && name.equals(tabaleColumn)) {
                                        nameExit = true;
                                    }
                                    if (oldName != null && oldName.equals(tabaleColumn)) {
                                        oldNameExit = true;
                                    }
                                    if (nameExit && oldNameExit) {
                                        break;
                                    }
                                }
                            }
                            // The current name wins when both names exist. Example: class column
                            // phone with old name tel, against a table that holds tel but not
                            // phone, appends [tel] to the table list and [phone] to the class
                            // list. The strings then differ and the table is marked for update.
                            if (nameExit) {
                                appendString(tableColumnsBuilder, name);
                                appendString(classColumnsBuilder, name);
                            } else if (oldNameExit) {
                                appendString(tableColumnsBuilder, oldName);
                                appendString(classColumnsBuilder, name);
                            } else {
                                if (generatedId) {
                                    newGeneratedId = true;
                                } else {
                                    // A new ordinary column is paired with the SQL empty-string
                                    // literal so that both lists keep the same number of entries.
                                    appendString(tableColumnsBuilder, "''");
                                    appendString(classColumnsBuilder, name);
                                }
                                // Logged for each class column found under neither name, generated
                                // ids included.
                                logger.debug("------表 " + tableName + " 新增字段：" + name);
                                System.err.println("------表 " + tableName + " 新增字段：" + name);
                            }
                        }
                        tableUpdateInfo.setClassColumns(classColumnsBuilder.toString());
                        tableUpdateInfo.setTableColumns(tableColumnsBuilder.toString());
                        // These are table columns matched by neither a class column's name nor its
                        // old name. The list is stored on the descriptor only when it is
                        // non-empty.
                        List<String> deleteColumns = getDeleteColumns(columnInfoFromClass,
                                columnInfoFromTable);
                        if (deleteColumns.size() > 0) {
                            tableUpdateInfo.setDeleteColumns(deleteColumns);
                        }
                    }

                    List<String> deleteColumns = tableUpdateInfo.getDeleteColumns();

                    // 判断有无必要升级
                    boolean hasTableNameChange = tableName != null && oldTableName != null
                            && !tableName.equals(oldTableName);
                    // Any rename or new column makes the two strings differ. Equal strings mean
                    // each class column, apart from a missing generated id, was found under its
                    // current name.
                    boolean hasColumnAddOrChange = !classColumnsBuilder.toString().equals(
                            tableColumnsBuilder.toString());
                    boolean hasColumnDelete = deleteColumns != null && deleteColumns.size() > 0;
                    boolean hasColumnAddGeneratedId = newGeneratedId;
                    if (hasTableNameChange || hasColumnAddOrChange || hasColumnDelete
                            || hasColumnAddGeneratedId) {
                        updateTables.add(tableUpdateInfo);
                    }
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }

        return updateTables;
    }

    /**
     * 将字段加到表、类，字段字符串中 升级数据库时表字段与类字段是一一对应的。
     */
    private static void appendString(StringBuilder sb, String str) {
        // Entries are separated by commas. The literal '' is appended bare, while a real column
        // name is wrapped in square brackets, which SQLite accepts as identifier quoting. Example:
        // appending a, then '', then b gives [a],'',[b].
        if (sb.length() > 0) {
            sb.append(",");
        }
        if ("''".equals(str)) {
            sb.append(str);
        } else {
            sb.append("[").append(str).append("]");
        }
    }

    /**
     * A table column is kept if it equals any class column's current or old name, and null entries
     * in the table array are ignored. Example: a class column phone with old name tel, against a
     * table with phone, tel and fax, reports only fax.
     */
    private static List<String> getDeleteColumns(List<Column> columnInfoFromClass,
            String[] columnInfoFromTable) {
        List<String> deleteColumn = new ArrayList<String>();
        if (columnInfoFromClass != null && columnInfoFromTable != null) {
            for (String tableColumn : columnInfoFromTable) {
                if (tableColumn != null) {
                    boolean exit = false;
                    for (Column classColumn : columnInfoFromClass) {
                        String name = classColumn.getName();
                        String oldName = classColumn.getOldName();
                        if (tableColumn.equals(name) || tableColumn.equals(oldName)) {
                            exit = true;
                        }
                    }
                    if (!exit) {
                        deleteColumn.add(tableColumn);
                    }
                }
            }
        }
        return deleteColumn;
    }

    /**
     * 当前使用的数据库表在新类中找不到了，则这些表就应该删除
     */
    private static List<TableInfo> getDeleteTables(List<TableInfo> databaseTables,
            List<TableInfo> classTables) {
        // Matching is by name only: a database table is kept if any class table's current or old
        // name equals it. sqlite_sequence and android_metadata are skipped because SQLite and
        // Android create them, not the entity classes.
        List<TableInfo> deleteTables = new ArrayList<TableInfo>();
        if (databaseTables != null && classTables != null) {
            try {
                for (TableInfo databaseTable : databaseTables) {
                    String dbTableName = databaseTable.getTableName();
                    if (dbTableName != null && !dbTableName.equals("sqlite_sequence") && !dbTableName.equals("android_metadata")) {
                        boolean exit = false;
                        for (TableInfo classTable : classTables) {
                            String classTableName = classTable.getTableName();
                            String classTableOldName = classTable.getOldTableName();
                            if (dbTableName.equals(classTableName) || dbTableName.equals(classTableOldName)) {
                                exit = true;
                            }
                        }
                        if (!exit) {
                            deleteTables.add(databaseTable);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return deleteTables;
    }

    /**
     * Lists every table name in sqlite_master, including internal ones such as sqlite_sequence.
     * Each becomes a TableInfo built with the name and nulls for everything else. If the query
     * fails, the error is logged and the rows read so far are returned.
     */
    public static List<TableInfo> getTableInfoFromDatabase(SQLiteDatabase db) {
        List<TableInfo> TableUpdateInfos = new ArrayList<TableInfo>();
        Cursor cursor = null;
        try {
            String sql = "select name from sqlite_master where type='table'";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String tableName = cursor.getString(0);
                TableUpdateInfos.add(new TableInfo(null, tableName, null, null, null, null));
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
            }
        }
        return TableUpdateInfos;
    }

    /**
     * Classes without DatabaseTable are skipped. An empty tableName falls back to the lowercased
     * simple class name, so class Customer gives customer. Without DatabaseTableChange the old
     * name equals the current name, and the later checks then treat the table as not renamed.
     */
    public static List<TableInfo> getTableInfoFromClass(Class<?>[] clazzs) {
        List<TableInfo> TableUpdateInfos = new ArrayList<TableInfo>();
        if (clazzs != null) {
            for (Class<?> clazz : clazzs) {
                DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
                if (databaseTable != null) {
                    String tableName = databaseTable.tableName();
                    if (tableName == null || tableName.equals("")) {
                        tableName = clazz.getSimpleName().toLowerCase(Locale.getDefault());
                    }

                    String oldTableName = tableName;
                    DatabaseTableChange databaseTableChange = clazz.getAnnotation(DatabaseTableChange.class);
                    if (databaseTableChange != null) {
                        oldTableName = databaseTableChange.oldTableName();
                    }
                    TableUpdateInfos.add(new TableInfo(clazz, tableName, oldTableName, null, null, null));
                }
            }
        }
        return TableUpdateInfos;
    }

    /**
     * 获得类对应的字段
     */
    public static List<Column> getColumnsFromClass(Class<?> clazz) throws Exception {
        // Collects the class's declared fields, then those of each superclass up to but not
        // including the one whose simple name is Object. Inherited columns therefore come after
        // the subclass's own.
        Field[] fields = clazz.getDeclaredFields();
        while (!(clazz.getSuperclass().getSimpleName().equals("Object"))) {
            clazz = clazz.getSuperclass();
            Field[] superFields = clazz.getDeclaredFields();
            fields = arrayConcat(fields, superFields);
        }

        int length = fields.length;
        List<Column> columnInfo = new ArrayList<Column>();
        for (int i = 0; i < length; i++) {
            Field field = fields[i];
            if (field != null) {
                DatabaseField df = field.getAnnotation(DatabaseField.class);
                // Column names follow this precedence: an explicit columnName; then the field name
                // plus _ plus foreignColumnName; then the field name plus _id for a foreign field;
                // otherwise the plain field name. Example: a foreign field owner with no other
                // settings maps to owner_id.
                if (df != null && !df.equals("")) {
                    String columnName = field.getName();
                    String columnName1 = df.columnName();
                    String columnName2 = df.foreignColumnName();
                    if (columnName1 != null && !columnName1.equals("")) {
                        columnName = columnName1;
                    } else if (columnName2 != null && !columnName2.equals("")) {
                        columnName = field.getName().concat("_").concat(columnName2);
                        System.out.println("------foreignColumnName:"+columnName2);
                    } else if (df.foreign()) {
                        columnName = field.getName().concat("_id");
                    }
                    boolean generatedId = df.generatedId();
                    // Annotation values cannot be null, so the old name is never null and is at
                    // least the quoted empty literal, which is also the annotation's default.
                    String oldColumnName = "''";
                    DatabaseFieldChange cf = field.getAnnotation(DatabaseFieldChange.class);
                    if (cf != null && !cf.equals("''")) {
                        oldColumnName = cf.oldColumnName();
                    }
                    columnInfo.add(new Column(columnName, oldColumnName, generatedId));
                }
            }
        }
        return columnInfo;
    }

    /**
     * 获得表对应的字段
     */
    public static String[] getColumnsFromDatabase(SQLiteDatabase db, String tableName) {
        // Returns null when the table is missing or the query fails. A LIMIT 0 query returns no
        // rows, but its cursor still reports the full column list in table order.
        Cursor cursor = null;
        String[] columnNames = null;
        try {
            if (tabbleIsExist(db, tableName)) {
                String sql = "SELECT * FROM " + tableName + " LIMIT 0";
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    columnNames = cursor.getColumnNames();
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
            }
        }
        return columnNames;
    }

    /**
     * Counts the sqlite_master rows of type table whose name matches the trimmed name, which is
     * bound as a query parameter. A null name returns false without querying. Query exceptions
     * reach the caller, but the finally block still closes the cursor.
     */
    public static boolean tabbleIsExist(SQLiteDatabase db, String tableName) throws Exception {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
            cursor = db.rawQuery(sql, new String[] { tableName.trim() });
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Runs the same LIMIT 0 query and checks whether the cursor has a column with this name;
     * getColumnIndex returns -1 when it does not. The query's exception is not caught here, so the
     * table must exist.
     */
    public static boolean columnIsExist(SQLiteDatabase db, String tableName, String columnName)
            throws Exception {
        String sql = "SELECT * FROM " + tableName + " LIMIT 0";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(columnName);
                if (columnIndex != -1) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns a new array holding all of first followed by all of second, leaving both inputs
     * unchanged. Neither input may be null.
     */
    public static Field[] arrayConcat(Field[] first, Field[] second) {
        Field[] result = new Field[first.length + second.length];

        for (int i = 0; i < first.length; i++) {
            result[i] = first[i];
        }

        for (int j = 0; j < second.length; j++) {
            result[first.length + j] = second[j];
        }
        return result;
    }

    /**
     * Callbacks for reporting an update run: a maximum through onPreUpdate, counts through
     * onProgressUpdate, then failure or completion.
     */
    public interface OnDatabaseUpdateLitener {
        void onPreUpdate(int max);

        void onProgressUpdate(int count);

        void onError(Exception e);

        void onCompleteUpdate();
    }

}
