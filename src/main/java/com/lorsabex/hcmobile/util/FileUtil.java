package com.lorsabex.hcmobile.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.cordova.CordovaWebView;

public class FileUtil {

  /**
   * A cdvfile:// URL becomes the local path that the web view's resource API maps it to; anything
   * else comes back as it is.
   */
  public static String cdvFileToLocal(CordovaWebView webView, String url) {
    if (url == null || !url.startsWith("cdvfile://")) {
      return url;
    }
    Uri local = webView.getResourceApi().remapUri(Uri.parse(url));
    return "file".equals(local.getScheme()) ? local.getPath() : url;
  }

  /**
   * A new file of random name with the suffix in the app's cache directory, or in folder under it;
   * created on disk when create is true.
   */
  public static File getRandomFilePath(Context context, String folder, String suffix, boolean create) throws IOException {
    File dir = TextUtils.isEmpty(folder) ? context.getCacheDir() : new File(context.getCacheDir(), folder);
    dir.mkdirs();
    File file = new File(dir, UUID.randomUUID().toString() + (TextUtils.isEmpty(suffix) ? "" : "." + suffix));
    if (create) {
      file.createNewFile();
    }
    return file;
  }

  /**
   * {name, suffix} of the URL's last path segment, without its query; "" where there is none.
   */
  public static String[] getFileNameFromUrl(String url) {
    String name = Uri.parse(url).getLastPathSegment();
    if (name == null) {
      name = "";
    }
    int dot = name.lastIndexOf('.');
    return dot < 0 ? new String[]{name, ""} : new String[]{name.substring(0, dot), name.substring(dot + 1)};
  }
}
