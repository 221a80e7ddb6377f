/*
 * Getter and setter pair for a Bundle of employee parameters.
 */
package com.elvania.crm.listener;

import android.os.Bundle;

/**
 * 修改Bundle参数需要外部设置
 *
 */
public interface SelEmpSetAccessible {
    void setEmpBundle(Bundle bundle);

    Bundle getEmpBundle();
}
