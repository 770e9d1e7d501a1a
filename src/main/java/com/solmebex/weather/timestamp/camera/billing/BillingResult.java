/*
 * Pairs a numeric response with a debug message; only response 0 counts as success, and any other
 * value, negative included, is a failure.
 */
package com.solmebex.weather.timestamp.camera.billing;

/**
 * Result of a billing call: response 0 is success.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getDebugMessage() {
        return message;
    }
}
