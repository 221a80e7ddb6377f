package com.elvania.crm.util;

public class AES256Encryption {
}
