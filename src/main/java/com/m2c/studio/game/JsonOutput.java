/*
 * Configurable JSON writer: callers set the public fields at any time, and applySettings copies
 * them onto Gson's JsonWriter just before each ValueAdapter.write, so a change applies from the
 * next value written.
 */
package com.m2c.studio.game;

import com.google.gson.FormattingStyle;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import java.io.Writer;

/** A Gson JsonWriter whose settings are public fields; they take effect when a ValueAdapter writes. */
public class JsonOutput extends JsonWriter {
    public String indent = null;
    public String separator = ":";
    public boolean serializeNulls = true;
    public boolean lenient = false;
    public boolean htmlSafe = false;

    public JsonOutput(Writer out) {
        super(out);
    }

    void applySettings() {
        // Pretty output needs a non-empty indent: with indent "  " each value goes on its own
        // line, two spaces deeper per level, while null or "" keeps everything on one line.
        boolean pretty = indent != null && !indent.isEmpty();
        // Only whether separator ends with a space is used: ": " writes "a": 1, while any other
        // text, even "=", still writes a plain colon, as in "a":1.
        setFormattingStyle(FormattingStyle.COMPACT.withNewline(pretty ? "\n" : "").withIndent(pretty ? indent : "")
                .withSpaceAfterSeparators(separator.endsWith(" ")));
        setSerializeNulls(serializeNulls);
        // lenient false maps to LEGACY_STRICT, Gson's long-standing default behaviour, not to the
        // fully STRICT mode.
        setStrictness(lenient ? Strictness.LENIENT : Strictness.LEGACY_STRICT);
        setHtmlSafe(htmlSafe);
    }
}
