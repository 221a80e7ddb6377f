/*
 * Contract for loading share data for an activity and for requesting a QR code from an activity id
 * and a code.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;

public interface IMarketActShareModel {
	void requestDataForList(String parseShowStringToId, onLoadCompleteListener<GenerateQRInfo> listener);
	void generateRQCodeReq(String actId,String vacCode,onLoadCompleteListener<GenerateQRInfo> listener);
}
