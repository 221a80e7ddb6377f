/*
 * Requests a QR code from a parameter map and returns a Subscription so the caller can cancel it.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;

import java.util.Map;

import rx.Subscription;

public interface IMarketActDownloadQRModel {
	Subscription requestQRCode(Map<String, String> paramsMap, onLoadCompleteListener<GenerateQRInfo> listener);
}
