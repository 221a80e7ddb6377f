// Stand-in for Apache Cordova (org.apache.cordova): reads the app's res/xml/config.xml: the start
// page (<content src>), the <preference>s and the plugins (<feature name> with its
// "android-package" <param>).
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigXmlParser {

    private String mLaunchUrl = "file:///android_asset/www/index.html";
    private final CordovaPreferences mPreferences = new CordovaPreferences();
    private final Map<String, String> mPluginClasses = new LinkedHashMap<String, String>();

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = xml.getName();
                    if ("content".equals(tag)) {
                        String src = xml.getAttributeValue(null, "src");
                        if (src != null) {
                            mLaunchUrl = src.contains(":") ? src : "file:///android_asset/www/" + src;
                        }
                    } else if ("preference".equals(tag)) {
                        mPreferences.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                    } else if ("feature".equals(tag)) {
                        feature = xml.getAttributeValue(null, "name");
                    } else if ("param".equals(tag) && feature != null
                            && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                        mPluginClasses.put(feature, xml.getAttributeValue(null, "value"));
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                    feature = null;
                }
            }
        } catch (Exception e) {
            // A broken config.xml throws here, while Cordova's parser prints the exception and
            // keeps whatever it had read.
            throw new IllegalStateException("bad res/xml/config.xml", e);
        } finally {
            xml.close();
        }
    }

    public String getLaunchUrl() {
        return mLaunchUrl;
    }

    public CordovaPreferences getPreferences() {
        return mPreferences;
    }

    /** Plugin service name to plugin class name. */
    public Map<String, String> getPluginClasses() {
        return mPluginClasses;
    }
}
