package cat.gestioerp.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Bàscula. */
@CapacitorPlugin(name = "GestioScale")
public class GestioScalePlugin extends Plugin {}
