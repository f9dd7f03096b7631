package cat.gestioerp.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Visor de client. */
@CapacitorPlugin(name = "GestioDisplay")
public class GestioDisplayPlugin extends Plugin {}
