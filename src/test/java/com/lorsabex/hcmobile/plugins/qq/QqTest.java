/*
 * Drives the Qq plug-in through Cordova's PluginManager inside a Robolectric MainActivity and
 * checks both what it hands QQ and what it answers the page. start() resets the static session,
 * makes QQ look installed and the permissions granted, and fetches the plug-in. call() runs an
 * action and drains the main looper, sentToQq() takes the next intent started for a result, and
 * qqAnswers() feeds QQ's reply back into the activity. Remote files come from a local HttpServer
 * that serve() starts and stop() shuts down. The page is a Page whose answer() insists on exactly
 * one result.
 */
package com.lorsabex.hcmobile.plugins.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Each action from its start in MainActivity, the plug-in handed out by Cordova's PluginManager; the
 * test plays QQ by answering the intents that the QQ SDK stand-in starts.
 */
@RunWith(RobolectricTestRunner.class)
public class QqTest {

  /**
   * Granted in start() so that askPermission emits true without asking; the permission test denies
   * them all instead.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
  /**
   * Single quotes keep the literal readable; every use swaps them for double quotes before it is
   * parsed as JSON.
   */
  private static final String TOKEN = "{'access_token':'AT','expires_in':'7776000','openid':'OID'}";

  private HcmobileApp app;
  private MainActivity activity;
  private CordovaWebView appView;
  private Qq qq;
  /**
   * Set only by serve(), so stop() has a server to shut down only in tests that call it.
   */
  private HttpServer server;

  /** The page: every result that the plug-in sends it. */
  static class Page extends CallbackContext {
    final List<PluginResult> results = new ArrayList<>();

    Page() {
      // A null web view is acceptable because sendPluginResult is overridden, so success and error
      // land in results and never reach a view.
      super("page", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      results.add(result);
    }

    /** The page's one answer, which has the status given. */
    String answer(PluginResult.Status status) {
      assertEquals(1, results.size());
      // getStatus returns the int ordinal, so the enum is compared by its ordinal.
      assertEquals(status.ordinal(), results.get(0).getStatus());
      String text = results.get(0).getStrMessage();
      // getStrMessage holds messages sent as strings; other kinds, such as the boolean of
      // isQQAppInstalled or a JSONObject, come back encoded by getMessage, for example "true".
      return text != null ? text : results.get(0).getMessage();
    }
  }

  @Before
  public void start() throws Exception {
    // The QQ session is created once a process, on the first call: each test starts before it.
    qqField("mTencent").set(null, null);
    // This cast works only because the manifest names HcmobileApp, whose onCreate has already set
    // the static application.
    app = (HcmobileApp) RuntimeEnvironment.getApplication();
    PackageInfo qqApp = new PackageInfo();
    qqApp.packageName = Tencent.QQ_PACKAGE;
    // The package only needs to be known to the PackageManager for Tencent.isQQInstalled to return
    // true.
    shadowOf(app.getPackageManager()).installPackage(qqApp);
    shadowOf(app).grantPermissions(PERMISSIONS);
    // setup() runs the full create, start and resume sequence, so MainActivity.onCreate has loaded
    // the launch URL and Cordova's plugin manager exists.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // appView is not public on CordovaActivity, so reflection is the only way for the test to
    // reach it.
    Field view = CordovaActivity.class.getDeclaredField("appView");
    view.setAccessible(true);
    appView = (CordovaWebView) view.get(activity);
    // Cordova creates the plug-in when it is first requested under the name given in config.xml.
    qq = (Qq) appView.getPluginManager().getPlugin("Qq");
  }

  @After
  public void stop() {
    if (server != null) {
      server.stop(0);
    }
  }

