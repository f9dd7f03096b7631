package cat.gestioerp.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lector de targetes. */
@CapacitorPlugin(name = "GestioCardReaderPlugin")
public class GestioCardReaderPlugin extends Plugin {}
