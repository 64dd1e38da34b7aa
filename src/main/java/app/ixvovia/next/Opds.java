/*
 * Fetches OPDS catalogs, detects from the first bytes whether a response is Atom XML or OPDS 2
 * JSON, and flattens either into a Feed of Entry items that are folders (nav) or publications
 * (acquisition or page-streaming links). Search uses a URL template, taken straight from the feed
 * or looked up lazily from an OpenSearch description and then cached on the Feed. chapters follows
 * next links across catalog pages and turns publications into reader chapters with hashed ids.
 * Basic-auth headers are kept per origin in a static map that is only touched through synchronized
 * methods.
 */
package app.ixvovia.next;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** OPDS client core — parses Atom and OPDS 2 (JSON) catalogs, including OpenSearch and OPDS-PSE. */
final class Opds {

    static final String UA = "Yoru/0.87 (Android; OPDS reader)";
    static final String PSE_REL = "http://vaemendis.net/opds-pse/stream";
    static final String PSE_NS = "http://vaemendis.net/opds-pse/ns";

    // Basic-auth credentials live in memory only (never disk): origin -> "Basic ...".
    private static final Map<String, String> AUTH =
            new HashMap<>();

    /**
     * Builds the key used by AUTH from the lowercased scheme, host and explicit port, dropping
     * path and query. getPort is -1 when no port is written, so such URLs omit it, while a written
     * default port such as 443 stays in the key and does not match the same host without it.
     * Unparseable input gives an empty string.
     */
    static String origin(String url) {
        try {
            URI u = new URI(url);
            int port = u.getPort();
            return (u.getScheme() + "://" + u.getHost() + (port > 0 ? ":" + port : "")).toLowerCase(Locale.ROOT);
        } catch (Exception e) { return ""; }
    }

    /**
     * Adds, replaces or removes the header for the URL's origin; a null or empty user removes it,
     * and an empty origin is ignored.
     */
    static synchronized void register(String url, String user, String pass) {
        String origin = origin(url);
        if (origin.isEmpty()) return;
        if (user == null || user.isEmpty()) {
            AUTH.remove(origin);
        } else {
            // Encodes "user:pass" as UTF-8 then Base64; a null password becomes empty, and NO_WRAP
            // keeps line breaks out of the header value.
            String token = Base64.encodeToString(
                    (user + ":" + (pass == null ? "" : pass)).getBytes(
                            StandardCharsets.UTF_8), Base64.NO_WRAP);
            AUTH.put(origin, "Basic " + token);
        }
    }

    /**
     * Registers every stored custom source; a source with no user clears its origin, but origins
     * missing from the list keep whatever was registered earlier.
     */
    static synchronized void registerAll(Context context) {
        for (MangaStore.Source source : MangaStore.customSources(context)) {
            register(source.url, source.user, source.pass);
        }
    }

    /**
     * Returns null when nothing is registered, for a null URL, or when the origin has no entry;
     * the empty-map check skips URI parsing.
     */
    static synchronized String authFor(String url) {
        if (AUTH.isEmpty() || url == null) return null;
        return AUTH.get(origin(url));
    }

    // ---------- Model ----------

    static final class Feed {
        String url = "";
        String title = "";
        String next = "";
        /**
         * Search template with a literal {searchTerms} or {query} placeholder; searchUrl fills it
         * lazily when only a description URL is known.
         */
        String searchTemplate = "";
        String searchDescription = "";
        List<Entry> entries = new ArrayList<>();

        int publications() {
            int n = 0;
            for (Entry e : entries) if (e.publication()) n++;
            return n;
        }
    }

    /** A navigation entry (folder) or a publication (streamable chapter/volume). */
    static final class Entry {
        String id = "", title = "", summary = "", author = "", cover = "";
        String nav = "";            // link to a deeper catalog
        String acq = "", acqType = "";
        String pse = "";            // streaming template with {pageNumber}
        /**
         * 0 when the catalog gave no count, which makes chapters fall back to the acquisition
         * link.
         */
        int pseCount;

        boolean publication() { return !pse.isEmpty() || !acq.isEmpty(); }
    }

    // ---------- Fetching ----------

