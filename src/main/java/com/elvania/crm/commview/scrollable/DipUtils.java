/*
 * Converts dip values to pixels using the screen density.
 */
package com.elvania.crm.commview.scrollable;

import android.content.Context;
import android.content.res.Resources;

class DipUtils {
  private DipUtils() {}

  static int dipToPx(Context context,int dip) {
    Resources r = context.getResources();
    float scale = r.getDisplayMetrics().density;
    // Adding 0.5 before the cast rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so
    // 5 px.
    return (int) (dip * scale + 0.5f);
  }
}
