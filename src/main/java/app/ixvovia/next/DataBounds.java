package app.ixvovia.next;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses untrusted JSON text (addon responses, player context, schedule data) with size and depth bounds. */
final class DataBounds {
    static final int MAX_CHARS = 2097152, MAX_DEPTH = 64;
    private DataBounds() {}

    /** Throws on null, text over 2 MiB, nesting deeper than MAX_DEPTH, or anything but a JSON object. */
    static JSONObject parse(String text) throws JSONException {
        if (text == null || text.length() > MAX_CHARS) throw new JSONException("JSON too large");
        nesting(text, MAX_DEPTH, "JSON nesting limit");
        return new JSONObject(text);
    }

    /** Throws error when brackets outside string literals open more than max levels; unbalanced ones are left for the parser. */
    static void nesting(String text, int max, String error) throws JSONException {
        int depth = 0; boolean inString = false, escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == '"') inString = false;
            } else if (ch == '"') inString = true;
            else if (ch == '{' || ch == '[') { if (++depth > max) throw new JSONException(error); }
            else if (ch == '}' || ch == ']') depth--;
        }
    }
}
