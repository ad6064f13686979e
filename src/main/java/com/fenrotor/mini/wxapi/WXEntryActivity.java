/*
 * Receives callbacks from the IWXAPI SDK and reports each response as a local broadcast. onCreate
 * builds and registers the shared api, then hands it the launching intent, and onNewIntent hands
 * later intents to the same api. Responses reach onResp, which broadcasts a result code and
 * finishes the activity, while requests are only logged.
 */
package com.fenrotor.mini.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static and reassigned by every onCreate; onNewIntent uses whatever an earlier onCreate
	 * stored here.
	 */
	public static IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
		
		try {
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent on the next line return the new intent
		// rather than the launching one.
		setIntent(intent);
		api.handleIntent(this.getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("onReq", "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("onResp", "onResp" + resp.errCode);
		int result = 0;
		// Maps OK to 0, denied to 1, cancel to 2 and ban to 3; every other code gives 5, and 4 is
		// never sent.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = 0;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = 1;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = 2;
			break;
		case BaseResp.ErrCode.ERR_BAN:
			result = 3;
			break;
		default:
			result = 5;
			break;
		}
		Intent intent = new Intent();
		intent.setAction("ShareResultCallback");
		intent.putExtra("ShareResultCallback",
				result);
		// Only receivers registered with LocalBroadcastManager in this process for this action get
		// it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}
