/*
 * Bridges JavaScript calls to the QQ SDK: checking whether QQ is installed, sharing text, images,
 * music, video and webpages, and logging in with a profile lookup. execute lazily creates one
 * static Tencent instance, restoring a login token saved in SharedPreferences, then dispatches on
 * the action name with the first argument's string as a JSON payload. Share actions build a
 * Bundle, often after a permission request and path resolution, then call shareToQQ on the UI
 * thread with a ShareListener kept in qqShareListener. Login chains token acquisition into a
 * profile request with RxJava Singles, and onActivityResult forwards SDK results to iUiListener or
 * qqShareListener, so those fields must be set before QQ returns.
 */
package com.lorsabex.hcmobile.plugins.qq;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.net.HttpManager;
import com.lorsabex.hcmobile.util.FileUtil;
import com.lorsabex.hcmobile.util.JsonUtil;
import com.lorsabex.hcmobile.util.Util;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Qq extends CordovaPlugin {

  /**
   * Static, so every instance of this plugin shares one SDK object; it is created on the first
   * execute call and kept for the life of the process, so the app key and the restored token are
   * read only once.
   */
  private static Tencent mTencent;
  /**
   * Name of the SharedPreferences file that holds the saved login token; logout clears this whole
   * file.
   */
  private static final String powyin_tencent_key_for_login = "qq_tencent_key_for_login";
  /**
   * Key whose value is the full JSON string that getQqToken receives on login, later read back for
   * access_token, expires_in and openid.
   */
  private static final String powyin_tencent_key_for_login_token = "qq_tencent_key_for_login_token";

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    if (mTencent == null) {
      // Runs only when no instance exists yet; later calls reuse this object even if the
      // share_qq_appKey config value changes.
      mTencent = Tencent.createInstance(Util.getCordovaConfigTag("share_qq_appKey", "value"), HcmobileApp.getApplication(), cordova.getActivity().getPackageName() + ".provider");
      // restore the saved login token, if any
      SharedPreferences mp = cordova.getActivity().getSharedPreferences(powyin_tencent_key_for_login, Context.MODE_PRIVATE);
      // Null until a login has stored something, and absent again after logout.
      String str = mp.getString(powyin_tencent_key_for_login_token, null);
      String access_token = JsonUtil.getJsonString(str, "access_token");
      String expires_in = JsonUtil.getJsonString(str, "expires_in");
      String openid = JsonUtil.getJsonString(str, "openid");
      try {
        // The token is restored only when all three fields are non-empty, so a partial record
        // leaves the instance without a token.
        if ((!TextUtils.isEmpty(access_token)) && (!TextUtils.isEmpty(expires_in)) && (!TextUtils.isEmpty(openid))) {
          mTencent.setAccessToken(access_token, expires_in);
          mTencent.setOpenId(openid);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The payload stays null when args is empty or its first element cannot be read; the exception
    // is swallowed and each share method then answers a null or empty payload with an error
    // callback.
    String context = null;
    try {
      context = args.get(0).toString();
    } catch (Exception e) {
    }
    Log.d("QqPlugin", "share info: " + context);
    // Registers this plugin for activity results so onActivityResult receives QQ's login and share
    // responses; this must happen before any SDK call that opens QQ.
    cordova.setActivityResultCallback(this);
    switch (action) {
      case "isQQAppInstalled":
        // The answer goes through success as the string "true" or "false", never through error, so
        // the caller must compare the string.
        if (mTencent.isQQInstalled(cordova.getActivity())) {
          callbackContext.success("true");
          return false;
        } else {
          callbackContext.success("false");
          return false;
        }
      case "shareText":
        // When QQ is missing, isInstall has already sent the error callback, so nothing else
        // happens for this action.
        if (isInstall(callbackContext)) {
          shareText(context, callbackContext);
        }
        return true;
      case "shareImage":
        if (isInstall(callbackContext)) {
          shareImage(context, callbackContext);
        }
        return true;
      case "shareMusic":
        if (isInstall(callbackContext)) {
          shareMusic(context, callbackContext);
        }
        return true;
      case "shareVideo":
        if (isInstall(callbackContext)) {
          shareVideo(context, callbackContext);
        }
        return true;
      case "shareWebpage":
        if (isInstall(callbackContext)) {
          shareWebpage(context, callbackContext);
        }
        return true;
      // args are passed on but login does not read them; the callback is completed later by the
      // asynchronous login chain.
      case "getAuth":
        if (isInstall(callbackContext)) {
          login(args, callbackContext);
        }
        return true;
      case "logout":
        // Only the stored token is cleared; the static Tencent instance keeps any token already
        // set on it in memory.
        cordova.getActivity().getSharedPreferences(powyin_tencent_key_for_login, Context.MODE_PRIVATE).edit().clear().apply();
        if (callbackContext != null) {
          callbackContext.success("登出成功");
        } else {
          callbackContext.success("还没有登陆");
        }
        return false;
    }
    return false;
  }


  /**
   * Precondition shared by getAuth and the share actions: sends the error callback and returns
   * false when QQ is not installed, true otherwise.
   */
  private boolean isInstall(CallbackContext callbackContext) {
    if (!mTencent.isQQInstalled(cordova.getActivity())) {
      callbackContext.error("没有安装QQ");
      return false;
    }
    return true;
  }

  /**
   * Login listener, replaced each time getQqToken is subscribed; onActivityResult hands login
   * result codes to whichever instance is current.
   */
  private IUiListener iUiListener;
  /**
   * Listener of the most recent share, replaced each time a share starts, so only the latest share
   * receives the result routed by onActivityResult.
   */
  private IUiListener qqShareListener;

  /**
   * The Disposable is not kept, so the chain runs to completion; the callback ends once, with
   * success carrying the merged profile JSON or error carrying the exception message.
   */
  private void login(JSONArray args, final CallbackContext callbackContext) {
    getUserInfo().subscribe(new SingleObserver<JSONObject>() {
      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onSuccess(JSONObject json) {
        if (callbackContext != null) {
          Log.d("QqPlugin", json.toString());
          callbackContext.success(json);
        }
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        if (callbackContext != null) {
          Log.d("QqPlugin", e.getMessage());
          callbackContext.error(e.getMessage());
        }
      }
    });
  }

  /**
   * Wraps the SDK login callback as a Single: each subscription builds a new iUiListener bound to
   * its emitter and starts login with scope "all", and subscribeOn(mainThread) makes that login
   * call run on the UI thread.
   */
  private Single<JSONObject> getQqToken() {
    return Single.create(new SingleOnSubscribe<JSONObject>() {
      SingleEmitter<JSONObject> em;

      @Override
      public void subscribe(SingleEmitter<JSONObject> emitter) throws Exception {
        // em is set to null after the first outcome, so a repeated SDK callback cannot signal the
        // emitter a second time.
        em = emitter;
        iUiListener = new IUiListener() {

          @Override
          public void onComplete(Object jsonObjectRes) {
            try {
              // Casts the SDK result to JSONObject; getString throws JSONException when a key is
              // missing, and that exception lands in the catch below and fails the Single.
              JSONObject json = (JSONObject) jsonObjectRes;
              String access_token = json.getString("access_token");
              String expires_in = json.getString("expires_in");
              String openid = json.getString("openid");
              if ((!TextUtils.isEmpty(access_token)) && (!TextUtils.isEmpty(expires_in)) && (!TextUtils.isEmpty(openid))) {
                mTencent.setAccessToken(access_token, expires_in);
                mTencent.setOpenId(openid);
              }
              // The whole response is stored even when the emptiness check above skipped setting
              // the token, so the next first execute call restores it under the same rule.
              cordova.getActivity().getSharedPreferences(powyin_tencent_key_for_login, Context.MODE_PRIVATE).edit().putString(powyin_tencent_key_for_login_token, json.toString()).apply();

              if (em != null) {
                em.onSuccess(json);
              }
              em = null;
            } catch (Exception e) {
              if (em != null) {
                em.onError(e);
              }
              em = null;
            }
          }

          @Override
          public void onError(UiError uiError) {
            if (em != null) {
              em.onError(new RuntimeException(uiError.errorMessage));
            }
            em = null;
          }

          @Override
          public void onCancel() {
            if (em != null) {
              // A cancelled login is reported as an error, so the JavaScript error callback
              // receives the cancel message.
              em.onError(new RuntimeException("用户主动取消了授权"));
            }
            em = null;
          }

          // Warnings are ignored and leave the emitter open for a later outcome.
          @Override
          public void onWarning(int i) {

          }
        };
        mTencent.login(cordova.getActivity(), "all", iUiListener);

      }
    }).subscribeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Runs only after getQqToken succeeds: asks the SDK for the profile using mTencent's token, then
   * copies access_token, expires_in and openid from the login JSON into the profile JSON, e.g. a
   * profile {nickname} becomes {nickname, access_token, expires_in, openid}.
   */
  private Single<JSONObject> getUserInfo() {
    return getQqToken().flatMap(new Function<JSONObject, SingleSource<JSONObject>>() {
      @Override
      public SingleSource<JSONObject> apply(final JSONObject jsonObject) throws Exception {
        return Single.create(new SingleOnSubscribe<JSONObject>() {
          SingleEmitter<JSONObject> em;

          @Override
          public void subscribe(SingleEmitter<JSONObject> emitter) throws Exception {
            em = emitter;
            // Depends on getQqToken having set the token on mTencent first; flatMap guarantees
            // that order.
            UserInfo info = new UserInfo(cordova.getActivity(), mTencent.getQQToken());
            info.getUserInfo(new IUiListener() {
              @Override
              public void onComplete(Object o) {
                JSONObject jsonRes = (JSONObject) o;
                try {
                  // A failed copy is only logged, so the profile is still emitted, possibly
                  // lacking some token fields.
                  jsonRes.put("access_token", jsonObject.getString("access_token"));
                  jsonRes.put("expires_in", jsonObject.getString("expires_in"));
                  jsonRes.put("openid", jsonObject.getString("openid"));
                } catch (Exception e) {
                  e.printStackTrace();
                }
                if (em != null) {
                  em.onSuccess(jsonRes);
                }
                em = null;
              }

              @Override
              public void onError(UiError uiError) {
                if (em != null) {
                  em.onError(new RuntimeException(uiError.errorMessage));
                }
                em = null;
              }

              @Override
              public void onCancel() {
                // Cancelling the profile request also ends the chain as an error with its own
                // message.
                if (em != null) {
                  em.onError(new RuntimeException("用户取消了操作"));
                }
                em = null;
              }

              @Override
              public void onWarning(int i) {

              }
            });
          }
        });
      }
    });
  }


  /**
   * Routes SDK results by request code: 11101 and 10102 go to the login listener, and 10103 goes
   * to the share listener only when one has been set.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 11101 || requestCode == 10102) {
      Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener);
    }
    if (requestCode == 10103 && qqShareListener != null) {
      Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
    }
  }

  /**
   * Text share needs no permission or file work, so the bundle is built at once and only the SDK
   * call is posted to the UI thread.
   */
  private void shareText(String context, final CallbackContext callbackContext) {
    if (TextUtils.isEmpty(context)) {
      callbackContext.error("获取参数异常");
      return;
    }
    // The payload is a JSON string; text, qq_target_url and scene are read from it by key.
    String text = JsonUtil.getJsonString(context, "text");

    String qq_target_url = JsonUtil.getJsonString(context, "qq_target_url");
    String scene = JsonUtil.getJsonString(context, "scene");
    // A missing or empty qq_target_url falls back to a fixed URL, so targetUrl is never empty.
    String target_url = TextUtils.isEmpty(qq_target_url) ? "http://vendor.example" : qq_target_url;
    final Bundle params = new Bundle();
    params.putString("title", "demo");
    params.putString("summary", text);
    params.putString("targetUrl", target_url);
    params.putString("appName", "示例应用");
    params.putInt("req_type", 1);
    // Only the exact string "301" sets cflag to 1; null, a missing key or any other value gives 0,
    // e.g. scene "301" gives 1 and "300" gives 0. Every share method below uses the same rule.
    if ("301".equals(scene)) {
      params.putInt("cflag", 1);
    } else {
      params.putInt("cflag", 0);
    }
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Assigned just before shareToQQ so onActivityResult forwards this share's result to this
        // callback.
        qqShareListener = new ShareListener(callbackContext, "区分分享类型");
        mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
      }
    });
  }

  /**
   * Asks for storage and phone-state permissions, resolves shareImage to a local file (starting a
   * download into a random file for remote sources), and shares only when that file exists and is
   * non-empty.
   */
  private void shareImage(String context, final CallbackContext callbackContext) {
    if (TextUtils.isEmpty(context)) {
      callbackContext.error("获取参数异常");
      return;
    }
    final String mainImg = JsonUtil.getJsonString(context, "shareImage");
    final String scene = JsonUtil.getJsonString(context, "scene");

    Util.askPermission(cordova.getActivity(), new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_EXTERNAL_STORAGE
    }, "需要权限").map(new Function<Boolean, File>() {
      @Override
      public File apply(Boolean aBoolean) throws Exception {
        File shareImg = null;
        String result_mainImg = FileUtil.cdvFileToLocal(webView, mainImg);
        System.out.println(":::::::::::::::::::::::::::: " + result_mainImg);
        // Any value starting with "http" counts as remote, which covers https as well.
        if (result_mainImg.startsWith("http")) {
          shareImg = FileUtil.getRandomFilePath(cordova.getActivity(), null, "jpg", false);
          // The target File is returned right after the download call; onSuccess checks that it
          // exists and has content before sharing.
          HttpManager.fileDownLoadAsy(Collections.singletonMap(result_mainImg, shareImg));
        } else {
          shareImg = new File(result_mainImg);
        }
        return shareImg;
      }
    }).subscribe(new SingleObserver<File>() {

      @Override
      public void onSubscribe(Disposable d) {
      }

      @Override
      public void onSuccess(File img) {
        // A missing or empty file produces the error callback instead of a share.
        if (img.exists() && img.length() > 0) {
          final Bundle params = new Bundle();
          params.putString("imageLocalUrl", img.getAbsolutePath());
          params.putString("appName", "示例应用");
          params.putInt("req_type", 5);
          if ("301".equals(scene)) {
            params.putInt("cflag", 1);
          } else {
            params.putInt("cflag", 0);
          }
          cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              qqShareListener = new ShareListener(callbackContext, "区分分享类型");
              mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
            }
          });
        } else {
          Log.d("QqPlugin", "inpossible  图片都没有 分享图片？");
          callbackContext.error("参数缺少");
        }
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        callbackContext.error("未知错误: " + e.getMessage());
      }
    });
  }

  /**
   * A musicUrl starting with "http" goes to shareMusic_WebWay; otherwise the audio is resolved to
   * a local path and sent as both targetUrl and audio_url, with an optional thumbnail.
   */
  private void shareMusic(String context, final CallbackContext callbackContext) {
    if (TextUtils.isEmpty(context)) {
      callbackContext.error("获取参数异常");
      return;
    }
    String musicUrl = JsonUtil.getJsonString(context, "musicUrl");
    final String title = JsonUtil.getJsonString(context, "title");
    final String description = JsonUtil.getJsonString(context, "description");
    final String thumbImage = JsonUtil.getJsonString(context, "thumbImage");
    final String scene = JsonUtil.getJsonString(context, "scene");

    // The null check comes before startsWith, so a missing musicUrl takes the local path, where an
    // empty resolved value throws inside map.
    if (musicUrl != null && musicUrl.startsWith("http")) {
      shareMusic_WebWay(context, callbackContext);
      return;
    }
    Util.askPermission(cordova.getActivity(), new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_EXTERNAL_STORAGE
    }, "需要权限").map(new Function<Boolean, Map<String, String>>() {
      @Override
      public Map<String, String> apply(Boolean aBoolean) throws Exception {
        Map<String, String> info = new HashMap<>();
        String music = FileUtil.cdvFileToLocal(webView, musicUrl);
        if (TextUtils.isEmpty(music)) {
          // Thrown inside map, so it reaches onError and the caller gets the message after the
          // unknown-error prefix.
          throw new RuntimeException("缺失 musicUrl 参数");
        } else {
          music = music.startsWith("file") ? music.replace("file://", "") : music;
        }
        info.put("music_path", music);
        // The thumbnail is optional and is stored only when it resolves to a non-empty value, so
        // info may lack music_thumb.
        String music_thumb = FileUtil.cdvFileToLocal(webView, thumbImage);
        if (!TextUtils.isEmpty(music_thumb)) {
          music_thumb = music_thumb.startsWith("file") ? music_thumb.replace("file://", "") : music_thumb;
          info.put("music_thumb", music_thumb);
        }
        return info;
      }
    }).subscribe(new SingleObserver<Map<String, String>>() {


      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onSuccess(Map<String, String> info) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("targetUrl", info.get("music_path"));
        params.putString("audio_url", info.get("music_path"));
        params.putString("appName", "示例应用");
        params.putInt("req_type", 2);
        String t = info.get("music_thumb");
        if (!TextUtils.isEmpty(t)) {
          // A remote thumbnail goes in as imageUrl; a local one becomes imageLocalUrl only when
          // the file exists with content, and is omitted otherwise.
          if (t.startsWith("http")) {
            params.putString("imageUrl", t);
          } else {
            File im = new File(t);
            if (im.exists() && im.length() > 0) {
              params.putString("imageLocalUrl", t);
            }
          }
        }
        if ("301".equals(scene)) {
          params.putInt("cflag", 1);
        } else {
          params.putInt("cflag", 0);
        }
        cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            qqShareListener = new ShareListener(callbackContext, "区分分享类型");
            mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
          }
        });
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        callbackContext.error("未知错误: " + e.getMessage());
      }
    });
  }

  //音乐网络播放方式
  private void shareMusic_WebWay(String context, final CallbackContext callbackContext) {
    if (TextUtils.isEmpty(context)) {
      callbackContext.error("获取参数异常");
      return;
    }
    // For remote music the URL is shared as a webpage-style share (req_type 1) targeting the music
    // URL, and only the thumbnail is made local.
    final String webpageUrl = JsonUtil.getJsonString(context, "musicUrl");
    final String title = JsonUtil.getJsonString(context, "title");
    final String description = JsonUtil.getJsonString(context, "description");
    final String thumbImage = JsonUtil.getJsonString(context, "thumbImage");
    final String scene = JsonUtil.getJsonString(context, "scene");

    Util.askPermission(cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, String>() {
      @Override
      public String apply(Boolean aBoolean) throws Exception {
        String image = FileUtil.cdvFileToLocal(webView, thumbImage);
        // Null or empty results are turned into "", so startsWith below never sees null and
        // onSuccess skips the image.
        if (TextUtils.isEmpty(image)) {
          image = "";
        }
        if (image.startsWith("http")) {
          // The second element of the returned pair is used as the file suffix for the download
          // target.
          String[] nameAndSuffix = FileUtil.getFileNameFromUrl(image);
          File out = FileUtil.getRandomFilePath(cordova.getActivity(), null, nameAndSuffix[1], false);
          HttpManager.fileDownLoadAsy(Collections.singletonMap(image, out));
          // Returns the local download target's path, not the remote URL; onSuccess attaches it
          // only if the file exists with content at that moment.
          image = out.getAbsolutePath();
        }
        return image;
      }
    }).subscribe(new SingleObserver<String>() {


      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onSuccess(String s) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("targetUrl", webpageUrl);
        params.putString("appName", "示例应用");
        params.putInt("req_type", 1);
        if (!TextUtils.isEmpty(s)) {
          File im = new File(s);
          if (im.exists() && im.length() > 0) {
            params.putString("imageLocalUrl", im.getAbsolutePath());
          }
        }
        if ("301".equals(scene)) {
          params.putInt("cflag", 1);
        } else {
          params.putInt("cflag", 0);
        }
        cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            qqShareListener = new ShareListener(callbackContext, "区分分享类型");
            mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
          }
        });
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        callbackContext.error("未知错误: " + e.getMessage());
      }
    });
  }

  /**
   * Mirrors shareMusic: a videoUrl starting with "http" goes to shareVideo_WebWay; otherwise the
   * video is resolved to a local path sent as targetUrl and audio_url with req_type 2.
   */
  private void shareVideo(String context, final CallbackContext callbackContext) {
    if (TextUtils.isEmpty(context)) {
      callbackContext.error("获取参数异常");
      return;
    }

    String videoUrl = JsonUtil.getJsonString(context, "videoUrl");
    final String title = JsonUtil.getJsonString(context, "title");
    final String description = JsonUtil.getJsonString(context, "description");
    final String thumbImage = JsonUtil.getJsonString(context, "thumbImage");
    final String scene = JsonUtil.getJsonString(context, "scene");

    if (videoUrl != null && videoUrl.startsWith("http")) {
      shareVideo_WebWay(context, callbackContext);
      return;
    }
    Util.askPermission(cordova.getActivity(), new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_EXTERNAL_STORAGE
    }, "需要权限").map(new Function<Boolean, Map<String, String>>() {
      @Override
      public Map<String, String> apply(Boolean aBoolean) throws Exception {
        Map<String, String> info = new HashMap<>();
        String video = FileUtil.cdvFileToLocal(webView, videoUrl);
        if (TextUtils.isEmpty(video)) {
          throw new RuntimeException("缺失 musicUrl 参数");
        } else {
          video = video.startsWith("file") ? video.replace("file://", "") : video;
        }
        info.put("video_path", video);

        String video_thumb = FileUtil.cdvFileToLocal(webView, thumbImage);
        if (!TextUtils.isEmpty(video_thumb)) {
          video_thumb = video_thumb.startsWith("file") ? video_thumb.replace("file://", "") : video_thumb;
          info.put("video_thumb", video_thumb);
        }
        return info;
      }
    }).subscribe(new SingleObserver<Map<String, String>>() {

      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onSuccess(Map<String, String> info) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("targetUrl", info.get("video_path"));
        params.putString("audio_url", info.get("video_path"));
        params.putString("appName", "示例应用");
        params.putInt("req_type", 2);

        String v_thumb = info.get("video_thumb");
        // Unlike shareMusic, both a remote thumbnail and an existing non-empty local one are put
        // under imageUrl.
        if (!TextUtils.isEmpty(v_thumb)) {
          if (v_thumb.startsWith("http")) {
            params.putString("imageUrl", v_thumb);
          } else {
            File im = new File(v_thumb);
            if (im.exists() && im.length() > 0) {
              params.putString("imageUrl", v_thumb);
            }
          }
        }
        if ("301".equals(scene)) {
          params.putInt("cflag", 1);
        } else {
          params.putInt("cflag", 0);
        }
        cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            qqShareListener = new ShareListener(callbackContext, "区分分享类型");
            // Prints the whole bundle to standard output before sharing.
            System.out.println(params);
            mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
          }
        });
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        callbackContext.error("未知错误: " + e.getMessage());
      }
    });
  }

  /**
   * Same flow as shareMusic_WebWay but reads videoUrl, which becomes the targetUrl of a req_type 1
   * share.
   */
  private void shareVideo_WebWay(String context, final CallbackContext callbackContext) {
    if (TextUtils.isEmpty(context)) {
      callbackContext.error("获取参数异常");
      return;
    }
    final String webpageUrl = JsonUtil.getJsonString(context, "videoUrl");
    final String title = JsonUtil.getJsonString(context, "title");
    final String description = JsonUtil.getJsonString(context, "description");
    final String thumbImage = JsonUtil.getJsonString(context, "thumbImage");
    final String scene = JsonUtil.getJsonString(context, "scene");

    Util.askPermission(cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, String>() {
      @Override
      public String apply(Boolean aBoolean) throws Exception {
        String image = FileUtil.cdvFileToLocal(webView, thumbImage);
        if (TextUtils.isEmpty(image)) {
          image = "";
        }
        // Only "http"-prefixed thumbnails are downloaded; any other non-empty value is used as a
        // local path.
        if (image.startsWith("http")) {
          String[] nameAndSuffix = FileUtil.getFileNameFromUrl(image);
          File out = FileUtil.getRandomFilePath(cordova.getActivity(), null, nameAndSuffix[1], false);
          HttpManager.fileDownLoadAsy(Collections.singletonMap(image, out));
          image = out.getAbsolutePath();
        }
        return image;
      }
    }).subscribe(new SingleObserver<String>() {

      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onSuccess(String s) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("targetUrl", webpageUrl);
        params.putString("appName", "示例应用");
        params.putInt("req_type", 1);
        if (!TextUtils.isEmpty(s)) {
          File im = new File(s);
          if (im.exists() && im.length() > 0) {
            params.putString("imageLocalUrl", im.getAbsolutePath());
          }
        }

        if ("301".equals(scene)) {
          params.putInt("cflag", 1);
        } else {
          params.putInt("cflag", 0);
        }
        cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            qqShareListener = new ShareListener(callbackContext, "区分分享类型");
            mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
          }
        });
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        callbackContext.error("未知错误: " + e.getMessage());
      }
    });
  }

  /**
   * Shares a webpage: webpageUrl becomes targetUrl with req_type 1, and the optional thumbnail is
   * resolved or downloaded exactly as in the web-way music and video methods.
   */
  private void shareWebpage(String context, final CallbackContext callbackContext) {
    if (TextUtils.isEmpty(context)) {
      callbackContext.error("获取参数异常");
      return;
    }
    final String webpageUrl = JsonUtil.getJsonString(context, "webpageUrl");
    final String title = JsonUtil.getJsonString(context, "title");
    final String description = JsonUtil.getJsonString(context, "description");
    final String thumbImage = JsonUtil.getJsonString(context, "thumbImage");
    final String scene = JsonUtil.getJsonString(context, "scene");

    Util.askPermission(cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, String>() {
      @Override
      public String apply(Boolean aBoolean) throws Exception {
        String image = FileUtil.cdvFileToLocal(webView, thumbImage);
        if (TextUtils.isEmpty(image)) {
          image = "";
        }

        // Remote thumbnails are downloaded into a random local file named by the suffix taken from
        // the URL.
        if (image.startsWith("http")) {
          String[] nameAndSuffix = FileUtil.getFileNameFromUrl(image);
          File out = FileUtil.getRandomFilePath(cordova.getActivity(), null, nameAndSuffix[1], false);
          HttpManager.fileDownLoadAsy(Collections.singletonMap(image, out));
          image = out.getAbsolutePath();
        }

        return image;
      }
    }).subscribe(new SingleObserver<String>() {
      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onSuccess(String s) {
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("targetUrl", webpageUrl);
        params.putString("appName", "示例应用");
        params.putInt("req_type", 1);

        // The thumbnail is attached only when the path is non-empty and the file exists with
        // content; otherwise the share goes out without an image.
        if (!TextUtils.isEmpty(s)) {
          File im = new File(s);
          if (im.exists() && im.length() > 0) {
            params.putString("imageLocalUrl", im.getAbsolutePath());
          }
        }

        if ("301".equals(scene)) {
          params.putInt("cflag", 1);
        } else {
          params.putInt("cflag", 0);
        }
        cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            qqShareListener = new ShareListener(callbackContext, "区分分享类型");
            mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
          }
        });
      }

      @Override
      public void onError(Throwable e) {
        e.printStackTrace();
        callbackContext.error("未知错误: " + e.getMessage());
      }
    });
  }

}
