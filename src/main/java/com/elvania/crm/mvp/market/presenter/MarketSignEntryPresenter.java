/*
 * Drives the activity sign-up screen. It loads customer data for a given type into the view, sends
 * sign-up and check-in requests keyed by activity id and record id, and recomputes headcount and
 * total-price text locally. Network calls return RxJava subscriptions that are added to
 * mCompositeSubscription, which addCompositeSubscription replaces with the caller's composite.
 */
package com.elvania.crm.mvp.market.presenter;

import android.text.TextUtils;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.impl.MarketActSignEntryModel;
import com.elvania.crm.mvp.market.view.IMarketActSignEntryView;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MarketSignEntryPresenter extends BasePresenterImpl{
    public static final int ACTIVITIES_IN= 1;
	public static final int ACTIVITY_REGISTRATION = 2;
    /**
	 * 活动报名和缴费
	 */
	public static final int ACTIVITY_IN_PAY = 3;
	private IMarketActSignEntryView mView;
	private MarketActSignEntryModel mModel;
	
	public MarketSignEntryPresenter(IMarketActSignEntryView marketActSignEntryView){
		mView = marketActSignEntryView;
		mModel = new MarketActSignEntryModel(this);
	}

	/**
	 * The type goes straight to the model, and the loaded CustomerBase reaches setData without a
	 * null check.
	 */
	public void loadData(int type) {
		mModel.loadData(new onLoadCompleteListener<CustomerBase>() {
			
			@Override
			public void loadComplete(CustomerBase data) {
				mView.setData(data);
			}
		}, type);
	}

	/**
	 * Sends the sign-up request. The view only gets a success or failure toast, and the returned
	 * error code and message are not passed on.
	 */
	public void goToSign(String activityId, long id) {
		Map<String , String> mParamsMap = assemblyParamsMap(activityId,id);
		 Subscription subscription = mModel.goToSign(new onLoadListener(){

			@Override
			public void loadComplete(Object data) {
				mView.showToast("报名成功");
			}

			@Override
			public void loadFail(int resultCode, String errorMessage) {
				mView.showToast("报名失败");
			}}, mParamsMap);
		mCompositeSubscription.add(subscription);
	}

	/**
	 * Shared by sign-up and check-in: "activityId" is used as given, and "id" is decimal text.
	 */
	private Map<String, String> assemblyParamsMap(String activityId, long id) {
		Map<String, String> mParamsMap = new HashMap<>();
		mParamsMap.put("activityId", activityId);
		mParamsMap.put("id",id+"");
		return mParamsMap;
	}

	/**
	 * On success the view moves to the sign-in screen before the success toast is shown.
	 */
	public void confirmSignIn(String activityId,long id) {
		Map<String, String> mParamsMap = assemblyParamsMap(activityId,id);
		Subscription subscription = mModel.confirmSignIn(new onLoadListener() {
			
			@Override
			public void loadComplete(Object data) {
				mView.jumpToSignInActivity();
				mView.showToast("活动签到成功");
			}

			@Override
			public void loadFail(int resultCode, String errorMessage) {
				mView.showToast("活动签到失败");
			}
		}, mParamsMap);
		mCompositeSubscription.add(subscription);
	}

	/**
	 * Stops with a toast when the trimmed count text is "0". Otherwise it decrements the count and
	 * sets the total to price times count, reading the price after stripping "元/人". Example: "3"
	 * and "50元/人" give "2" and "总价：100元". Both texts must hold plain integers, or Integer.valueOf
	 * throws.
	 */
	public void reduceNumber(TextView marketSignNumberTv,
			TextView marketSignNumberChargesTv,TextView marketSignTotalTv) {
		if (TextUtils.equals(marketSignNumberTv.getText().toString().trim(),"0")) {
			mView.showToast("人数为0,无法继续减少");
			return;
		}
		if (marketSignNumberTv == null||marketSignNumberChargesTv == null) 
			return;
		Integer peopleNumber = Integer.valueOf(marketSignNumberTv.getText().toString());
		peopleNumber--;
		marketSignNumberTv.setText(peopleNumber+"");
		Integer price = Integer.valueOf(marketSignNumberChargesTv.getText().toString().replace("元/人", ""));
		marketSignTotalTv.setText("总价："+price*peopleNumber+"元");
	}
	
	/**
	 * Works like reduceNumber but has no upper bound: "2" and "50元/人" give "3" and "总价：150元".
	 */
	public void addNumber(TextView marketSignNumberTv,
			TextView marketSignNumberChargesTv,TextView marketSignTotalTv) {
		if (marketSignNumberTv == null||marketSignNumberChargesTv == null) 
			return;
		Integer peopleNumber = Integer.valueOf(marketSignNumberTv.getText().toString());
		peopleNumber++;
		marketSignNumberTv.setText(peopleNumber+"");
		Integer price = Integer.valueOf(marketSignNumberChargesTv.getText().toString().replace("元/人", ""));
		marketSignTotalTv.setText("总价："+price*peopleNumber+"元");
	}

	/**
	 * Replaces the inherited composite with the caller's, so subscriptions added by goToSign and
	 * confirmSignIn are held by that owner and can be unsubscribed together.
	 */
	@Override
	public void addCompositeSubscription(CompositeSubscription compositeSubscription) {
		mCompositeSubscription = compositeSubscription;
	}

}
