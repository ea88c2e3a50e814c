package com.lorsabex.hcmobile;

import android.os.Bundle;

import com.lorsabex.hcmobile.util.Util;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The start page from <content src="..."/> in config.xml
    loadUrl(launchUrl);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The user's answers to Util.askPermission
    Util.onRequestPermissionsResult(requestCode, grantResults);
  }
}
