// Stand-in for Apache Cordova (org.apache.cordova): what a plugin gets from its host, the
// activity that shows the page.
package org.apache.cordova;

import android.app.Activity;

/**
 * Cordova's interface also offers a thread pool and activity results; this one gives only the
 * activity.
 */
public interface CordovaInterface {
    Activity getActivity();
}
