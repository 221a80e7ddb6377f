/*
 * Shows the service terms page bundled in the app's assets in a WebView with JavaScript turned
 * off. The title comes from the "title" extra or falls back to a default string. A loading dialog
 * opened before the load closes once progress reaches 100.
 */
package com.elvania.crm.activity.login;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

public class ServiceTermsActivity extends  CommonActivity {

	
	private WebView webView;
	
	

	@Override
	protected int getLayoutResID() {
		return R.layout.register_disclaimer;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		String title = getIntent().getStringExtra("title");
		getTopbarTitle().setText(StringUtils.hasLength(title)?title:getString(R.string.register_label_service_protocol));
		loadData();
	}
	
	@Override
	protected void findView() {
		super.findView();
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(false);
		 webView.setWebChromeClient(new WebChromeClient() {
	            @Override
	            public void onProgressChanged(WebView view, int newProgress) {
	                super.onProgressChanged(view, newProgress);
	                if (newProgress == 100) {
	                	// 显示webview数据
	                	dismissDialog();
	                }
	            }
	        });
	}
	
	@Override
	protected void onTvLeftClick() {
		// The top-left arrow behaves the same as the system back key.
		super.onBackPressed();
	}
	
	private void loadData(){
		showDialog();
		StringBuilder pathBuilder = new StringBuilder("");
		pathBuilder.append("file://").append("/");
		pathBuilder.append("android_asset");
		pathBuilder.append("/").append("terms.html");
		webView.loadUrl(pathBuilder.toString());
		
	}
	
	

}
