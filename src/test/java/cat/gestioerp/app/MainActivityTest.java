package cat.gestioerp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String COPIA = "https://localhost/ventas.html?sinxarxa=1";
  private ActivityController<MainActivity> ctl;
  private MainActivity act;
  private WebView wv;

  @Before public void obre() {
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    act = ctl.get();
    wv = act.getBridge().getWebView();
  }

  private WebViewClient client() { return shadowOf(wv).getWebViewClient(); }

  private static WebResourceRequest req(String url, boolean principal) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] {WebResourceRequest.class},
      (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : principal);
  }

  private static WebResourceError error(int codi) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return codi; }
      @Override public CharSequence getDescription() { return "error"; }
    };
  }

  private boolean enllac(String url) { return client().shouldOverrideUrlLoading(wv, req(url, true)); }

  private ShadowDownloadManager descarregues() { return shadowOf(act.getSystemService(DownloadManager.class)); }

  private void acaba(long id) {
    shadowOf(descarregues().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private WebView finestraNova() {
    Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
    msg.obj = wv.new WebViewTransport();
    assertTrue(shadowOf(wv).getWebChromeClient().onCreateWindow(wv, false, true, msg));
    return ((WebView.WebViewTransport) msg.obj).getWebView();
  }

  @Test public void arrencada() {
    assertTrue(wv.getSettings().getUserAgentString().endsWith(" GestioERPApp/1.0 GestioTPVLink"));
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertTrue(wv.getSettings().supportMultipleWindows());
    assertTrue(wv.getSettings().getJavaScriptCanOpenWindowsAutomatically());
    assertTrue(shadowOf(wv).wasClearCacheCalled());
    assertEquals(1, act.getSharedPreferences("gestioerp", 0).getInt("versio_webview", -1));
    for (String nom : new String[] {"GestioPrint", "GestioDisplay", "GestioScale", "GestioTapToPay", "GestioCardReaderPlugin"}) {
      assertNotNull(nom, act.getBridge().getPlugin(nom));
    }
    // Same versionCode on the next start: the cache stays.
    WebView segona = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    assertFalse(shadowOf(segona).wasClearCacheCalled());
  }

  @Test public void publicaLaVersioSenseCometes() {
    shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "2.3'1";
    client().onPageFinished(wv, "https://erp.example/");
    assertEquals("window.GE_APK_VERSION='2.31';window.geApkVersion&&window.geApkVersion('2.31');",
      shadowOf(wv).getLastEvaluatedJavascript());
  }

  @Test public void enllacos() {
    assertTrue(enllac("tel:+34600000000"));
    assertEquals(Uri.parse("tel:+34600000000"), shadowOf(act).getNextStartedActivity().getData());
    assertTrue(enllac("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
    assertEquals("com.example.scan", shadowOf(act).getNextStartedActivity().getPackage());
    assertFalse(enllac("https://erp.example/clients"));
    assertFalse(enllac("https://erp.example/baixa?fitxer=factura.pdf"));
    assertTrue(enllac("https://erp.example/factura.PDF"));
    assertEquals(1, descarregues().getRequestCount());
    assertEquals("https://localhost/", shadowOf(wv).getLastLoadedUrl());
  }

  @Test public void enllacSenseApp() {
    shadowOf(act.getApplication()).checkActivities(true);
    assertTrue(enllac("intent://x#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ferp.example%2Falt;end"));
    assertEquals("https://erp.example/alt", shadowOf(wv).getLastLoadedUrl());
    assertTrue(enllac("mailto:info@erp.example"));
    assertEquals("No se puede abrir el enlace", ShadowToast.getTextOfLatestToast());
  }

  @Test public void descarrega() {
    CookieManager.getInstance().setCookie("https://erp.example/", "sessio=abc");
    shadowOf(wv).getDownloadListener().onDownloadStart("https://erp.example/doc?id=7", "UA/1",
      "attachment; filename=\"factura.pdf\"", "application/pdf", 10);
    DownloadManager.Request rq = descarregues().getRequest(0);
    List<Pair<String, String>> capcaleres = shadowOf(rq).getRequestHeaders();
    assertTrue(capcaleres.contains(Pair.create("Cookie", "sessio=abc")));
    assertTrue(capcaleres.contains(Pair.create("User-Agent", "UA/1")));
    assertTrue(shadowOf(rq).getDestination().getPath().endsWith("/factura.pdf"));
    acaba(0);
    Intent obre = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, obre.getAction());
    assertEquals("content://downloads/all_downloads/0", obre.getDataString());
    assertEquals("application/pdf", obre.getType());
  }

  @Test public void descarregaQueNoEsPotObrir() {
    shadowOf(wv).getDownloadListener().onDownloadStart("blob:https://erp.example/1", "UA/1", null, "text/csv", 1);
    assertEquals(0, descarregues().getRequestCount());
    assertEquals("No se puede descargar el archivo", ShadowToast.getTextOfLatestToast());
    shadowOf(act.getApplication()).checkActivities(true);
    shadowOf(wv).getDownloadListener().onDownloadStart("https://erp.example/a.odt", "UA/1", null, "x/y", 1);
    acaba(0);
    assertEquals("No hay ninguna app para abrir este archivo", ShadowToast.getTextOfLatestToast());
  }

  @Test public void finestresNoves() {
    WebView aux = finestraNova();
    shadowOf(aux).getWebViewClient().shouldOverrideUrlLoading(aux, req("https://erp.example/informe", true));
    assertEquals("https://erp.example/informe", shadowOf(wv).getLastLoadedUrl());
    assertTrue(shadowOf(aux).wasDestroyCalled());
    aux = finestraNova();
    shadowOf(aux).getWebViewClient().shouldOverrideUrlLoading(aux, req("mailto:info@erp.example", true));
    assertEquals("mailto:info@erp.example", shadowOf(act).getNextStartedActivity().getDataString());
  }

  @Test public void desaLesCookiesEnPausa() {
    int[] desades = {0};
    ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
      new RoboCookieManager() { @Override public void flush() { desades[0]++; } });
    ctl.pause();
    assertEquals(1, desades[0]);
  }

  @Test public void errorDeCarrega() {
    wv.loadUrl("https://erp.example/");
    client().onReceivedError(wv, req("https://erp.example/", false), error(WebViewClient.ERROR_HOST_LOOKUP));
    client().onReceivedError(wv, req("https://erp.example/", true), error(WebViewClient.ERROR_FILE_NOT_FOUND));
    client().onReceivedError(wv, req("https://localhost/x", true), error(WebViewClient.ERROR_HOST_LOOKUP));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://erp.example/", wv.getUrl());
    client().onReceivedError(wv, req("https://erp.example/", true), error(WebViewClient.ERROR_HOST_LOOKUP));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(COPIA, wv.getUrl());
  }

  @Test public void paginaSinConexion() {
    WebView senseXarxa = new WebView(act) {
      @Override public String getTitle() { return "Sin conexión"; }
    };
    client().onPageFinished(senseXarxa, "https://localhost/");
    assertEquals("https://localhost/", wv.getUrl());
    wv.loadUrl("https://erp.example/");
    client().onPageFinished(senseXarxa, "https://erp.example/");
    assertEquals(COPIA, wv.getUrl());
  }

  @Test public void xarxaPerduda() {
    wv.loadUrl("https://erp.example/");
    ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
    ConnectivityManager.NetworkCallback avis = shadowOf(cm).getNetworkCallbacks().iterator().next();
    avis.onLost(null); // another network is still active
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals("https://erp.example/", wv.getUrl());
    shadowOf(cm).setDefaultNetworkActive(false);
    avis.onLost(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    avis.onAvailable(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("https://erp.example/", wv.getUrl());
    avis.onLost(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(COPIA, wv.getUrl());
    ctl.pause().stop().destroy();
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
  }
}
