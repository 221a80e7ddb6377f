// Stand-in for Apache Cordova (org.apache.cordova): the <preference> values of res/xml/config.xml,
// names compared without case.
package org.apache.cordova;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CordovaPreferences {

    private final Map<String, String> mValues = new HashMap<String, String>();

    public void set(String name, String value) {
        mValues.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    public boolean contains(String name) {
        return mValues.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    public String getString(String name, String defaultValue) {
        String value = mValues.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = mValues.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * Reads decimal numbers and colours written as "0xAARRGGBB" or "#RRGGBB".
     */
    public int getInteger(String name, int defaultValue) {
        String value = mValues.get(name.toLowerCase(Locale.ENGLISH));
        if (value == null) {
            return defaultValue;
        }
        try {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                return (int) Long.parseLong(value.substring(2), 16);
            }
            if (value.startsWith("#")) {
                long v = Long.parseLong(value.substring(1), 16);
                // Six-digit # colours get full alpha here, e.g. #336699 gives 0xFF336699, where
                // Cordova's getInteger decodes the value without adding alpha.
                return (int) (value.length() == 7 ? v | 0xFF000000L : v);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
