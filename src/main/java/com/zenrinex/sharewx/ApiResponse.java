/*
 * Wraps a JSON reply from the share API: rval becomes code, result becomes the nested object, and
 * code 0 means success.
 */
package com.zenrinex.sharewx;

import org.json.JSONObject;

public class ApiResponse {
	public JSONObject json;
	public JSONObject result;
	public int code = -1;

	public ApiResponse() {
	}

	public ApiResponse(JSONObject json) {
		super();
		if (json != null) {
			this.json = json;
			// optInt gives 0 when rval is absent, so such a reply counts as success; a null JSON
			// keeps code at -1, which never does.
			code = json.optInt("rval");
			result = json.optJSONObject("result");
		}
	}

	public ApiResponse(String responseStr) {
		this(ShareUtils.parseJson(responseStr));
	}

	public boolean isSuccess() {
		return code == CODE_SUCCESS;
	}

	public static final int CODE_SUCCESS = 0;

	public static String timeoutJson() {
		return String.format("{\"rval\":%s}", 504);
	}

}
