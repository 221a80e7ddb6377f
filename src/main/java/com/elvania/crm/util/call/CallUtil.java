/*
 * Phone helpers: read device contacts into CallContact entries, normalize numbers, split a contact
 * that holds several numbers into one entry per number, pick an employee's number, and launch the
 * dialing screen. getPhoneContacts opens one cursor for contacts and one for phone rows, and
 * matches them by contact id. The results are deduplicated in an ordered map before they are
 * returned as a list.
 */
package com.elvania.crm.util.call;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;

import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 电话工具类
 *
 */
public class CallUtil {
    
    /**
     * Integer codes; dealCallPhone forwards its comeFrom argument unchanged as the "comeFrom"
     * extra.
     */
    public static int CALL_COMEFROM_TYPE_0 = 0;
    public static int CALL_COMEFROM_TYPE_1 = 1;
    public static int CALL_COMEFROM_TYPE_2 = 2;
    public static int CALL_COMEFROM_TYPE_3 = 3;

    /**
     * 获取本地手机联系人
     * @return
     */
    public static ArrayList<CallContact> getPhoneContacts(Context mContext) {
        // Keeps the first-seen order and collapses repeats of the same contact id plus normalized
        // number into one entry.
        LinkedHashMap<String, CallContact> callContacts = new LinkedHashMap<String, CallContact>();
        Uri uri = Uri.parse("content://com.android.contacts/contacts");
        ContentResolver resolver = mContext.getContentResolver();
        Cursor peopleCursor = null;
        Cursor phonesCursor = null;
        try {
            // 获取手机联系人
            peopleCursor = resolver.query(uri, new String[] {Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
            // 获取联系人号码
            phonesCursor =
                    resolver.query(Phone.CONTENT_URI, new String[] {Phone.CONTACT_ID, Phone.NUMBER}, null, null, null);
            // The phone cursor is fully rescanned for every contact, so the work grows with
            // contacts times numbers.
            while (peopleCursor != null && peopleCursor.moveToNext()) {// 联系人
                long peopleId = peopleCursor.getLong(peopleCursor.getColumnIndex(Contacts._ID));
                String name = peopleCursor.getString(peopleCursor.getColumnIndex(Contacts.DISPLAY_NAME));// 联系人名

                // 回到第一条之前，使下面的 moveToNext 从第一条号码开始
                if (phonesCursor != null)
                    phonesCursor.moveToPosition(-1);
                while (phonesCursor != null && phonesCursor.moveToNext()) {// 号码
                    Long contactID = phonesCursor.getLong(phonesCursor.getColumnIndex(Phone.CONTACT_ID));
                    if (contactID == null) {
                        continue;
                    }
                    String phone = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));// 联系人号码
                    // The Long is unboxed, so this compares numeric ids rather than references.
                    if (peopleId == contactID) {
                        // Numbers are normalized before keying, so "+86 12-34" and "1234" both
                        // become "1234" and count as one entry for the same contact.
                        phone = dealPhoneNumber(phone);
                        CallContact callContact = new CallContact();
                        callContact.setName(name);
                        callContact.setCustName(name);
                        callContact.setPhone(phone);
                        callContact.setFlag("localPhone");// 本地联系人标记
                        // 以联系人ID+手机号为键值
                        callContacts.put(peopleId + phone, callContact);
                    }

                }
            }
        } catch (SecurityException e) {
            // A SecurityException, for example when contacts permission is missing, is swallowed;
            // whatever was collected so far is returned, possibly an empty list.
            e.printStackTrace();

        } finally {
            // Both cursors are closed in finally, including when the exception path is taken.
            if (peopleCursor != null) {
                peopleCursor.close();
            }
            if (phonesCursor != null) {
                phonesCursor.close();
            }
        }
        return new ArrayList<CallContact>(callContacts.values());
    }

