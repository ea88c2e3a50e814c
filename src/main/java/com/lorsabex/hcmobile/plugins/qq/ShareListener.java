/*
 * Relays QQ's answer to one share into the page's Cordova callback: a completion succeeds with the
 * response JSON, an error fails with its message, a cancel fails with a fixed message, and
 * warnings are ignored.
 */
package com.lorsabex.hcmobile.plugins.qq;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * Hands QQ's answer to a share back to the page.
 */
public class ShareListener implements IUiListener {

  private final CallbackContext callbackContext;
  /** The kind of share, for the log. */
  private final String type;

  public ShareListener(CallbackContext callbackContext, String type) {
    this.callbackContext = callbackContext;
    this.type = type;
  }

  @Override
  public void onComplete(Object o) {
    Log.d("QqPlugin", type + ": " + o);
    // The cast holds for answers from Tencent.onActivityResultData, which always completes with a
    // JSONObject.
    callbackContext.success((JSONObject) o);
  }

  @Override
  public void onError(UiError uiError) {
    Log.d("QqPlugin", type + ": " + uiError.errorMessage);
    callbackContext.error(uiError.errorMessage);
  }

  @Override
  public void onCancel() {
    callbackContext.error("用户取消了分享");
  }

  @Override
  public void onWarning(int i) {

  }
}
