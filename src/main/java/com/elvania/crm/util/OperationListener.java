package com.elvania.crm.util;

public interface OperationListener {
}
