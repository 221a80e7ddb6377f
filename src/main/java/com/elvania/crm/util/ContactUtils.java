package com.elvania.crm.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.elvania.crm.data.model.call.telephony.DeviceCallHistoryItem;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for writing the app's call display contact and reading the device call log.
 */
public class ContactUtils {

    private final static Logger logger = LoggerFactory.getLogger(ContactUtils.class);
    public static Context m_context = MainApplication.getInstance().getContext();

    public ContactUtils() {

    }

    /**
     * 获取已经存在的联系人ID
     *
     * @return 原始联系人ID；号码已存在时返回-1；未找到时返回-2
     */
    private static int getContactId(String saveName, String saveNumber) {
        // 此方法不需要联系人名,按固定显示名和电话号码查联系人
        int contactId = -2;

        // Both name and number must be non-empty; otherwise -2 is returned and a new contact is
        // added.
        if (!(StringUtils.hasLength(saveName) && StringUtils.hasLength(saveNumber))) {
            return contactId;
        }

        ContentResolver contectResolver = m_context.getContentResolver();

        Cursor cursor = contectResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int contactIdColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int rawContactIdColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID);
                int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                do {
                    String contactId_ = cursor.getString(contactIdColumnIndex);
                    String rawContactId = cursor.getString(rawContactIdColumnIndex);
                    String name = cursor.getString(nameColumnIndex);

                    // Matches on the fixed display name resource, not on saveName.
                    if (StringUtils.hasLength(name) && m_context.getString(R.string.call_display_name).contentEquals(name)) {
                        int hasPhoneNumberColumnIndex = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (hasPhoneNumberColumnIndex > 0) {
                            Cursor contactNumCursor = contectResolver.query(CommonDataKinds.Phone.CONTENT_URI, null,
                                    CommonDataKinds.Phone.CONTACT_ID + "=" + contactId_, null, null);

                            try {
                                if (contactNumCursor == null) {
                                    // The continue inside do-while still runs the moveToNext
                                    // condition, so scanning goes on to the next contact.
                                    continue;
                                }

                                if (contactNumCursor.moveToFirst()) {
                                    do {
                                        String phoneNumber = contactNumCursor.getString(contactNumCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));

                                        if (StringUtils.hasLength(phoneNumber) && saveNumber.contentEquals(phoneNumber)) {
                                            contactId = -1;
                                            return contactId;
                                        }
                                    } while (contactNumCursor.moveToNext());

                                    // The first matching contact that has numbers, none equal to
                                    // saveNumber, is chosen and the scan stops; its raw contact id
                                    // is returned.
                                    contactId = Integer.valueOf(rawContactId);
                                    break;
                                }
                            } finally {
                                if (contactNumCursor != null) {
                                    contactNumCursor.close();
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactId;
    }

    /**
     * -1 means the number is already present, so nothing is written. A positive id gets the number
     * added to that contact. Anything else creates a new contact.
     */
    public static void saveHbyContact(String saveName, String saveNumber) throws Exception {
        int contactId = getContactId(saveName, saveNumber);

        if (contactId > 0) {
            changeContact(saveName, saveNumber, String.valueOf(contactId));
        } else if (contactId != -1){
        	addContact(saveName, saveNumber);
        }
    }

    /**
     * 添加联系人
     *
     * @param saveName
     * @param saveNumber
     * @throws Exception
     */
    public static void addContact(String saveName, String saveNumber) throws Exception {
        try {
            ContentValues values = new ContentValues();
            // An empty raw contact is inserted first; its id links the name and phone rows below.
            Uri rawContactUri = m_context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(rawContactUri);

            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

            values.put(StructuredName.GIVEN_NAME, saveName);

            m_context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);//添加联系人姓名

            // 添加联系人电话号码
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

            values.put(Phone.NUMBER, saveNumber);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);

            m_context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
        } catch (Exception e) {
            // The original cause is dropped; callers see only this message.
            throw new Exception("Save Contact Exception");
        }
    }

    /**
     * 更改联系人
     *
     * @param saveName
     * @param saveNumber
     * @param rawContactId
     * @throws Exception
     */
    public static void changeContact(String saveName, String saveNumber, String rawContactId) throws Exception {
        try {
            // 添加联系人电话号码
        	ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Phone.NUMBER, saveNumber);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

            values.put(Phone.TYPE, Phone.TYPE_MOBILE);

            // Inserts an extra phone row; existing numbers on the contact are kept.
            m_context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        } catch (Exception e) {
            throw new Exception("Save Contact Exception");
        }
    }

    /**
     * 筛选条件的选中状态
     */
    public static void changeSelectedStuts(TextView fromSort, TextView toSort) {
        // 切换选中项的排序方向图标,另一项恢复为未选中的降序图标
        if (fromSort.getTag(fromSort.getId()) == null) {
            fromSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_desc_selector, 0);
            fromSort.setTag(fromSort.getId(), Boolean.valueOf(true));
        } else {
            fromSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_esc_selector, 0);
            fromSort.setTag(fromSort.getId(), null);
        }
        fromSort.setSelected(true);
        toSort.setSelected(false);
        toSort.setTag(toSort.getId(), null);
        toSort.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sort_desc_selector, 0);
    }


    /**
     * 获取设备上的通话记录
     *
     * @return 通话记录列表
     */
    public static List<DeviceCallHistoryItem> getDeviceCallHistory(String whereCon) {
        // 得到ContentResolver对象
        ContentResolver cr = m_context.getContentResolver();
        List<DeviceCallHistoryItem> deviceCallHistoryItems = new ArrayList<DeviceCallHistoryItem>();
        Cursor cursor = null;

        try {
            final String selectItems[] = {Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION};

            StringBuffer where = new StringBuffer();
            if (StringUtils.hasLength(whereCon)) {
                where.append("( ").append(whereCon).append(" ) AND ( ");
            } else {
                where.append("(");
            }
            where.append(Calls.TYPE).append(" = ").append(Calls.INCOMING_TYPE)
                    .append(" OR ").append(Calls.TYPE).append(" = ").append(Calls.OUTGOING_TYPE).append(" )")
                    .append(" AND ( ").append(Calls.DURATION).append(" > ").append(0).append(" )")
                    .append(" AND ( ").append(Calls.NUMBER).append(" IS NOT NULL ").append(" )");

            if (MainApplication.logger_switch_on) {
                logger.info("dev Query Call History SQL: where = " + where.toString());
            }

            cursor = cr.query(Calls.CONTENT_URI, selectItems, where.toString(), null, Calls.DATE + " ASC");
            if (cursor != null) {
                if (MainApplication.logger_switch_on) {
                    logger.info("dev Query Call History count: " + cursor.getCount());
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // 手机号码
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(Calls.NUMBER));

                    // 通话时长
                    long duration = cursor.getLong(cursor.getColumnIndexOrThrow(Calls.DURATION));

                    // 通话时间
                    long datetime = cursor.getLong(cursor.getColumnIndexOrThrow(Calls.DATE));

                    // 通话类型
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow(Calls.TYPE));

                    DeviceCallHistoryItem deviceCallHistoryItem = new DeviceCallHistoryItem(number, duration, datetime, type);
                    deviceCallHistoryItems.add(deviceCallHistoryItem);
                    if (MainApplication.logger_switch_on) {
                        logger.info(deviceCallHistoryItem.toString());
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            logger.error(Utils.getStackTrace(ex));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceCallHistoryItems;
    }
}