    /**
     * 格式化电话号码
     * @param phoneNumber
     * @return
     */
    public static String dealPhoneNumber(String phoneNumber) {
        // Null or empty input gives an empty string, never null.
        if (!StringUtils.hasLength(phoneNumber)) {
            return "";
        }
        // Strips all non-digits, then removes one leading "86"; for example, "+86 (10) 5" becomes
        // "86105" and then "105".
        String tmpString = phoneNumber.replaceAll("[^0-9]", "");
        if (StringUtils.hasLength(tmpString) && tmpString.startsWith("86")) {
            tmpString = tmpString.replaceFirst("86", "");
        }
        return tmpString;
    }

    /**
     * 将联系人中的不同手机号码拆分成独立的实体类
     * @param callContactList 联系人
     * @return
     */
    public static List<CallContact> splitContact(List<CallContact> callContactList) {
        List<CallContact> newCallContactList = new ArrayList<CallContact>();
        if (callContactList == null || callContactList.size() == 0) {
            return newCallContactList;
        }
        try {
            for (CallContact callContactComTel : callContactList) {
                String flag = "contact";
                // A null or empty flag is treated as "" and so never matches.
                if (flag.contentEquals(StringUtils.hasLength(callContactComTel.getFlag()) ? callContactComTel.getFlag()
                        : "")) {
                    // For "contact" entries the company number moves into custName and is cleared,
                    // so such entries yield no company-number entry.
                    if (StringUtils.hasLength(callContactComTel.getCompTel())) {
                        callContactComTel.setCustName(callContactComTel.getCompTel());
                        callContactComTel.setCompTel(null);
                    }

                }
                String telPhone = callContactComTel.getPhone();
                String telCompTel = callContactComTel.getCompTel();
                String telTel = callContactComTel.getTel();
                // Each non-empty number field produces one entry that carries only that field; a
                // contact with a phone and a tel gives two entries. The phone and tel entries are
                // clones, while the company-number entry is the original object, modified in
                // place.
                if (StringUtils.hasLength(telPhone)) {
                    CallContact callContactPhone = callContactComTel.clone();
                    callContactPhone.setTel(null);
                    callContactPhone.setCompTel(null);
                    newCallContactList.add(callContactPhone);
                }
                if (StringUtils.hasLength(telTel)) {
                    CallContact callContactTel = callContactComTel.clone();

                    callContactTel.setPhone(null);
                    callContactTel.setCompTel(null);
                    newCallContactList.add(callContactTel);
                }
                if (StringUtils.hasLength(telCompTel)) {
                    callContactComTel.setTel(null);
                    callContactComTel.setPhone(null);
                    newCallContactList.add(callContactComTel);
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newCallContactList;
    }

    /**
     * 取Employee有效电话号码
     * @param employeeInfo
     * @return
     */
    public static String getEmpPhone(Employee employeeInfo) {
        String phone = "";
        // Phone is preferred over mobile; if neither has a value the result is "". A null
        // employeeInfo throws NullPointerException.
        if (StringUtils.hasLength(employeeInfo.getPhone())) {
            phone = employeeInfo.getPhone();
        } else if (StringUtils.hasLength(employeeInfo.getMobile())) {
            phone = employeeInfo.getMobile();
        }
        return phone;
    }
    
    /***
     * 公用处理拨号逻辑
     * @param mActivity
     * @param calleeNbr 电话号码
     * @param comeFrom 来自哪里
     * @param calleeName 被叫名称
     */
    public static void dealCallPhone(final FragmentActivity mActivity, String calleeNbr, int comeFrom,
            String calleeName) {
        Intent it = new Intent(mActivity, DialingActivity.class);
        it.putExtra("calleeNbr", calleeNbr);
        it.putExtra("comeFrom", comeFrom);
        it.putExtra("calleeName", calleeName);
        // An empty number launches nothing; otherwise the prepared intent is handed to
        // PhoneUtils.callHbyPhone.
        if (!StringUtils.hasLength(calleeNbr)) {
            return;
        }
        PhoneUtils.callHbyPhone(mActivity, it);
    }
}
