// Stand-in for Capacitor's Plugin: the base class of the app's own plugins.
package com.getcapacitor;

public class Plugin {}
