/*
 * Rules for schedule items. An item's identity is a numeric id, and its fingerprint joins title,
 * season name and dub languages. Together they decide whether a series is linked to a schedule
 * entry, when a reminder fires and how its event is keyed. `baseline` validates a listing into an
 * id-to-fingerprint map, which `newlyListed` and `mergeSeen` compare against a stored seen state.
 */
package app.ixvovia.next;

import java.time.Instant;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleAlertPolicy {
    static String identity(JSONObject it) {
        String id = it.optString("id", "");
        // Only 1 to 12 decimal digits count; "0042" is kept as is, while "abc" or a 13-digit id
        // yields "".
        return id.matches("[0-9]{1,12}") ? id : "";
    }
    static String fingerprint(JSONObject it) {
        // A missing `dub_languages` array is appended as "null". Because the array's text is used,
        // the language order matters.
        return it.optString("title").trim() + "|" + it.optString("season_name").trim() + "|"
                + it.optJSONArray("dub_languages");
    }
    static JSONObject mapping(JSONObject it) throws Exception {
        String id = identity(it);
        if (id.isEmpty()) throw new IllegalArgumentException("Source ID unavailable");
        // The `id` and `identity` fields are the ones `linked` later reads from a series'
        // `scheduleLink`.
        return new JSONObject().put("id", id).put("identity", fingerprint(it))
                .put("title", it.optString("title")).put("season", it.optString("season_name"));
    }
    static boolean linked(JSONObject series, JSONObject source) {
        JSONObject link = series.optJSONObject("scheduleLink");
        // Both id and fingerprint must match, so a changed title, season or dub list on the source
        // breaks an existing link.
        return "Series".equals(series.optString("type")) && link != null
                && !identity(source).isEmpty() && identity(source).equals(link.optString("id"))
                && fingerprint(source).equals(link.optString("identity"));
    }
    /** Reminder time in epoch millis for a timed, unpaused, identified future row; otherwise -1. */
    static long reminderAt(Schedule.Row row, Instant now) {
        if (row.time == null || row.conflict || row.item.optInt("is_paused", 0) != 0
                || identity(row.item).isEmpty()) return -1;
        // Date and time are taken in the schedule's India zone. A time equal to `now` counts as
        // past and yields -1.
        long ms = row.date.atTime(row.time).atZone(Schedule.INDIA).toInstant().toEpochMilli();
        return ms > now.toEpochMilli() ? ms : -1;
    }
    static String eventKey(String profile, Schedule.Row row) {
        // Throws rather than producing a key that lacks a valid profile or identity.
        if (!ProfilePolicy.valid(profile) || identity(row.item).isEmpty()) {
            throw new IllegalArgumentException("Identity");
        }
        return profile + ":" + identity(row.item) + ":" + row.date;
    }

    // ---- Listing baseline ----

    static JSONObject baseline(JSONObject source) throws Exception {
        JSONObject fingerprints = new JSONObject();
        JSONArray items = source.optJSONArray("items");
        if (items == null) throw new IllegalArgumentException("Missing items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = identity(item);
            if (id.isEmpty()) continue;
            if (fingerprints.has(id)) throw new IllegalArgumentException("Ambiguous source IDs");
            fingerprints.put(id, fingerprint(item));
        }
        return fingerprints;
    }
    static JSONArray newlyListed(JSONObject seenState, JSONObject current, boolean hasSchedule) throws Exception {
        // `baseline` runs even when `hasSchedule` is false, so an invalid listing still throws;
        // only the id collection is skipped.
        JSONObject now = baseline(current);
        JSONArray ids = new JSONArray();
        if (hasSchedule) for (Iterator<String> i = now.keys(); i.hasNext();) {
            String id = i.next(); if (!seenState.has(id)) ids.put(id);
        }
        return ids;
    }
    static JSONObject mergeSeen(JSONObject seenState, JSONObject current) throws Exception {
        // Works on a copy, so `seenState` is not changed. Existing fingerprints are kept, and only
        // unseen ids are added.
        JSONObject seen = new JSONObject(seenState.toString()), now = baseline(current);
        for (Iterator<String> i = now.keys(); i.hasNext();) {
            String id = i.next(); if (!seen.has(id)) seen.put(id, now.getString(id));
        }
        // Exceeding 5000 ids throws instead of trimming, leaving the caller's stored state
        // unchanged.
        if (seen.length() > 5000) throw new IllegalStateException("Seen history bound; review required");
        return seen;
    }

}
