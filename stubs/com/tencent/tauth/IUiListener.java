/*
 * Stand-in for the QQ SDK's IUiListener (no registry serves the SDK): how QQ's answers arrive.
 */
package com.tencent.tauth;

public interface IUiListener {

  void onComplete(Object response);

  void onError(UiError error);

  void onCancel();

  void onWarning(int code);
}
