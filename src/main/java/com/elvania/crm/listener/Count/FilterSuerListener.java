/*
 * Single callback that passes a data list on a confirm click.
 */
package com.elvania.crm.listener.Count;

import java.util.List;

public interface FilterSuerListener {
    public void sureOnclick(List<?> data);
}
