/*
 * Wraps a Gson TypeToken built from any reflective Type, including generic ones; only get creates
 * it, and its token is package-private so that JsonParser can fetch Gson's adapter.
 */
package com.m2c.studio.game;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class TypeInfo {
    final TypeToken<?> token;

    private TypeInfo(TypeToken<?> token) {
        this.token = token;
    }

    public static TypeInfo get(Type type) {
        return new TypeInfo(TypeToken.get(type));
    }
}
