/*
 * Stand-in for the QQ SDK's QQToken (no registry serves the SDK): the session's app id and token.
 */
package com.tencent.connect.auth;

public class QQToken {

  private final String appId;
  private String accessToken;
  private String openId;

  public QQToken(String appId) {
    this.appId = appId;
  }

  public String getAppId() {
    return appId;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getOpenId() {
    return openId;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public void setOpenId(String openId) {
    this.openId = openId;
  }
}
