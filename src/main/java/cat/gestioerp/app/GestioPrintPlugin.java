package cat.gestioerp.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Impressió de tiquets. */
@CapacitorPlugin(name = "GestioPrint")
public class GestioPrintPlugin extends Plugin {}
