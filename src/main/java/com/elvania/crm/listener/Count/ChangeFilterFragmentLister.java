/*
 * Filter fragment callbacks: content change by number, reset, cancel, and confirm with a Bundle.
 */
package com.elvania.crm.listener.Count;

import android.os.Bundle;

public interface ChangeFilterFragmentLister {
    public void changeFilterContentLister(int num);

    public void reset();

    public void cancel();

    public void sure(int num, Bundle bundle);
}
