// Stand-in for Capacitor's Bridge: the WebView and the plugins, by the name in @CapacitorPlugin.
package com.getcapacitor;

import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(WebView webView, List<Class<? extends Plugin>> classes) {
    this.webView = webView;
    for (Class<? extends Plugin> c : classes) {
      try {
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), c.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("plugin " + c.getName(), e);
      }
    }
  }

  public WebView getWebView() { return webView; }

  public Plugin getPlugin(String name) { return plugins.get(name); }
}
