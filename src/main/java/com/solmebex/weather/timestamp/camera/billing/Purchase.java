package com.solmebex.weather.timestamp.camera.billing;

/**
 * One owned item; the stand-in billing service never reports one by itself.
 */
public class Purchase {
    String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    // Developer payload check: the stand-in keeps no payload or signature, so nothing verifies.
    public boolean verify() {
        return false;
    }
}
