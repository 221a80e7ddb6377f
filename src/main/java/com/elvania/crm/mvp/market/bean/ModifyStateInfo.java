package com.elvania.crm.mvp.market.bean;

import java.io.Serializable;

/**
 * Result of changing a market activity's state; callers only wait for it to arrive.
 */
public class ModifyStateInfo implements Serializable {
}
