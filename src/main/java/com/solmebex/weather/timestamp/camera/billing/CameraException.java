/*
 * Checked exception that carries a BillingResult. Every constructor passes through the
 * (BillingResult, Exception) one, which uses the result's debug message as the exception message
 * and keeps the result for getError.
 */
package com.solmebex.weather.timestamp.camera.billing;

public class CameraException extends Exception {

    BillingResult error;

    public CameraException(BillingResult result) {
        this(result, null);
    }

    public CameraException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * r must not be null, because getDebugMessage is called on it first.
     */
    public CameraException(BillingResult r, Exception cause) {
        super(r.getDebugMessage(), cause);
        error = r;
    }

    public CameraException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getError() {
        return this.error;
    }

}
