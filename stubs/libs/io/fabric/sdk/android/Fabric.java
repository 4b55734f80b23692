// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry): Fabric.with(new Builder(ctx).kits(..).debuggable(..).build())
// starts the given kits; nothing leaves the device.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;
    private final boolean debuggable;

    Fabric(Context context, Kit[] kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
            // Each kit is started here, in order, on the calling thread and before this returns;
            // the real Fabric runs kit initialization on a background executor.
            for (Kit kit : fabric.kits) kit.onStart(fabric.context, fabric.debuggable);
            Log.d("Fabric", "started " + fabric.kits.length + " kit(s)");
        }
        return singleton;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, debuggable);
        }
    }
}
