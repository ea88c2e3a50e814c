/*
 * Stand-in for the QQ SDK's UserInfo, the profile lookup on QQ's servers, a sign-in service that is
 * not rebuilt here: it answers at once with a plain profile for the token's openid, or an error
 * when the token lacks the access token or the openid.
 */
package com.tencent.connect;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

  private final QQToken token;

  public UserInfo(Context context, QQToken token) {
    this.token = token;
  }

  public void getUserInfo(IUiListener listener) {
    if (TextUtils.isEmpty(token.getAccessToken()) || TextUtils.isEmpty(token.getOpenId())) {
      listener.onError(new UiError(100030, "not signed in to QQ", null));
      return;
    }
    try {
      listener.onComplete(new JSONObject().put("ret", 0).put("msg", "").put("openid", token.getOpenId()));
    } catch (JSONException e) {
      listener.onError(new UiError(-4, e.getMessage(), null));
    }
  }
}
