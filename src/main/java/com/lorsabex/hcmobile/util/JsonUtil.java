package com.lorsabex.hcmobile.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

  /**
   * The value under key as a string (numbers too), or null when json is empty or no JSON object,
   * or the key is missing or null.
   */
  public static String getJsonString(String json, String key) {
    if (TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      JSONObject object = new JSONObject(json);
      return object.isNull(key) ? null : object.get(key).toString();
    } catch (JSONException e) {
      return null;
    }
  }
}
