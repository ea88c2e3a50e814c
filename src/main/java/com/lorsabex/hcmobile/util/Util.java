package com.lorsabex.hcmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.lorsabex.hcmobile.HcmobileApp;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Util {

  private static final String TAG = "Util";

  /**
   * Permission requests waiting for the user's answer, by request code. The codes start far above
   * those that Cordova gives its plugins' requests, which count up from 0.
   */
  private static final Map<Integer, SingleEmitter<Boolean>> permissionRequests = new HashMap<>();
  private static int nextRequestCode = 20000;

  /**
   * The attribute of the first element named tag in the app's res/xml/config.xml, or null.
   */
  public static String getCordovaConfigTag(String tag, String attribute) {
    Context context = HcmobileApp.getApplication();
    int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
    if (id == 0) {
      return null;
    }
    XmlResourceParser parser = context.getResources().getXml(id);
    try {
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
          return parser.getAttributeValue(null, attribute);
        }
      }
    } catch (XmlPullParserException | IOException e) {
      Log.e(TAG, "config.xml can't be read", e);
    } finally {
      parser.close();
    }
    return null;
  }

  /**
   * Emits true at once when all permissions are granted; otherwise asks the user and emits true
   * when all are granted then, or shows the message and emits false.
   */
  public static Single<Boolean> askPermission(final Activity activity, final String[] permissions, final String message) {
    return Single.create(new SingleOnSubscribe<Boolean>() {
      @Override
      public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
        for (String permission : permissions) {
          if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            int requestCode = nextRequestCode++;
            permissionRequests.put(requestCode, emitter);
            activity.requestPermissions(permissions, requestCode);
            return;
          }
        }
        emitter.onSuccess(true);
      }
    }).doOnSuccess(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean granted) throws Exception {
        if (!granted) {
          Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Hands the user's answer to the askPermission call that asked for it.
   */
  public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
    SingleEmitter<Boolean> emitter = permissionRequests.remove(requestCode);
    if (emitter == null) {
      return;
    }
    // No results at all means the request was broken off.
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    emitter.onSuccess(granted);
  }
}
