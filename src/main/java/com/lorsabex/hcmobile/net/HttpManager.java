package com.lorsabex.hcmobile.net;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpManager {

  private static final String TAG = "HttpManager";

  /**
   * Downloads each URL to its file and returns when all are done. The downloads run on an io
   * thread, as Android allows no network on the main thread that may call this. A failed download
   * is logged and leaves no file.
   */
  public static void fileDownLoadAsy(final Map<String, File> files) {
    Completable.fromAction(new Action() {
      @Override
      public void run() throws Exception {
        for (Map.Entry<String, File> file : files.entrySet()) {
          download(file.getKey(), file.getValue());
        }
      }
    }).subscribeOn(Schedulers.io()).blockingAwait();
  }

  private static void download(String url, File file) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
          out.write(buffer, 0, n);
        }
      }
    } catch (IOException e) {
      Log.e(TAG, "download failed: " + url, e);
      file.delete();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
