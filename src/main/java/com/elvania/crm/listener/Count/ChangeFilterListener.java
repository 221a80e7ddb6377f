/*
 * Callbacks that confirm a filter with a Bundle, replace the filter fragments and set the filter
 * title.
 */
package com.elvania.crm.listener.Count;

import android.os.Bundle;

import java.util.List;

public interface ChangeFilterListener {
    public void changeFilterSure(int num, Bundle bundle);

    public void changeFilterFragment(List fragments);

    public void changeFilterTitle(String title);
}
