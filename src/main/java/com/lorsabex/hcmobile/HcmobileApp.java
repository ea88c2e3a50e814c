/*
 * Stores the running Application statically in onCreate so that code without a Context can reach
 * it.
 */
package com.lorsabex.hcmobile;

import android.app.Application;

public class HcmobileApp extends Application {

  private static HcmobileApp application;

  @Override
  public void onCreate() {
    super.onCreate();
    application = this;
  }

  /**
   * The running application.
   */
  public static HcmobileApp getApplication() {
    return application;
  }
}