    static Feed load(String url) throws Exception {
        // The Accept list ranks the OPDS Atom profile and OPDS JSON first, with lower q-values for
        // generic JSON and anything else.
        byte[] data = get(url, "application/atom+xml;profile=opds-catalog, "
                + "application/opds+json, application/atom+xml, application/json;q=0.8, */*;q=0.5");
        // Only the first 512 bytes are decoded to sniff the format. trim removes characters up to
        // U+0020, which excludes a byte-order mark, so the mark is stripped separately.
        String head = new String(data, 0, Math.min(data.length, 512), "UTF-8").trim();
        if (head.startsWith("\uFEFF")) head = head.substring(1);
        Feed feed;
        // A body starting with { is read as OPDS 2 JSON and one starting with < as Atom XML;
        // anything else is rejected.
        if (head.startsWith("{")) {
            feed = parseJson(url, new JSONObject(new String(data, "UTF-8")));
        } else if (head.startsWith("<")) {
            feed = parseAtom(url, data);
        } else {
            throw new Exception("This address is not an OPDS catalog");
        }
        // Both parsers end with url set to the requested address, not to any self link in the
        // document.
        feed.url = url;
        return feed;
    }

    /**
     * Returns an empty string when the feed has neither template nor description, or when the
     * description has no Url element with a template.
     */
    static String searchUrl(Feed feed, String query) throws Exception {
        String template = feed.searchTemplate;
        // Writing the fetched template back onto the feed lets later searches reuse it without
        // another request.
        if (template.isEmpty() && !feed.searchDescription.isEmpty()) {
            template = feed.searchTemplate = openSearchTemplate(feed.searchDescription);
        }
        if (template.isEmpty()) return "";
        // URLEncoder uses form encoding, turning spaces into +, so those become %20, while a
        // literal plus is already %2B and unaffected; "one piece" becomes one%20piece.
        String q = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        template = template
                .replace("{searchTerms}", q)
                .replace("{?query}", "?query=" + q)
                .replace("{query}", q);
        // Strips remaining optional OpenSearch parameters such as {startPage?}, for which no value
        // is supplied; other required parameters stay in place.
        return template.replaceAll("\\{[a-zA-Z:]+\\?\\}", "");
    }

