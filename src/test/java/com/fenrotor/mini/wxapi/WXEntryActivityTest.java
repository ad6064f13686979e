/*
 * Checks that WXEntryActivity turns each WeChat SDK response code into a share result and then
 * finishes. The result is broadcast locally with the ShareResultCallback action and stored in the
 * extra of the same name. A receiver registered on LocalBroadcastManager records every result, and
 * answer() returns the latest one after idling the main looper, where the local broadcast is
 * delivered.
 */
package com.fenrotor.mini.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final List<Integer> results = new ArrayList<>();

    private int answer(int errCode) {
        // Each response gets a fresh activity, so every call checks finishing on its own instance.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        activity.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return results.get(results.size() - 1);
    }

    @Test
    public void weChatAnswerIsBroadcastAsShareResult() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as -1, which matches none of the expected codes.
                results.add(intent.getIntExtra("ShareResultCallback", -1));
            }
        }, new IntentFilter("ShareResultCallback"));
        assertEquals(0, answer(BaseResp.ErrCode.ERR_OK));
        assertEquals(2, answer(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals(1, answer(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals(5, answer(BaseResp.ErrCode.ERR_SENT_FAILED));
    }
}
