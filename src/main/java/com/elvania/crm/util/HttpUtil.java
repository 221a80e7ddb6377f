package com.elvania.crm.util;

public class HttpUtil {
}
