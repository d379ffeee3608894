/*
 * Unchecked wrapper that carries an IOException raised while writing JSON as its cause.
 */
package com.m2c.studio.game;

import java.io.IOException;

public class JsonWriteException extends RuntimeException {
    public JsonWriteException(IOException cause) {
        super(cause);
    }
}