    /**
     * Resolves each Url template against the description URL; the first whose type mentions atom
     * or opds is returned at once, otherwise the first Url with any template, or empty if none.
     */
    static String openSearchTemplate(String descriptionUrl) throws Exception {
        byte[] data = get(descriptionUrl, "application/opensearchdescription+xml, */*;q=0.5");
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(data), null);
        String first = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !"Url".equals(parser.getName())) continue;
            String type = attr(parser, "type");
            String template = attr(parser, "template");
            if (template.isEmpty()) continue;
            String resolved = resolve(descriptionUrl, template);
            if (type.contains("atom") || type.contains("opds")) return resolved;
            if (first.isEmpty()) first = resolved;
        }
        return first;
    }

    /**
     * A missing attribute becomes an empty string so callers can use isEmpty and contains without
     * null checks.
     */
    static String attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    /**
     * Trims href and encodes spaces, which URI rejects. Unencoded braces in a template are encoded
     * for resolution and restored afterwards. If the result still cannot be parsed, the original
     * href is returned unresolved.
     */
    static String resolve(String base, String href) {
        try {
            return new URI(base).resolve(href.trim().replace(" ", "%20")).toString();
        } catch (Exception e) {
            try {
                return new URI(base).resolve(href.trim().replace(" ", "%20")
                        .replace("{", "%7B").replace("}", "%7D")).toString()
                        .replace("%7B", "{").replace("%7D", "}");
            } catch (Exception ignored) {
                return href;
            }
        }
    }

    // ---------- Parsing ----------

    static Feed parseAtom(String url, byte[] data) throws Exception {
        // Streams the document: entry is the open entry element or null at feed level, inAuthor
        // marks being inside author, and text gathers character data since the last tag event.
        // Links are handled on their start tag, text-valued elements on their end tag, and an
        // entry is added when its end tag arrives.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(data), null);
        Feed feed = new Feed();
        Entry entry = null;
        boolean inAuthor = false;
        StringBuilder text = null;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Clearing here means an element's value is only the text after its last child
                // tag, so nested markup inside summary or content keeps just its trailing text.
                text = null;
                if ("entry".equals(name)) {
                    entry = new Entry();
                } else if ("author".equals(name)) {
                    inAuthor = true;
                } else if ("link".equals(name)) {
                    String rel = attr(parser, "rel");
                    String type = attr(parser, "type");
                    String href = attr(parser, "href");
                    if (href.isEmpty()) continue;
                    String resolved = resolve(url, href);
                    // Links outside any entry describe the feed itself: paging and search.
                    if (entry == null) {
                        if ("next".equals(rel)) {
                            feed.next = resolved;
                        } else if ("search".equals(rel)) {
                            if (type.contains("opensearchdescription")) {
                                feed.searchDescription = resolved;
                            } else if (href.contains("{searchTerms}")) {
                                // Turns %7B/%7D back into braces so the replace in searchUrl can
                                // find the placeholder.
                                feed.searchTemplate = resolved.replace("%7BsearchTerms%7D",
                                        "{searchTerms}");
                            }
                        }
                    } else if (PSE_REL.equals(rel)) {
                        // Braces are restored because pageUrls substitutes the literal
                        // {pageNumber} and {maxWidth}.
                        entry.pse = resolved.replace("%7BpageNumber%7D", "{pageNumber}")
                                .replace("%7BmaxWidth%7D", "{maxWidth}");
                        // The count is a namespaced attribute; a missing or non-numeric value
                        // leaves pseCount unchanged, normally 0.
                        String count = parser.getAttributeValue(PSE_NS, "count");
                        try {
                            entry.pseCount = count == null ? 0 : Integer.parseInt(count.trim());
                        } catch (Exception ignored) { }
                    } else if (rel.startsWith("http://opds-spec.org/image")) {
                        // The first image is kept unless a thumbnail follows; a thumbnail is
                        // replaced only by a later thumbnail, so image then thumbnail and
                        // thumbnail then image both end with the thumbnail.
                        if (entry.cover.isEmpty() || rel.endsWith("thumbnail")) {
                            entry.cover = resolved;
                        }
                    } else if (rel.startsWith("http://opds-spec.org/acquisition")) {
                        if (entry.acq.isEmpty()) { entry.acq = resolved; entry.acqType = type; }
                    } else if ((type.contains("opds-catalog") || type.contains("application/atom+xml")
                            || type.contains("opds+json")
                            || "subsection".equals(rel)
                            || rel.startsWith("http://opds-spec.org/sort")
                            || rel.startsWith("http://opds-spec.org/featured"))
                            && entry.nav.isEmpty() && !"alternate".equals(rel)) {
                        // Navigation is a link whose type names a catalog or whose rel is
                        // subsection, sort or featured; alternate links are excluded and the first
                        // match wins.
                        entry.nav = resolved;
                    }
                }
            } else if (event == XmlPullParser.TEXT) {
                // Text can arrive in several events, for example around entity references, so
                // chunks are appended.
                text = text == null ? new StringBuilder(parser.getText())
                        : text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                String value = text == null ? "" : text.toString().trim();
                if ("entry".equals(name) && entry != null) {
                    // Entries without a title, or with neither a publication link nor a nav link,
                    // are dropped.
                    if (!entry.title.isEmpty() && (entry.publication() || !entry.nav.isEmpty())) {
                        feed.entries.add(entry);
                    }
                    entry = null;
                } else if ("author".equals(name)) {
                    inAuthor = false;
                } else if ("title".equals(name)) {
                    // Inside an entry the latest title wins; at feed level only the first title is
                    // kept.
                    if (entry != null) entry.title = value;
                    else if (feed.title.isEmpty()) feed.title = value;
                } else if ("id".equals(name) && entry != null) {
                    entry.id = value;
                } else if ("name".equals(name) && inAuthor && entry != null) {
                    // Several author names are joined, so two names give "A, B".
                    entry.author = entry.author.isEmpty() ? value : entry.author + ", " + value;
                } else if (("summary".equals(name) || "content".equals(name))
                        && entry != null && entry.summary.isEmpty()) {
                    // The first summary or content wins; escaped HTML tags become spaces, then
                    // whitespace runs collapse to one space.
                    entry.summary = value.replaceAll("<[^>]+>", " ")
                            .replaceAll("\\s+", " ").trim();
                }
                text = null;
            }
        }
        return feed;
    }

    /**
     * Takes the title from metadata, paging and search from top-level links, then entries from the
     * top-level navigation and publications arrays followed by those of each group, in document
     * order.
     */
    static Feed parseJson(String url, JSONObject root) {
        Feed feed = new Feed();
        JSONObject metadata = root.optJSONObject("metadata");
        if (metadata != null) feed.title = metadata.optString("title");
        JSONArray links = root.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null) continue;
            String rel = relOf(link);
            String href = resolve(url, link.optString("href"));
            if ("next".equals(rel)) feed.next = href;
            if ("search".equals(rel)) {
                if (link.optString("type").contains("opensearchdescription")) {
                    feed.searchDescription = href;
                } else {
                    // A search link not typed as an OpenSearch description is taken as a template,
                    // with percent-encoded braces made literal again.
                    feed.searchTemplate = href.replace("%7B", "{").replace("%7D", "}");
                }
            }
        }
        addJsonEntries(url, feed, root);
        JSONArray groups = root.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null) addJsonEntries(url, feed, group);
        }
        return feed;
    }

    /**
     * rel may be a single value or an array; for an array only the first element counts, empty
     * when the array is empty.
     */
    static String relOf(JSONObject link) {
        Object rel = link.opt("rel");
        if (rel instanceof JSONArray) return ((JSONArray) rel).optString(0);
        return rel == null ? "" : String.valueOf(rel);
    }

    static void addJsonEntries(String url, Feed feed, JSONObject source) {
        JSONArray navigation = source.optJSONArray("navigation");
        for (int i = 0; navigation != null && i < navigation.length(); i++) {
            JSONObject item = navigation.optJSONObject(i);
            if (item == null) continue;
            Entry entry = new Entry();
            entry.title = item.optString("title");
            entry.nav = resolve(url, item.optString("href"));
            // Navigation items carry no identifier, so the resolved link serves as id.
            entry.id = entry.nav;
            if (!entry.title.isEmpty()) feed.entries.add(entry);
        }
        JSONArray publications = source.optJSONArray("publications");
        for (int i = 0; publications != null && i < publications.length(); i++) {
            JSONObject item = publications.optJSONObject(i);
            if (item == null) continue;
            Entry entry = new Entry();
            JSONObject metadata = item.optJSONObject("metadata");
            if (metadata != null) {
                entry.title = metadata.optString("title");
                entry.id = metadata.optString("identifier");
                // Tags become spaces and the ends are trimmed, but inner whitespace is not
                // collapsed as in Atom summaries.
                entry.summary = metadata.optString("description").replaceAll("<[^>]+>", " ").trim();
                // author may be a string, an object with name, or an array of which only the first
                // element is used.
                Object author = metadata.opt("author");
                if (author instanceof String) entry.author = (String) author;
                else if (author instanceof JSONObject)
                    entry.author = ((JSONObject) author).optString("name");
                else if (author instanceof JSONArray && ((JSONArray) author).length() > 0) {
                    Object first = ((JSONArray) author).opt(0);
                    entry.author = first instanceof JSONObject
                            ? ((JSONObject) first).optString("name") : String.valueOf(first);
                }
                // numberOfPages is the default; a stream link with a positive properties.count
                // overrides it below.
                entry.pseCount = metadata.optInt("numberOfPages", 0);
            }
            JSONArray images = item.optJSONArray("images");
            // Only the first image is used, and only when it is an object.
            if (images != null && images.length() > 0 && images.optJSONObject(0) != null) {
                entry.cover = resolve(url, images.optJSONObject(0).optString("href"));
            }
            JSONArray links = item.optJSONArray("links");
            for (int j = 0; links != null && j < links.length(); j++) {
                JSONObject link = links.optJSONObject(j);
                if (link == null) continue;
                String rel = relOf(link);
                String href = resolve(url, link.optString("href"));
                // A stream link is recognised by the PSE rel or by a templated raw href containing
                // {pageNumber}; the stored value is the resolved href with placeholders restored,
                // and a later stream link replaces an earlier one.
                if (PSE_REL.equals(rel) || (link.optBoolean("templated")
                        && link.optString("href").contains("{pageNumber}"))) {
                    entry.pse = href.replace("%7BpageNumber%7D", "{pageNumber}")
                            .replace("%7BmaxWidth%7D", "{maxWidth}");
                    JSONObject properties = link.optJSONObject("properties");
                    if (properties != null && properties.optInt("count") > 0) {
                        entry.pseCount = properties.optInt("count");
                    }
                } else if (rel.startsWith("http://opds-spec.org/acquisition")
                        && entry.acq.isEmpty()) {
                    entry.acq = href;
                    entry.acqType = link.optString("type");
                } else if (("self".equals(rel) || "subsection".equals(rel))
                        && entry.nav.isEmpty() && link.optString("type").contains("opds")) {
                    // A self or subsection link with an OPDS type also makes the publication
                    // browsable; the first such link wins.
                    entry.nav = href;
                }
            }
            // Without an identifier, the acquisition link, or else the stream template, serves as
            // id.
            if (entry.id.isEmpty()) entry.id = entry.acq.isEmpty() ? entry.pse : entry.acq;
            if (!entry.title.isEmpty()) feed.entries.add(entry);
        }
    }

    // ---------- Chapter mapping for the reader ----------

    static String hash(String value) {
        // Short stable id: the first 8 bytes of the SHA-1 digest as hex.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                out.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xFF));
            }
            return out.toString();
        } catch (Exception e) {
            // If SHA-1 or UTF-8 is unavailable the id falls back to String.hashCode in hex, a
            // shorter form that differs from the digest for the same input.
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Pages are numbered from 0, so count 3 with width 800 yields pageNumber 0, 1 and 2, each with
     * maxWidth 800; a count of 0 or less gives an empty list.
     */
    static List<String> pageUrls(String template, int count, int width) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            urls.add(template.replace("{pageNumber}", String.valueOf(i))
                    .replace("{maxWidth}", String.valueOf(width)));
        }
        return urls;
    }

    /**
     * Walks a catalog listing (up to 10 pages) into reader chapters, returned in
     * reverse order. {@code "book:"} + JSON lists one standalone book as a single
     * pseudo-chapter.
     */
    static List<MangaDex.Chapter> chapters(String url, String group) throws Exception {
        List<MangaDex.Chapter> result = new ArrayList<>();
        // The JSON after the prefix carries id, title, pse, acq and count.
        if (url.startsWith("book:")) {
            JSONObject book = new JSONObject(url.substring(5));
            MangaDex.Chapter chapter = new MangaDex.Chapter();
            // Uses the same id formula as the feed path below, so a publication with matching id
            // and links gets the same chapter id either way.
            chapter.id = "opds:" + hash(book.optString("id") + "|" + book.optString("pse")
                    + "|" + book.optString("acq"));
            chapter.title = book.optString("title");
            chapter.group = group;
            chapter.pse = book.optString("pse");
            chapter.pages = chapter.pse.isEmpty() ? 0 : Math.max(0, book.optInt("count"));
            // Without a stream or a page count the chapter falls back to the acquisition link.
            chapter.externalUrl = chapter.pse.isEmpty() || chapter.pages == 0
                    ? book.optString("acq") : "";
            result.add(chapter);
            return result;
        }
        // Follows next links for at most 10 pages, stopping early when next is empty.
        for (int hops = 0; hops < 10 && url != null && !url.isEmpty(); hops++) {
            Feed feed = load(url);
            int pubs = 0;
            for (Entry entry : feed.entries) {
                if (!entry.publication()) continue;
                pubs++;
                MangaDex.Chapter chapter = new MangaDex.Chapter();
                chapter.id = "opds:" + hash(entry.id + "|" + entry.pse + "|" + entry.acq);
                chapter.title = entry.title;
                chapter.chapter = "";
                chapter.group = group;
                chapter.lang = "";
                chapter.pse = entry.pse;
                // A negative count is clamped to 0, and entries without a stream get no pages.
                chapter.pages = entry.pse.isEmpty() ? 0 : Math.max(0, entry.pseCount);
                chapter.externalUrl = entry.pse.isEmpty() ? entry.acq : "";
                // A stream with no page count cannot be paged, so the acquisition link is used
                // instead, as in the book: path.
                if (!entry.pse.isEmpty() && chapter.pages == 0) chapter.externalUrl = entry.acq;
                result.add(chapter);
            }
            // A first page with no publications still follows next; any later page with none ends
            // the walk.
            if (pubs == 0 && hops > 0) break;
            url = feed.next;
        }
        // Chapters are collected in catalog order across pages and then reversed, so the last
        // publication of the last page comes first.
        Collections.reverse(result);
        return result;
    }

    // ---------- Transport ----------

    static byte[] get(String url, String accept) {
        throw sneakyThrow(new IOException("Manga is coming soon in this public test."));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
