package cat.gestioerp.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

  private GestioXarxa xarxa;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins propis, registrats abans de super.onCreate:
    registerPlugin(GestioPrintPlugin.class); // GestioPrint: impressió de tiquets
    registerPlugin(GestioDisplayPlugin.class); // GestioDisplay: visor de client
    registerPlugin(GestioScalePlugin.class); // GestioScale: bàscula
    registerPlugin(GestioTapToPayPlugin.class); // GestioTapToPay: cobro tocando la tarjeta en el móvil
    registerPlugin(GestioCardReaderPlugin.class); // GestioCardReaderPlugin: lector de targetes
    // Capacitor picks up registered plugins while building the bridge in super.onCreate, so later
    // calls would not load them.
    super.onCreate(savedInstanceState);
    WebView wv = getBridge().getWebView();
    if (wv == null) return;
    // Cookies acceptades, també les de tercers.
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(wv, true);
    WebSettings st = wv.getSettings();
    // Permet finestres noves (window.open); es gestionen a onCreateWindow.
    st.setSupportMultipleWindows(true);
    st.setJavaScriptCanOpenWindowsAutomatically(true);

    // Invalida la cache WebView en canviar el versionCode de l'APK i
    // identifica cada build amb la versio al UA.
    String versio = "";
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      versio = pi.versionName == null ? "" : pi.versionName;
      int codi = pi.versionCode;
      SharedPreferences pr = getSharedPreferences("gestioerp", Context.MODE_PRIVATE);
      // The default -1 makes the first run clear the cache once. Example: stored 41 and a new
      // versionCode 42 clears the cache and stores 42.
      if (pr.getInt("versio_webview", -1) != codi) {
        wv.clearCache(true);
        pr.edit().putInt("versio_webview", codi).apply();
      }
    } catch (Exception ignored) {}
    // Example: versionName "2.3.1" appends " GestioERPApp/2.3.1 GestioTPVLink" to the existing
    // agent.
    if (!versio.isEmpty()) {
      try {
        st.setUserAgentString(st.getUserAgentString()
          + " GestioERPApp/" + versio + " GestioTPVLink");
      } catch (Exception ignored) {}
    }

    // Xarxa de seguretat ("a la copia sin internet"): null si aquesta app no és de vendes.
    xarxa = GestioXarxa.per(this, wv);
    if (xarxa != null) xarxa.vigila();

    // This extends the bridge client and calls super, so Capacitor's own handling stays in place.
    wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Order matters: links for the system go first, then downloads, and only the rest reach
        // the bridge.
        if (GestioWeb.obreAlSistema(MainActivity.this, view, url)) return true;
        if (GestioWeb.esDescarrega(url)) {
          GestioWeb.baixaIObre(MainActivity.this, url, view.getSettings().getUserAgentString(), null, null);
          return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
      }
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Publica la versio de l'APK al JS: window.GE_APK_VERSION i, si existeix,
        // crida window.geApkVersion.
        String ver = versioApk();
        // This runs on every finished page, the local copy included. The version is stripped of
        // quotes by versioApk, so it cannot end the JS literal.
        view.evaluateJavascript(
          "window.GE_APK_VERSION='" + ver + "';"
          + "window.geApkVersion&&window.geApkVersion('" + ver + "');", null);
        // Runs after the version is published, so a jump to the copy still leaves the version on
        // the finished page.
        if (xarxa != null) xarxa.paginaAcabada(view, url);
      }
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (xarxa != null) xarxa.errorDeCarrega(request, error);
      }
    });

    wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The helper view is never shown. It only catches the popup's first navigation or
        // download, hands it on, and is then destroyed.
        WebView aux = new WebView(view.getContext());
        aux.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            obreForaDeLaFinestra(req.getUrl().toString());
            v.destroy();
            return true;
          }
        });
        aux.setDownloadListener(new DownloadListener() {
          @Override public void onDownloadStart(String url, String ua, String cd, String mime, long size) {
            GestioWeb.baixaIObre(MainActivity.this, url, ua, mime, cd);
            aux.destroy();
          }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(aux);
        // Handing back a WebView and returning true lets window.open succeed in the page.
        resultMsg.sendToTarget();
        return true;
      }
    });

    wv.setDownloadListener(new DownloadListener() {
      @Override public void onDownloadStart(String url, String ua, String cd, String mime, long size) {
        GestioWeb.baixaIObre(MainActivity.this, url, ua, mime, cd);
      }
    });
  }

  @Override
  public void onPause() {
    // Assegura la persistencia de cookies en segon pla
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Stops the network callback and any pending check before the activity is torn down.
    if (xarxa != null) xarxa.para();
    super.onDestroy();
  }

  /** Versio de l'APK sense cometes simples. '' si falla. */
  private String versioApk() {
    try {
      String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      // Sense cometes simples: va dins d'un literal JS
      return v == null ? "" : v.replace("'", "");
    } catch (Exception e) { return ""; }
  }

  /** Mateixa politica que el shouldOverrideUrlLoading del webview principal. */
  private void obreForaDeLaFinestra(String url) {
    if (GestioWeb.obreAlSistema(this, null, url)) return;
    if (GestioWeb.esDescarrega(url)) { GestioWeb.baixaIObre(this, url, null, null, null); return; }
    // Anything not handled above opens in the main WebView instead of a separate window.
    WebView wv = getBridge().getWebView();
    if (wv != null) wv.loadUrl(url);
  }
}
