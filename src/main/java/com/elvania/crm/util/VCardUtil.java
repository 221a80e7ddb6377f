/*
 * Connects business-card scanning to the lead and contact forms. forwardToScan starts the camera
 * screen for a result, decodeVCardToCustomer turns the vCard text into a map keyed by the form's
 * field names, and addLeadOrContact opens the chosen form with a bundle. The map holds only the
 * fields the card supplies. For each field, the order of the card's lines decides which value is
 * kept.
 */
package com.elvania.crm.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.vcard.Camera2Activity;
import com.elvania.crm.activity.vcard.CameraActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import a_vcard.android.syncml.pim.vcard.VCardException;

/**
 * Business cards: starts the card scanner, reads the vCard it returns into the fields of a lead or
 * contact form, and lets the user pick which of the two to create.
 */
public class VCardUtil {

    private VCardUtil() {
    }

    /**
     * Opens the card scanner for a result; false when it can't be started.
     */
    public static boolean forwardToScan(Activity activity, int requestCode, boolean isFromMarket, String marketId) {
        try {
            // Camera2Activity is used from Lollipop (API 21) on, where the camera2 API exists;
            // CameraActivity is used on older releases.
            Intent intent = new Intent(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? Camera2Activity.class : CameraActivity.class);
            intent.putExtra(CustomerListActivity.IS_FROM_MARKET, isFromMarket);
            intent.putExtra(CustomerListActivity.MARKET_ID, marketId);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a vCard into the form fields: name, customerName (the company), cust_addr, mobile,
     * tel, email, position, website and remark.
     */
    public static Map<String, String> decodeVCardToCustomer(String vcard) throws VCardException {
        // The only check is a case-insensitive "BEGIN:VCARD" anywhere in the text; null input also
        // raises VCardException.
        if (vcard == null || !vcard.toUpperCase().contains("BEGIN:VCARD")) {
            throw new VCardException("not a vCard");
        }
        Map<String, String> entity = new HashMap<String, String>();
        // Unfolds folded lines: a line break followed by a space or tab continues the previous
        // line, so "NOTE:first\n part" becomes "NOTE:firstpart" before the split.
        String unfolded = vcard.replace("\r\n ", "").replace("\n ", "").replace("\r\n\t", "").replace("\n\t", "");
        for (String rawLine : unfolded.split("\r?\n")) {
            String line = rawLine.trim();
            int colon = line.indexOf(':');
            // Skips lines that have no colon or that start with one.
            if (colon <= 0) {
                continue;
            }
            // The part before the colon holds the property name first, then its parameters, so
            // "TEL;TYPE=CELL" yields TEL.
            String[] head = line.substring(0, colon).split(";");
            String property = head[0].toUpperCase();
            int dot = property.indexOf('.');
            // Drops a group prefix, so "ITEM1.TEL" is handled as TEL.
            if (dot >= 0) {
                property = property.substring(dot + 1);
            }
            // The whole head is upper-cased, so the CELL check matches both "TEL;CELL" and
            // "TEL;TYPE=cell".
            String params = line.substring(0, colon).toUpperCase();
            // The value is everything after the first colon, so later colons, as in a URL's
            // "http:", are kept.
            String value = unescape(line.substring(colon + 1));
            if (value.length() == 0) {
                continue;
            }
            // FN always sets the name and overwrites one built from N; N is used only while no
            // name exists yet.
            if ("FN".equals(property)) {
                entity.put("name", value);
            } else if ("N".equals(property) && !entity.containsKey("name")) {
                String[] parts = value.split(";", -1);
                // N lists the family name and then the given name; the two are joined without a
                // space, so "A;B;;;" gives "AB" and "A" alone gives "A".
                entity.put("name", (parts[0] + (parts.length > 1 ? parts[1] : "")).trim());
            } else if ("ORG".equals(property)) {
                // Organisation units separated by ";" are joined with spaces.
                entity.put("customerName", value.replace(";", " ").trim());
            } else if ("TITLE".equals(property)) {
                entity.put("position", value);
            } else if ("TEL".equals(property)) {
                // The first cell number goes to mobile. Other numbers fill tel if it is empty,
                // including a second cell number, and any further numbers are dropped.
                if (params.contains("CELL") && !entity.containsKey("mobile")) {
                    entity.put("mobile", value);
                } else if (!entity.containsKey("tel")) {
                    entity.put("tel", value);
                }
            } else if ("EMAIL".equals(property) && !entity.containsKey("email")) {
                entity.put("email", value);
            } else if ("ADR".equals(property) && !entity.containsKey("cust_addr")) {
                StringBuilder address = new StringBuilder();
                // The address parts run from the post-office box down to the country; they are
                // reversed and concatenated with no separator, so ";;1 Main
                // St;Springfield;;12345;US" gives "US12345Springfield1 Main St".
                String[] parts = value.split(";", -1);
                for (int i = parts.length - 1; i >= 0; i--) {
                    address.append(parts[i].trim());
                }
                entity.put("cust_addr", address.toString());
            } else if ("URL".equals(property)) {
                entity.put("website", value);
            } else if ("NOTE".equals(property)) {
                entity.put("remark", value);
            }
        }
        return entity;
    }

    private static String unescape(String value) {
        // Undoes the vCard escapes for newline, comma, semicolon and backslash, then trims the
        // result.
        return value.replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\").trim();
    }

    /**
     * Asks whether the scanned card becomes a lead or a contact and opens that form with it.
     */
    public static void addLeadOrContact(final FragmentActivity activity, String tips, final Bundle bundle) {
        Utils.showToast(tips);
        List<DialogItemWithColorAdapter.ItemWithColor> items = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        // Item order matters: position 0 opens the lead form (TrailCreateActivity) and any other
        // position opens the contact form.
        items.add(new DialogItemWithColorAdapter.ItemWithColor("新建线索", R.color.dialog_bg_normal));
        items.add(new DialogItemWithColorAdapter.ItemWithColor("新建联系人", R.color.dialog_bg_normal));
        final ListDialog dialog = new ListDialog(activity);
        dialog.setAdapter(new DialogItemWithColorAdapter(activity, items));
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                Intent intent = new Intent(activity, position == 0 ? TrailCreateActivity.class
                        : CustomerContactCreateActivity.class);
                // The same bundle is passed to either form.
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
        dialog.show();
    }
}
