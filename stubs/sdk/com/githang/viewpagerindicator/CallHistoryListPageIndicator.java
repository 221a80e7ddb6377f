// Stand-in for the githang viewpagerindicator library (the call-history tab row): the same tabs as
// IconTabPageIndicator, one per call page (history, company contacts, phone contacts).
package com.githang.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

public class CallHistoryListPageIndicator extends IconTabPageIndicator {

    public CallHistoryListPageIndicator(Context context) {
        super(context);
    }

    public CallHistoryListPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
