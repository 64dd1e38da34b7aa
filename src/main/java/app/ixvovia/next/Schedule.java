/*
 * Builds and queries an airing schedule held as JSON: each item has an "episode_schedule" list of
 * ISO dates and an "episodes" map from a date to an episode number and from "date@time" to that
 * date's time. Data comes in three ways: extract pulls an object embedded in a page's HTML,
 * fetchAniList pages through the AniList GraphQL API, and fromHindiFeed expands a Hindi dub feed
 * that fetchHindi takes from the bundled asset or a live download. between turns any of these into
 * Rows inside a date range, sorted by date and then time, and filtered and rows pick that range
 * from a view code or a week. display, episodeLabel, updated and hindiUpdated format the results,
 * with times shown in India Standard Time.
 */
package app.ixvovia.next;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Schedule {
    public static final String SOURCE = "https://anilist.co/airing";
    public static final String API = "https://graphql.anilist.co";
    /**
     * Asks for one page of 50 airings strictly between $a and $b, sorted by time, with the media
     * fields that fetchAniList copies into items.
     */
    static final String QUERY = "query($p:Int,$a:Int,$b:Int){Page(page:$p,perPage:50){pageInfo{hasNextPage}airingSchedules(airingAt_greater:$a,airingAt_lesser:$b,sort:TIME){airingAt episode media{id isAdult format countryOfOrigin episodes siteUrl title{romaji english userPreferred} coverImage{large medium}}}}}";
    /**
     * Every "today", week window and airing conversion in this class uses this zone, not the
     * device's zone.
     */
    public static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");

    /**
     * One item on one date. Several Rows can share the same item object, one per date. time is
     * null when no time is known, and conflict marks a date whose weekday differs from the item's
     * release_day.
     */
    public static final class Row {
        public final JSONObject item;
        public final LocalDate date;
        public final LocalTime time;
        public final boolean conflict;
        Row(JSONObject i, LocalDate d, LocalTime t, boolean c) {
            item = i; date = d; time = t; conflict = c;
        }
    }

    public static LocalDate monday(LocalDate date) {
        // A Wednesday maps to the Monday two days earlier, and a Monday maps to itself.
        return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    public static JSONObject extract(String html) throws Exception {
        String marker = "window.SCHEDULE_DATA=";
        // The object must follow this exact marker text; a page without it is rejected at once.
        int start = html.indexOf(marker);
        if (start < 0) throw new Exception("Schedule data missing");
        int brace = start + marker.length();
        while (brace < html.length() && Character.isWhitespace(html.charAt(brace))) brace++;
        if (brace >= html.length() || html.charAt(brace) != '{') throw new Exception();
        int depth = 0;
        // escaped only matters inside a string, so in {"a":"x\"}"} the brace after the escaped
        // quote stays part of the string and does not end the object.
        boolean quoted = false, escaped = false;
        for (int i = brace; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (quoted) {
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == '"') quoted = false;
                continue;
            }
            if (ch == '"') quoted = true;
            else if (ch == '{') depth++;
            else if (ch == '}' && --depth == 0) {
            // Exactly the balanced text from the opening brace through index i is handed to
            // DataBounds.parse; any text after it in the page is ignored.
            JSONObject data = DataBounds.parse(html.substring(brace, i + 1));
            // The payload needs an "items" array of at most 200 entries and a non-empty
            // "generated_at".
            if (data.optJSONArray("items") == null || data.optJSONArray("items").length() > 200
            || data.optString("generated_at").isEmpty()) throw new Exception();
            // The parsed value is discarded; this line only makes sure generated_at is an ISO
            // timestamp with an offset, and it throws otherwise.
            OffsetDateTime.parse(data.optString("generated_at"));
            for (int j = 0; j < data.getJSONArray("items").length(); j++) {
            JSONObject item = data.getJSONArray("items").optJSONObject(j);
            // A single item that is not an object, or that has a blank title, rejects the whole
            // payload.
            if (item == null || item.optString("title").trim().isEmpty()) throw new Exception("Invalid schedule item");
            }
            return data;
            }
        }
        // Reached when the page ends before the braces balance.
        throw new Exception("Incomplete schedule data");
    }

    public static boolean anilist(JSONObject data) {
        // Only objects built by fetchAniList carry this source; valid() uses it to skip conflict
        // checks and the Hindi-only filter.
        return data != null && "anilist".equals(data.optString("source"));
    }

    public static JSONObject fetchAniList() throws Exception {
        LocalDate week = monday(LocalDate.now(INDIA));
        // The window runs from last week's Monday to the Monday three weeks ahead, four weeks in
        // all. The one-second step back lets an airing at exactly the opening midnight still pass
        // the airingAt_greater bound.
        long from = week.minusWeeks(1).atStartOfDay(INDIA).toEpochSecond() - 1;
        long to = week.plusWeeks(3).atStartOfDay(INDIA).toEpochSecond();
        // Keying by media id merges every episode of a show into one item. Insertion order is
        // kept, and because results come sorted by time, that is the order of each show's first
        // airing in the window.
        LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        DateTimeFormatter hour = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);
        // No more than 14 pages of 50 (700 airings) are read. The loop stops earlier when a page
        // lacks airingSchedules or reports no next page.
        for (int page = 1; page <= 14; page++) {
            JSONObject vars = new JSONObject().put("p", page).put("a", from).put("b", to);
            JSONObject response = post(API, new JSONObject().put("query", QUERY).put("variables", vars).toString());
            // getJSONObject throws when a response has no "data" or "Page", so one bad page aborts
            // the whole fetch.
            JSONObject pageData = response.getJSONObject("data").getJSONObject("Page");
            JSONArray entries = pageData.optJSONArray("airingSchedules");
            if (entries == null) break;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i), media;
                if (entry == null || (media = entry.optJSONObject("media")) == null || media.optBoolean("isAdult", false)) continue;
                String id = String.valueOf(media.optLong("id"));
                // Only ids of 1 to 12 digits are kept; a negative id, whose text starts with '-',
                // is dropped.
                if (!id.matches("[0-9]{1,12}")) continue;
                // Converting to IST can move the date and weekday. An airing at 01:00 Sunday in
                // Tokyo (UTC+9) is 21:30 Saturday in IST (UTC+5:30).
                ZonedDateTime airing = Instant.ofEpochSecond(entry.optLong("airingAt")).atZone(INDIA);
                JSONObject item = items.get(id);
                if (item == null) {
                    JSONObject names = media.optJSONObject("title");
                    String title = names == null ? "" : names.optString("english", "");
                    // The title falls back from english to userPreferred to romaji. The "null"
                    // check catches a JSON null that optString turned into text.
                    if (title.isEmpty() || "null".equals(title)) title = names == null ? "" : names.optString("userPreferred", names.optString("romaji", ""));
                    // A media with no usable title is never stored, so each of its later airings
                    // reaches this check again and is skipped too.
                    if (title.trim().isEmpty() || "null".equals(title)) continue;
                    JSONObject cover = media.optJSONObject("coverImage");
                    String format = media.optString("format", ""), country = media.optString("countryOfOrigin", "");
                    String dub = "JP".equals(country) ? "Japanese (original audio)"
                            : "CN".equals(country) ? "Chinese (original audio)"
                            : "KR".equals(country) ? "Korean (original audio)" : "Original audio";
                    int episodes = media.optInt("episodes", 0);
                    item = new JSONObject()
                            .put("id", id).put("title", title.trim())
                            .put("season_name", (format.isEmpty() || "null".equals(format) ? "Anime" : format.replace('_', ' ')) + (episodes > 0 ? " · " + episodes + " episodes" : ""))
                            .put("poster_url", cover == null ? "" : cover.optString("large", cover.optString("medium", "")))
                            .put("release_time", airing.toLocalTime().format(hour))
                            .put("release_day", airing.getDayOfWeek().toString())
                            .put("dub_languages", new JSONArray().put(dub))
                            .put("frequency", "AniList airing time (original broadcast, shown in IST)")
                            .put("url", media.optString("siteUrl", ""))
                            .put("episode_schedule", new JSONArray())
                            .put("episodes", new JSONObject());
                    items.put(id, item);
                }
                // Each airing adds its IST date, the episode number and "date@time". Two airings
                // on one IST date add the date twice (between skips the repeat) and the later one
                // overwrites the map entries.
                String date = airing.toLocalDate().toString();
                JSONArray dates = item.getJSONArray("episode_schedule");
                dates.put(date);
                item.getJSONObject("episodes").put(date, entry.optInt("episode"));
                item.getJSONObject("episodes").put(date + "@time", airing.toLocalTime().format(hour));
            }
            JSONObject info = pageData.optJSONObject("pageInfo");
            if (info == null || !info.optBoolean("hasNextPage", false)) break;
        }
        JSONArray arr = new JSONArray();
        for (JSONObject item : items.values()) arr.put(item);
        return new JSONObject()
                .put("source", "anilist")
                .put("generated_at", OffsetDateTime.now(INDIA).toString())
                .put("items", arr);
    }

    static JSONObject post(String url, String body) throws Exception {
        // At most three attempts are made, and only HTTP 429 leads to another one; any other code
        // except 200 throws at once.
        for (int tries = 0; tries < 3; tries++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setRequestMethod("POST");
                c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "Yoru/0.89 (Android)");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                if (code == 429) {
                    String retry = c.getHeaderField("Retry-After");
                    long wait = 2000;
                    // Retry-After is read as whole seconds and capped at 10 s: "3" waits 3000 ms
                    // and "30" waits 10000 ms. A missing or non-numeric header keeps the 2000 ms
                    // default.
                    try { wait = Math.min(10000, Long.parseLong(retry.trim()) * 1000); }
                    catch (Exception ignored) {}
                    Thread.sleep(wait);
                    continue;
                }
                if (code != 200) throw new IOException("AniList HTTP " + code);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) {
                        // The response body is limited to 4 MiB (4194304 bytes).
                        if (out.size() + n > 4194304) throw new IOException("too big");
                        out.write(buf, 0, n);
                    }
                }
                return new JSONObject(new String(out.toByteArray(), "UTF-8"));
            } finally { c.disconnect(); }
        }
        // Reached only after three responses in a row were 429.
        throw new IOException("AniList busy");
    }

    public static String episodeLabel(Row row) {
        JSONObject episodes = row.item.optJSONObject("episodes");
        if (episodes == null) return "";
        // Looks up the row's ISO date in "episodes". A missing entry or 0 gives an empty label,
        // and 7 gives "Episode 7".
        int n = episodes.optInt(row.date.toString(), 0);
        return n > 0 ? "Episode " + n : "";
    }

    public static LocalTime time(JSONObject item) {
        // fromHindiFeed sets no_time when a feed entry has no time, so such items never yield a
        // time.
        if (item.optInt("no_time", 0) != 0) return null;
        try {
            return LocalTime.parse(
                    item.optString("release_time").trim().toUpperCase(Locale.ROOT),
                    DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH));
        } catch (Exception ex) { return null; }
    }

    // Per-date broadcast time overrides the item's base time.
    static LocalTime rowTime(JSONObject item, LocalDate date) {
        JSONObject episodes = item.optJSONObject("episodes");
        if (episodes != null) {
            // The key is the ISO date plus "@time", the same form fetchAniList writes. A value
            // that cannot be parsed falls through to the item's base time.
            String t = episodes.optString(date + "@time");
            if (!t.isEmpty()) {
                try {
                    return LocalTime.parse(t.toUpperCase(Locale.ROOT),
                            DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH));
                } catch (Exception ignored) {}
            }
        }
        return time(item);
    }

    public static boolean conflict(JSONObject item, LocalDate date) {
        String day = item.optString("release_day");
        // An empty release_day also counts as a conflict. An item with "SATURDAY" shown on a
        // Sunday gives true, and "Daily" never does.
        return !day.equalsIgnoreCase("Daily") && !day.equalsIgnoreCase(date.getDayOfWeek().toString());
    }

    public static boolean hindi(JSONObject item) {
        JSONArray languages = item.optJSONArray("dub_languages");
        if (languages == null) return false;
        for (int i = 0; i < languages.length(); i++) {
            String language = languages.optString(i).trim();
            // Matches "Hindi" or "hi" without regard to case, after trimming. Every fromHindiFeed
            // item lists "Hindi".
            if (language.equalsIgnoreCase("Hindi") || language.equalsIgnoreCase("hi")) return true;
        }
        return false;
    }

    public static LocalDate start(LocalDate today, LocalDate selected, int view) {
        // View 0 starts today, 1 tomorrow, 2 on this week's Monday, and any other value on the
        // Monday of the selected date's week.
        if (view == 0) return today;
        if (view == 1) return today.plusDays(1);
        return monday(view == 2 ? today : selected);
    }

    public static List<Row> filtered(JSONObject data, LocalDate today, LocalDate selected,
                                     int view, boolean hindiOnly) {
        LocalDate start = start(today, selected, view);
        // Views 0 and 1 span one day, and all others span seven. The Hindi-only filter is dropped
        // for AniList and Hindi-feed data. For example, view 3 with a Thursday selected covers
        // that Monday through Sunday.
        return between(data, start,
                start.plusDays(view < 2 ? 1 : 7), hindiOnly && !valid(data));
    }

    public static List<Row> rows(JSONObject data, LocalDate weekDate) {
        // Always covers the whole Monday-to-Sunday week that contains weekDate, with no Hindi
        // filter.
        return between(data, monday(weekDate), monday(weekDate).plusDays(7), false);
    }

    public static List<Row> between(JSONObject data, LocalDate start, LocalDate end,
                                    boolean hindiOnly) {
        // The range is half-open: start is included and end is excluded.
        ArrayList<Row> rows = new ArrayList<>();
        JSONArray items = data.optJSONArray("items");
        if (items == null) return rows;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || (hindiOnly && !hindi(item))) continue;
            JSONArray dates = item.optJSONArray("episode_schedule");
            if (dates == null) continue;
            // A fresh set for each item, so a date listed twice in one item's episode_schedule
            // gives only one row.
            HashSet<LocalDate> seen = new HashSet<>();
            for (int j = 0; j < dates.length(); j++) {
                try {
                    // Dates that do not parse are skipped by the catch below without stopping the
                    // other dates.
                    LocalDate date = LocalDate.parse(dates.optString(j));
                    if (!date.isBefore(start) && date.isBefore(end) && seen.add(date)) {
                        rows.add(new Row(item, date, rowTime(item, date),
                                valid(data) ? false : conflict(item, date)));
                    }
                } catch (Exception ignored) {}
            }
        }
        Collections.sort(rows, (a, b) -> {
            int d = a.date.compareTo(b.date);
            if (d != 0) return d;
            // On the same date, rows without a time go after timed ones. Collections.sort is
            // stable, so ties keep the order of the items.
            if (a.time == null) return b.time == null ? 0 : 1;
            if (b.time == null) return -1;
            return a.time.compareTo(b.time);
        });
        return rows;
    }

    public static String display(Row row) {
        String ep = episodeLabel(row);
        // The episode prefix appears only when a label exists, followed by the short weekday, day
        // of month and short month, then " | h:mm AM/PM IST" or " | time not supplied".
        return (ep.isEmpty() ? "" : ep + " · ")
                + row.date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH))
                + (row.time == null ? " | time not supplied"
                : row.time.format(DateTimeFormatter.ofPattern(" | h:mm a", Locale.ENGLISH)) + " IST");
    }

    public static String updated(JSONObject data) {
        try {
            // generated_at is moved to IST before formatting. A missing or malformed value gives
            // "not supplied".
            return OffsetDateTime.parse(data.optString("generated_at"))
                    .atZoneSameInstant(INDIA)
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy | h:mm a", Locale.ENGLISH)) + " IST";
        } catch (Exception ex) { return "not supplied"; }
    }

    public static final String HINDI_FEED_URL =
            "https://dub-feed.example/hindi_dub.json";
    /**
     * The asset file that hindiBundled opens.
     */
    public static final String HINDI_ASSET = "hindi_dub.json";

    public static boolean hindiFeed(JSONObject data) {
        return data != null && "hindi-dub".equals(data.optString("source"));
    }

    public static boolean valid(JSONObject data) {
        // Data from either source skips conflict checks in between and the Hindi-only filter in
        // filtered.
        return anilist(data) || hindiFeed(data);
    }

    static DayOfWeek day(String text) {
        if (text == null) return null;
        // "monday" gives MONDAY. "Daily", blank text or null give null, so a daily entry never
        // counts as weekly.
        try { return DayOfWeek.valueOf(text.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { return null; }
    }

    // Turns the Hindi dub feed's entries into schedule items with one date per
    // airing day from last week to three weeks ahead, bounded by the premiere
    // and end dates.
    public static JSONObject fromHindiFeed(JSONObject feed) throws Exception {
        JSONArray src = feed.optJSONArray("entries");
        if (src == null) throw new Exception("No entries");
        LocalDate verified;
        try {
            // The feed's "updated" date, or today in IST when it is missing or malformed. It
            // anchors weekly episode numbers and becomes the output's updated and generated_at.
            verified = LocalDate.parse(feed.optString("updated"));
        } catch (Exception ex) {
            verified = LocalDate.now(INDIA);
        }
        LocalDate anchor = monday(LocalDate.now(INDIA));
        // The same four-week window as fetchAniList, taken as dates: last week's Monday is
        // included and the Monday three weeks ahead is excluded.
        LocalDate start = anchor.minusWeeks(1), end = anchor.plusWeeks(3);
        DateTimeFormatter hour = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);
        JSONArray items = new JSONArray();
        // At most 200 entries are read, the same cap that extract enforces.
        for (int i = 0; i < src.length() && i < 200; i++) {
            JSONObject e = src.optJSONObject(i);
            if (e == null) continue;
            String title = e.optString("title").trim();
            if (title.isEmpty()) continue;
            // status defaults to "weekly". "completed-recently" turns off repeating dates, and
            // "upcoming" marks a premiere.
            String status = e.optString("status", "weekly");
            String where = e.optString("platform", "Official").trim();
            DayOfWeek weekly = day(e.optString("day", ""));
            boolean daily = "daily".equalsIgnoreCase(e.optString("day", "").trim());
            LocalTime at = null;
            String hhmm = e.optString("timeIST", "");
            if (!hhmm.isEmpty() && !"null".equals(hhmm)) {
                // timeIST is read as ISO time such as "20:30". A failure leaves at null, which
                // leads to no_time below.
                try { at = LocalTime.parse(hhmm.trim()); } catch (Exception ignored) {}
            }
            LocalDate premiere = null, finale = null;
            // org.json's isNull is also true for an absent key, so a missing premiere becomes
            // null. Dates that do not parse also end as null.
            try { premiere = e.isNull("premiere") ? null
                    : LocalDate.parse(e.optString("premiere")); } catch (Exception ignored) {}
            try { finale = e.has("end") && !e.isNull("end")
                    ? LocalDate.parse(e.optString("end")) : null; } catch (Exception ignored) {}
            int latest = e.isNull("latestEpisode") ? 0 : e.optInt("latestEpisode", 0);
            JSONArray dates = new JSONArray();
            JSONObject eps = new JSONObject();
            if (daily && !"completed-recently".equals(status)) {
                // Daily episode numbers count from firstEpisode on the premiere date, or on the
                // verified date if there is none. With firstEpisode 10, a date three days after
                // that start gets 13.
                LocalDate first = premiere != null ? premiere : verified;
                for (LocalDate d = start; d.isBefore(end); d = d.plusDays(1)) {
                    if ((premiere != null && d.isBefore(premiere))
                            || (finale != null && d.isAfter(finale))) continue;
                    dates.put(d.toString());
                    int n0 = e.optInt("firstEpisode", 0);
                    if (n0 > 0) {
                        eps.put(d.toString(), n0
                                + (int) java.time.temporal.ChronoUnit.DAYS.between(first, d));
                    }
                }
            } else if (weekly != null && !"completed-recently".equals(status)) {
                // last is the newest airing weekday on or before the verified date, and it is
                // taken to carry latestEpisode. With latestEpisode 8, the date two weeks after
                // last gets 10 and the date one week before it gets 7.
                LocalDate last = verified.with(TemporalAdjusters.previousOrSame(weekly));
                // The first date is the first matching weekday on or after the window start, and
                // later dates follow a week apart.
                for (LocalDate d = start.with(TemporalAdjusters.nextOrSame(weekly));
                     d.isBefore(end); d = d.plusWeeks(1)) {
                    if ((premiere != null && d.isBefore(premiere))
                            || (finale != null && d.isAfter(finale))) continue;
                    dates.put(d.toString());
                    int n = latest > 0 ? latest
                            + (int) java.time.temporal.ChronoUnit.WEEKS.between(last, d)
                            : (premiere != null ? 1 + (int) java.time.temporal.ChronoUnit
                            .WEEKS.between(premiere, d) : 0);
                    if (n > 0) eps.put(d.toString(), n);
                }
            } else if (premiere != null && !premiere.isBefore(start)
                    && premiere.isBefore(end)) {
                dates.put(premiere.toString());
            }
            // An entry with no dates in the window is left out.
            if (dates.length() == 0) continue;
            // Platform "Official" airing on Fridays gives "Official · Hindi dub · every Friday".
            // "upcoming" wins over daily or weekly.
            String frequency = where + " · Hindi dub"
                    + ("upcoming".equals(status) ? " · premiere"
                    : daily ? " · daily"
                    : weekly != null ? " · every " + weekly.toString().charAt(0)
                    + weekly.toString().substring(1).toLowerCase(Locale.ROOT) : "");
            String note = e.optString("note", "");
            if ("null".equals(note)) note = "";
            String url = e.optString("source", "");
            JSONObject o = new JSONObject()
                    .put("id", "hd:" + e.optLong("anilistId", i))
                    .put("title", title)
                    .put("season_name", where + (e.optInt("totalEpisodes", 0) > 0
                            ? " · " + e.optInt("totalEpisodes") + " episodes" : ""))
                    .put("poster_url", e.optString("cover", ""))
                    .put("release_day", daily ? "Daily"
                            : weekly != null ? weekly.toString()
                            : premiere != null ? premiere.getDayOfWeek().toString() : "")
                    .put("dub_languages", new JSONArray().put("Hindi").put(where))
                    .put("frequency", frequency)
                    .put("url", url)
                    .put("extra_note", note.isEmpty() ? "" : note)
                    .put("episode_schedule", dates).put("episodes", eps);
            // The time is written back as "h:mm a" so that time() can parse it. no_time makes
            // time() return null.
            if (at != null) o.put("release_time", at.format(hour));
            else o.put("no_time", 1);
            if ("upcoming".equals(status)) o.put("hd_upcoming", 1);
            // hd_reported is set only when hindiConfirmed is present and false; when it is absent
            // it counts as true.
            if (!e.optBoolean("hindiConfirmed", true)) o.put("hd_reported", 1);
            items.put(o);
        }
        return new JSONObject()
                .put("source", "hindi-dub")
                .put("updated", verified.toString())
                .put("generated_at", verified.atStartOfDay(INDIA).toOffsetDateTime().toString())
                .put("items", items);
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            // Input is limited to 1 MiB (1048576 bytes) and decoded as UTF-8.
            if (out.size() + n > 1048576) throw new IOException("too big");
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    // The feed bundled in the app's assets, a baseline when offline.
    public static JSONObject hindiBundled(Context context) {
        try (InputStream in = context.getAssets().open(HINDI_ASSET)) {
            // Returns null on any failure: a missing asset, bad JSON, or an exception from
            // fromHindiFeed.
            return fromHindiFeed(new JSONObject(readAll(in)));
        } catch (Exception ex) { return null; }
    }

    // Bundled vs live feed: whichever carries the newer "updated" date wins;
    // a tie goes to the live feed.
    public static JSONObject fetchHindi(Context context) {
        JSONObject newest = hindiBundled(context);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HINDI_FEED_URL).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Yoru/0.89 (Android)");
            // A response other than 200, or any exception while fetching or converting, keeps the
            // bundled result. The return is null when both sources fail.
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    JSONObject live = fromHindiFeed(new JSONObject(readAll(in)));
                    if (newest == null
                            || live.optString("updated").compareTo(newest.optString("updated")) >= 0) {
                        newest = live;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return newest;
    }

    // Formats the feed's "updated" date.
    public static String hindiUpdated(JSONObject data) {
        try {
            // A missing or malformed date gives "not supplied".
            return LocalDate.parse(data.optString("updated"))
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        } catch (Exception ex) { return "not supplied"; }
    }
}
