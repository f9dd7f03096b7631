// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library can't be had here): only what
// this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }

  /** Builds the bridge from the plugins registered so far and loads the app's start page. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView wv = new WebView(this);
    wv.getSettings().setJavaScriptEnabled(true);
    setContentView(wv);
    bridge = new Bridge(wv, plugins);
    wv.loadUrl("https://localhost/");
  }

  public Bridge getBridge() { return bridge; }
}
