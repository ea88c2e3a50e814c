/*
 * Stand-in for the QQ SDK's Tencent, which no registry serves: it keeps the session's token and
 * opens the QQ app's sign-in and share screens with intents, and hands QQ's answers to the
 * listeners. QQ itself is another app and is not rebuilt here.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

  public static final String QQ_PACKAGE = "com.tencent.mobileqq";
  /** The actions of the intents that open QQ's sign-in and share screens. */
  public static final String ACTION_LOGIN = QQ_PACKAGE + ".LOGIN";
  public static final String ACTION_SHARE = QQ_PACKAGE + ".SHARE";
  /** The extras of QQ's answer: the answer as a JSON object, or an error's code, message and detail. */
  public static final String KEY_RESPONSE = "key_response";
  public static final String KEY_ERROR_CODE = "key_error_code";
  public static final String KEY_ERROR_MSG = "key_error_msg";
  public static final String KEY_ERROR_DETAIL = "key_error_detail";
  public static final String KEY_APP_ID = "app_id";

  private static final int REQUEST_LOGIN = 11101;
  private static final int REQUEST_QQ_SHARE = 10103;

  private final QQToken token;

  private Tencent(String appId) {
    token = new QQToken(appId);
  }

  public static Tencent createInstance(String appId, Context context, String authority) {
    return new Tencent(appId);
  }

  public boolean isQQInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public void setAccessToken(String accessToken, String expiresIn) {
    token.setAccessToken(accessToken);
  }

  public void setOpenId(String openId) {
    token.setOpenId(openId);
  }

  public QQToken getQQToken() {
    return token;
  }

  /**
   * Opens QQ's sign-in screen; the answer comes back to the activity under request code 11101.
   */
  public void login(Activity activity, String scope, IUiListener listener) {
    Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE).putExtra(KEY_APP_ID, token.getAppId());
    activity.startActivityForResult(intent.putExtra("scope", scope), REQUEST_LOGIN);
  }

  /**
   * Hands the share to QQ; the answer comes back to the activity under request code 10103.
   */
  public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
    Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE).putExtra(KEY_APP_ID, token.getAppId());
    activity.startActivityForResult(intent.putExtras(params), REQUEST_QQ_SHARE);
  }

  /**
   * Passes QQ's answer to the listener: cancelled, an error, or the answer's JSON object.
   */
  public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    if (listener == null) {
      return;
    }
    if (resultCode == Activity.RESULT_CANCELED || data == null) {
      listener.onCancel();
    } else if (data.hasExtra(KEY_ERROR_CODE)) {
      listener.onError(new UiError(data.getIntExtra(KEY_ERROR_CODE, -1), data.getStringExtra(KEY_ERROR_MSG), data.getStringExtra(KEY_ERROR_DETAIL)));
    } else {
      String response = data.getStringExtra(KEY_RESPONSE);
      try {
        listener.onComplete(new JSONObject(response == null ? "" : response));
      } catch (JSONException e) {
        listener.onError(new UiError(-4, "QQ's answer is no JSON object", response));
      }
    }
  }
}
