package com.elvania.crm.service;

public class SyncDataService {
}
