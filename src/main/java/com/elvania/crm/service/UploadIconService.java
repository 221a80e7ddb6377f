package com.elvania.crm.service;

public class UploadIconService {
}
