package com.elvania.crm.data.model.call.telephony;

import java.io.Serializable;

public class DeviceCallHistoryItem implements Serializable {

    private static final long serialVersionUID = 1L;
}
