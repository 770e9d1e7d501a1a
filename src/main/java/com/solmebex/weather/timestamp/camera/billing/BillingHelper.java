// Stand-in for the Play in-app billing service helper: no service here, nothing is ever bought.
package com.solmebex.weather.timestamp.camera.billing;

import android.content.Context;

import java.util.List;

public class BillingHelper {
    // Owned items reported by queryInventoryAsync; only a test's own call fills it.
    public static final Inventory inventory = new Inventory();

    public interface SetupListener {
        void onSetupDone(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        // Calls back at once, on the caller's thread, before startSetup returns.
        listener.onSetupDone(new BillingResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
        // Answers synchronously with the shared static inventory; skus and querySkuDetails are
        // ignored.
        listener.onInventoryLoaded(new BillingResult(0, "Inventory refresh successful."), inventory);
    }
}
