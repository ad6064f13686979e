/*
 * Parses a server reply as JSON and logs it, or an error marker when it is empty. isValid holds
 * only when parsing succeeded and both the accessKeyId and objectName keys exist.
 */
package com.zenrinex.sharewx.b;

import android.text.TextUtils;
import android.util.Log;

import com.zenrinex.sharewx.ShareUtils;

import org.json.JSONObject;

public class CompleteResult {

    private JSONObject json;

    public CompleteResult(String data) {
        json = ShareUtils.parseJson(data);
        Log.e("Orin", TextUtils.isEmpty(data) ? "CompleteResult =-> Error" : data);
    }

    public boolean isValid() {
        return json != null && json.has("accessKeyId") && json.has("objectName");
    }
}
