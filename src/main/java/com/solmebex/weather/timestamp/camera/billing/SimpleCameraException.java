/*
 * Plain checked exception with an optional message and no extra state.
 */
package com.solmebex.weather.timestamp.camera.billing;

public class SimpleCameraException extends Exception {

    public SimpleCameraException()
    {
        super();
    }
    public SimpleCameraException(String message)
    {
        super(message);
    }
}
