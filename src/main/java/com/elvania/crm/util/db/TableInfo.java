package com.elvania.crm.util.db;

public class TableInfo {
}
