// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK, not served by any registry): a kit that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called once by Fabric.with with the application context. */
    protected void onStart(Context context, boolean debuggable) {
    }
}
