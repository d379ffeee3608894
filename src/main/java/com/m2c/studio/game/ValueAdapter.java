/*
 * Writes one value to a JsonOutput with a Gson TypeAdapter, applying the output's settings first
 * and flushing afterwards.
 */
package com.m2c.studio.game;

import com.google.gson.TypeAdapter;

import java.io.IOException;

public class ValueAdapter {
    private final TypeAdapter<Object> adapter;

    @SuppressWarnings("unchecked")
    ValueAdapter(TypeAdapter<?> adapter) {
        // The unchecked cast lets write accept any Object; the value's type is not checked here,
        // so callers must pass one that matches the TypeInfo the adapter came from.
        this.adapter = (TypeAdapter<Object>) adapter;
    }

    public void write(JsonOutput out, Object value) throws IOException {
        // Settings are applied on every call, so any changes to the JsonOutput's fields since the
        // last write take effect; flush then pushes the text through to the Writer.
        out.applySettings();
        adapter.write(out, value);
        out.flush();
    }
}
