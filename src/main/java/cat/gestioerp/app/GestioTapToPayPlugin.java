package cat.gestioerp.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Cobro tocando la tarjeta en el móvil. */
@CapacitorPlugin(name = "GestioTapToPay")
public class GestioTapToPayPlugin extends Plugin {}
