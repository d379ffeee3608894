/*
 * Holds one default-configured Gson: fromJson parses text into a class, and getAdapter turns a
 * TypeInfo into a ValueAdapter that writes values of that type to a JsonOutput.
 */
package com.m2c.studio.game;

import com.google.gson.Gson;

public class JsonParser {
    public boolean generateNonExecutableJson = false;
    public boolean prettyPrinting = false;
    public boolean serializeNulls = false;
    public boolean htmlSafe = true;
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public ValueAdapter getAdapter(TypeInfo type) {
        return new ValueAdapter(gson.getAdapter(type.token));
    }
}
