package com.elvania.crm.receiver.huawei;

public class Event {
}