  private static Field qqField(String name) throws Exception {
    // Qq's fields are private; mTencent is static, which is why start() sets it with a null
    // receiver.
    Field field = Qq.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private Page call(String action, String options) throws Exception {
    Page page = new Page();
    // The options become the one string inside a JSON array, with quotes swapped; null options
    // send "[]", an empty argument list.
    qq.execute(action, options == null ? "[]" : new JSONArray().put(options.replace('\'', '"')).toString(), page);
    // Work the plug-in posts to the main thread runs before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
    return page;
  }

  /** What QQ was handed, under the request code given. */
  private Intent sentToQq(int requestCode) {
    // This consumes the recorded intent, so each test takes every intent it expects, and a later
    // null proves that nothing more was started.
    IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
    // 10103 and 11101 are Tencent's share and sign-in request codes.
    assertEquals(requestCode, sent.requestCode);
    assertEquals(Tencent.QQ_PACKAGE, sent.intent.getPackage());
    return sent.intent;
  }

  private void qqAnswers(Intent sent, Intent answer) {
    // A null answer is delivered as RESULT_CANCELED, which Tencent.onActivityResultData turns into
    // onCancel.
    shadowOf(activity).receiveResult(sent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent answer(String json) {
    // Tencent.onActivityResultData parses this extra into the JSONObject that the listener
    // completes with.
    return new Intent().putExtra(Tencent.KEY_RESPONSE, json.replace('\'', '"'));
  }

  private File local(String name) throws IOException {
    File file = new File(app.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Writing the name as the content keeps the file non-empty, for example 5 bytes for "a.jpg".
      out.write(name.getBytes());
    }
    return file;
  }

  /** Serves every path but /missing*, with the path as its content. */
  private String serve() throws IOException {
    // Port 0 lets the system pick a free port, which the returned base URL reports.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestURI().getPath().getBytes();
        boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
        // A length of -1 sends a 404 with no body; other paths echo themselves, for example
        // "/media/t.png" yields 12 bytes.
        exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
        exchange.getResponseBody().write(missing ? new byte[0] : body);
        exchange.close();
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static void assertDownloaded(Bundle shared, String key) {
    File file = new File(shared.getString(key));
    // A missing file has length 0, and HttpManager deletes a file whose download failed, so either
    // case fails here.
    assertTrue(file.length() > 0);
  }

  /** An http URL under key is shared as a link to it, with the remote thumbnail downloaded. */
  private Intent sharedAsLink(String action, String key) throws Exception {
    String url = serve() + "/media";
    call(action, "{'" + key + "':'" + url + "','thumbImage':'" + url + "/t.png?s=1'}");
    Intent sent = sentToQq(10103);
    assertEquals(1, sent.getIntExtra("req_type", 0));
    assertEquals(url, sent.getStringExtra("targetUrl"));
    assertDownloaded(sent.getExtras(), "imageLocalUrl");
    return sent;
  }

  private SharedPreferences saved() {
    // The preference file where the sign-in token is kept under "qq_tencent_key_for_login_token".
    return app.getSharedPreferences("qq_tencent_key_for_login", Context.MODE_PRIVATE);
  }

  @Test
  public void appStartsAndCordovaHandsOutQq() {
    assertSame(app, HcmobileApp.getApplication());
    assertTrue(appView.getPluginManager().getPlugin("Qq") instanceof Qq);
  }

  @Test
  public void isQQAppInstalledTellsWhetherQqIsThere() throws Exception {
    // The boolean result is read back through getMessage as the text "true".
    assertEquals("true", call("isQQAppInstalled", "{}").answer(PluginResult.Status.OK));
    shadowOf(app.getPackageManager()).removePackage(Tencent.QQ_PACKAGE);
    assertEquals("false", call("isQQAppInstalled", "{}").answer(PluginResult.Status.OK));
    // without QQ a share or sign-in answers so and opens nothing
    assertEquals("没有安装QQ", call("shareText", "{'text':'hi'}").answer(PluginResult.Status.ERROR));
    assertEquals("没有安装QQ", call("getAuth", "{}").answer(PluginResult.Status.ERROR));
    // With QQ missing, neither the share nor the sign-in may start an intent.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void shareTextSharesALinkAndHandsOnQqsAnswer() throws Exception {
    Page page = call("shareText", "{'text':'hello','qq_target_url':'http://t.example/a','scene':301}");
    Intent sent = sentToQq(10103);
    assertEquals("demo", sent.getStringExtra("title"));
    assertEquals("hello", sent.getStringExtra("summary"));
    assertEquals("http://t.example/a", sent.getStringExtra("targetUrl"));
    assertEquals(1, sent.getIntExtra("req_type", 0));
    // cflag is read with a default of 0, so 1 shows that scene 301 set it.
    assertEquals(1, sent.getIntExtra("cflag", 0));
    qqAnswers(sent, answer("{'ret':0}"));
    assertEquals(0, new JSONObject(page.answer(PluginResult.Status.OK)).getInt("ret"));

    page = call("shareText", "{'text':'hi','scene':'302'}");
    sent = sentToQq(10103);
    // With no qq_target_url given, the expected target falls back to this URL.
    assertEquals("http://vendor.example", sent.getStringExtra("targetUrl"));
    // Read with a default of 1, so 0 shows that the string "302" was honoured and the extra was
    // set.
    assertEquals(0, sent.getIntExtra("cflag", 1));
    qqAnswers(sent, null);
    // The expected text is the one ShareListener.onCancel sends.
    assertEquals("用户取消了分享", page.answer(PluginResult.Status.ERROR));

    // Null options mean an empty argument list, which must fail before anything is handed to QQ.
    assertEquals("获取参数异常", call("shareText", null).answer(PluginResult.Status.ERROR));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void shareImageSharesALocalOrDownloadedFileOrSaysWhatIsMissing() throws Exception {
    File file = local("a.jpg");
    call("shareImage", "{'shareImage':'" + file.getPath() + "'}");
    Intent sent = sentToQq(10103);
    assertEquals(file.getPath(), sent.getStringExtra("imageLocalUrl"));
    assertEquals(5, sent.getIntExtra("req_type", 0));

    // a cdvfile:// URL becomes the path that the web view's plugins map it to
    appView.getPluginManager().addService(new PluginEntry("File", new CordovaPlugin() {
      @Override
      public Uri remapUri(Uri uri) {
        // Returning null for other schemes leaves those URLs unchanged.
        return "cdvfile".equals(uri.getScheme()) ? Uri.fromFile(new File(app.getCacheDir(), uri.getLastPathSegment())) : null;
      }
    }));
    call("shareImage", "{'shareImage':'cdvfile://localhost/cache/a.jpg'}");
    assertEquals(file.getPath(), sentToQq(10103).getStringExtra("imageLocalUrl"));

    String host = serve();
    call("shareImage", "{'shareImage':'" + host + "/b.jpg'}");
    assertDownloaded(sentToQq(10103).getExtras(), "imageLocalUrl");

    // A path that does not exist and a URL that answers 404 must both end in the same
    // missing-parameter error.
    assertEquals("参数缺少", call("shareImage", "{'shareImage':'/nowhere.jpg'}").answer(PluginResult.Status.ERROR));
    assertEquals("参数缺少", call("shareImage", "{'shareImage':'" + host + "/missing.jpg'}").answer(PluginResult.Status.ERROR));
  }

  @Test
  public void shareMusicSharesALocalFileAsAudioAndAUrlAsALink() throws Exception {
    File music = local("a.mp3");
    File thumb = local("t.png");
    call("shareMusic", "{'musicUrl':'file://" + music.getPath() + "','thumbImage':'" + thumb.getPath() + "','title':'T'}");
    Intent sent = sentToQq(10103);
    assertEquals(2, sent.getIntExtra("req_type", 0));
    assertEquals(music.getPath(), sent.getStringExtra("audio_url"));
    assertEquals(thumb.getPath(), sent.getStringExtra("imageLocalUrl"));
    assertEquals("T", sent.getStringExtra("title"));

    assertTrue(sharedAsLink("shareMusic", "musicUrl").getStringExtra("imageLocalUrl").endsWith(".png"));
  }

  @Test
  public void shareVideoSharesALocalFileAsMediaAndAUrlAsALink() throws Exception {
    File video = local("v.mp4");
    call("shareVideo", "{'videoUrl':'" + video.getPath() + "','description':'D'}");
    Intent sent = sentToQq(10103);
    assertEquals(2, sent.getIntExtra("req_type", 0));
    assertEquals(video.getPath(), sent.getStringExtra("audio_url"));
    assertEquals("D", sent.getStringExtra("summary"));

    sharedAsLink("shareVideo", "videoUrl");
  }

  @Test
  public void shareWebpageSharesTheLinkWithADownloadedThumbnail() throws Exception {
    String host = serve();
    Page page = call("shareWebpage", "{'webpageUrl':'http://w.example/','title':'T','description':'D','thumbImage':'" + host + "/t.jpg'}");
    Intent sent = sentToQq(10103);
    assertEquals("http://w.example/", sent.getStringExtra("targetUrl"));
    assertEquals("T", sent.getStringExtra("title"));
    assertEquals("D", sent.getStringExtra("summary"));
    assertDownloaded(sent.getExtras(), "imageLocalUrl");
    // KEY_ERROR_CODE makes onActivityResultData call onError, and ShareListener passes on only
    // errorMessage.
    qqAnswers(sent, new Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "share refused"));
    assertEquals("share refused", page.answer(PluginResult.Status.ERROR));
  }

  @Test
  public void aShareWaitsForThePermissionAnswerAndGoesOnAfterIt() throws Exception {
    shadowOf(app).denyPermissions(PERMISSIONS);
    call("shareImage", "{'shareImage':'" + local("a.jpg").getPath() + "'}");
    // Robolectric records requestPermissions as an activity started with
    // ACTION_REQUEST_PERMISSIONS.
    IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
    // Nothing has gone to QQ yet, so the share waits for the permission answer.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    // One denial among three makes Util.onRequestPermissionsResult emit false, which shows the
    // toast, yet the share still goes ahead.
    activity.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
    assertEquals("需要权限", ShadowToast.getTextOfLatestToast());
    assertEquals(5, sentToQq(10103).getIntExtra("req_type", 0));
  }

  @Test
  public void getAuthSavesTheTokenAndAnswersProfileWithToken() throws Exception {
    Page page = call("getAuth", "{}");
    // The answer carries the token, and the page's reply must hold the profile's ret together with
    // the token's fields.
    qqAnswers(sentToQq(11101), answer(TOKEN));
    JSONObject profile = new JSONObject(page.answer(PluginResult.Status.OK));
    assertEquals(0, profile.getInt("ret"));
    assertEquals("AT", profile.getString("access_token"));
    assertEquals("7776000", profile.getString("expires_in"));
    assertEquals("OID", profile.getString("openid"));
    // The saved token is the raw answer JSON.
    assertEquals("AT", new JSONObject(saved().getString("qq_tencent_key_for_login_token", null)).getString("access_token"));
    assertEquals("OID", ((Tencent) qqField("mTencent").get(null)).getQQToken().getOpenId());

    // With the preferences cleared, an answer without an openid must fail and save nothing.
    saved().edit().clear().commit();
    page = call("getAuth", "{}");
    qqAnswers(sentToQq(11101), answer("{'access_token':'AT2'}"));
    page.answer(PluginResult.Status.ERROR);
    assertNull(saved().getString("qq_tencent_key_for_login_token", null));

    page = call("getAuth", "{}");
    qqAnswers(sentToQq(11101), null);
    // The expected text is the error for a cancelled sign-in.
    assertEquals("用户主动取消了授权", page.answer(PluginResult.Status.ERROR));
  }

  @Test
  public void logoutForgetsTheSavedToken() throws Exception {
    saved().edit().putString("qq_tencent_key_for_login_token", TOKEN.replace('\'', '"')).commit();
    assertEquals("登出成功", call("logout", "{}").answer(PluginResult.Status.OK));
    // Logging out empties the whole preference file, not just the token entry.
    assertTrue(saved().getAll().isEmpty());
  }

  @Test
  public void firstCallCreatesTheSessionFromConfigAndRestoresTheSavedToken() throws Exception {
    saved().edit().putString("qq_tencent_key_for_login_token", TOKEN.replace('\'', '"')).commit();
    // Any first action creates the session, and the saved token must then be loaded into it; this
    // is why start() resets mTencent before each test.
    call("isQQAppInstalled", "{}");
    Tencent tencent = (Tencent) qqField("mTencent").get(null);
    assertEquals("1000000000", tencent.getQQToken().getAppId());
    assertEquals("AT", tencent.getQQToken().getAccessToken());
    assertEquals("OID", tencent.getQQToken().getOpenId());
  }
}
