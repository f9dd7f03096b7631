package cat.gestioerp.app;

import static android.webkit.WebViewClient.ERROR_CONNECT;
import static android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
import static android.webkit.WebViewClient.ERROR_IO;
import static android.webkit.WebViewClient.ERROR_TIMEOUT;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Xarxa de seguretat de la caixa ("a la copia"): quan es perd internet, l'app obre
 * la copia local ventas.html?sinxarxa=1.
 *
 * Senyals:
 *  - error de càrrega del marc principal (host no resolt, connexió, E/S o temps esgotat);
 *  - pàgina acabada amb títol "Sin conexión";
 *  - el ConnectivityManager avisa que s'ha perdut la xarxa i no torna en ESPERA_MS.
 *
 * Només actua en apps del mode 'vendes' (es mira assets/public/negoci.js). Si ja és en
 * una URL local, no fa res.
 */
final class GestioXarxa {

  private static final String TAG = "GestioXarxa";
  private static final String COPIA = "https://localhost/ventas.html?sinxarxa=1";
  /** Espera abans de donar la xarxa per perduda: si torna abans, no es salta. */
  private static final long ESPERA_MS = 10000;

  private final Activity act;
  private final WebView wv;
  private final Handler h = new Handler(Looper.getMainLooper());
  private ConnectivityManager.NetworkCallback avis;

  private GestioXarxa(Activity act, WebView wv) { this.act = act; this.wv = wv; }

  /**
   * Només per a apps del mode 'vendes'; a la resta retorna null. Negative results are not cached:
   * every call reads the asset again.
   */
  static GestioXarxa per(Activity act, WebView wv) {
    return esDeVendes(act) ? new GestioXarxa(act, wv) : null;
  }

  private static boolean esDeVendes(Context ctx) {
    try (InputStream is = ctx.getAssets().open("public/negoci.js")) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
      // (?s) lets .* span line breaks, so the mode key can sit anywhere in the file. A missing or
      // unreadable asset gives false, and the safety net then stays off.
      return bo.toString(StandardCharsets.UTF_8.name()).matches("(?s).*mode\\s*:\\s*'vendes'.*");
    } catch (Exception e) { return false; }
  }

  /** URL buida o local (localhost, file:, about:, data:): aquí no es salta a la copia. */
  private static boolean esLocal(String url) {
    if (url == null) return true;
    // Lower-casing first makes the prefixes match whatever the letter case of the scheme or host.
    String u = url.toLowerCase();
    return u.startsWith("https://localhost") || u.startsWith("http://localhost")
      || u.startsWith("file:") || u.startsWith("about:") || u.startsWith("data:");
  }

  /** Comença a vigilar la xarxa per defecte amb el ConnectivityManager. */
  void vigila() {
    ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return;
    avis = new ConnectivityManager.NetworkCallback() {
      @Override public void onLost(Network n) {
        // Removing before reposting means repeated losses restart the ESPERA_MS wait instead of
        // stacking several checks.
        h.removeCallbacks(mira);
        h.postDelayed(mira, ESPERA_MS);
      }
      // Any network arriving inside the wait cancels the pending check, so a short drop never
      // leaves the page.
      @Override public void onAvailable(Network n) { h.removeCallbacks(mira); }
    };
    // On failure avis stays null, so para() skips unregistering.
    try { cm.registerDefaultNetworkCallback(avis); } catch (Exception e) { avis = null; }
  }

  /** Atura la vigilància (onDestroy). */
  void para() {
    h.removeCallbacks(mira);
    if (avis == null) return;
    try { ((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE))
      .unregisterNetworkCallback(avis); } catch (Exception ignore) {}
    avis = null;
  }

  private final Runnable mira = new Runnable() {
    // Runs on the main looper after the wait and asks for the active network again, because the
    // lost network may have been replaced.
    @Override public void run() { if (!hiHaXarxa()) aLaCopia("sin red"); }
  };

  private boolean hiHaXarxa() {
    ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no ConnectivityManager this counts as connected, so the check never jumps to the copy.
    return cm == null || cm.getActiveNetwork() != null;
  }

  /** Carrega la copia local (si ja s'és en una URL local, no fa res). */
  private void aLaCopia(String motiu) {
    String u = wv.getUrl();
    if (esLocal(u)) return;
    Log.i(TAG, "a la copia sin internet (" + motiu + "): " + u);
    wv.loadUrl(COPIA);
  }

  /** Error de càrrega del marc principal per falta de xarxa: salta a la copia. */
  void errorDeCarrega(WebResourceRequest req, WebResourceError err) {
    if (req == null || err == null || !req.isForMainFrame()) return;
    // Checks the failing request URL rather than wv.getUrl(), which may still point to the
    // previous page.
    if (esLocal(req.getUrl().toString())) return;
    int c = err.getErrorCode();
    if (c != ERROR_HOST_LOOKUP && c != ERROR_IO
        && c != ERROR_CONNECT && c != ERROR_TIMEOUT) return;
    final String u = req.getUrl().toString();
    // Posted, so loadUrl runs after the error callback has returned rather than from inside it.
    h.post(new Runnable() { @Override public void run() {
      Log.i(TAG, "a la copia sin internet (no carga, " + c + "): " + u);
      wv.loadUrl(COPIA);
    } });
  }

  /** En acabar la pàgina: si el títol és "Sin conexión", salta a la copia. */
  void paginaAcabada(WebView view, String url) {
    if (!esLocal(url) && "Sin conexión".equals(view.getTitle())) aLaCopia("página sin conexión del servidor");
  }
}
