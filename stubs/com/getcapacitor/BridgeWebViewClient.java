// Stand-in for Capacitor's BridgeWebViewClient: the WebView's own client behaviour.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
  public BridgeWebViewClient(Bridge bridge) {}
}
