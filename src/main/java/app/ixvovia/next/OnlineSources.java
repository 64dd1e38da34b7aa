/*
 * Adds two HTML-scraped catalogue sources, keyed MK and WC, beside the MangaDex class. It appends
 * them to the stored source list, turns site links into prefixed ids and back, and parses
 * catalogue, detail, chapter-list and page-image documents with Jsoup. Each section load records a
 * Scope snapshot under a token, so later calls can check that the home source, profile and content
 * level have not changed. Static maps shared across threads hold per-key request times, refused
 * hosts and next-page links. Every fetch goes through doc and request, and request always throws,
 * so each scrape path ends in that exception; the parse methods yield results only from documents
 * handed to them.
 */
package app.ixvovia.next;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class OnlineSources {
    static final String MK = "mk-en";
    static final String WC = "wc-en";
    static final String UA = "Yoru/0.87 (Android personal manga reader; app.yoru.next)";
    /**
     * last holds the time of the latest paced request per key. denied holds when a host was marked
     * refused, and no shown code removes an entry. Both are touched only inside synchronized
     * static methods, so they share the class lock.
     */
    static final Map<String, Long> last = new HashMap<>(), denied = new HashMap<>();
    static final LinkedHashMap<String, Cached> documents = new LinkedHashMap<>();
    /**
     * Maps "source|kind|offset+100" to the next-page URL found on the page at offset. Insertion
     * order lets catalog evict the oldest entries past 128. Access is guarded by synchronizing on
     * this map itself.
     */
    static final LinkedHashMap<String, String> next = new LinkedHashMap<>();
    /**
     * Weak keys let a discarded section drop its token history. The inner maps keep insertion
     * order so record can trim the oldest tokens.
     */
    static final WeakHashMap<MangaSection, LinkedHashMap<Integer, Scope>> scopes = new WeakHashMap<>();

    static boolean source(String s) { return MK.equals(s) || WC.equals(s); }
    /**
     * Ids built by id() are the prefix plus a path that starts with a slash, so they always begin
     * with "mk:/" or "wc:/".
     */
    static boolean own(String id) { return id != null && (id.startsWith("mk:/") || id.startsWith("wc:/")); }
    /**
     * Anything that is not a wc id or the WC key, null included, gets the MK label.
     */
    static String name(String s) { return s != null && (s.startsWith("wc:") || WC.equals(s)) ? "WeebCentral" : "MangaKatana"; }

    static MangaStore.Source[] append(MangaStore.Source[] base) {
        // Appends the two sources after the base entries, so existing indexes keep their
        // positions.
        MangaStore.Source[] all = Arrays.copyOf(base, base.length + 2);
        all[base.length] = new MangaStore.Source(MK, "MangaKatana - English", "Online reader test. No offline downloads. Site ratings/filter not verified.", "MK", "en", "https://mangakatana.com/", 0xFFB8D8AC);
        all[base.length + 1] = new MangaStore.Source(WC, "WeebCentral - English", "Online reading only. No downloads. Site ratings/filter not verified.", "WC", "en", "https://weebcentral.com/", 0xFFB9B5EC);
        return all;
    }

    /**
     * Keeps only the 64 most recent tokens per section, removing the oldest from the head of the
     * insertion-ordered map.
     */
    static synchronized void record(MangaSection s, int token) {
        LinkedHashMap<Integer, Scope> entries = scopes.get(s);
        if (entries == null) { entries = new LinkedHashMap<>(); scopes.put(s, entries); }
        entries.put(token, new Scope(s));
        while (entries.size() > 64) entries.remove(entries.keySet().iterator().next());
    }

    /**
     * Throws instead of returning null, so callers such as catalog abort when the token was never
     * recorded or has since been evicted.
     */
    static synchronized Scope scope(MangaSection s, int token) throws IOException {
        LinkedHashMap<Integer, Scope> entries = scopes.get(s);
        Scope scope = entries == null ? null : entries.get(token);
        if (scope == null) throw new IOException("Source changed. Try again.");
        return scope;
    }

    /**
     * True only while the activity is alive and its profile, home source and content level still
     * equal the snapshot. Any exception, including a missing scope, counts as stale.
     */
    static synchronized boolean current(MangaSection s, int token) {
        try {
            Scope scope = scope(s, token);
            return !s.activity.destroyed && s.activity.profileCurrent() && Objects.equals(scope.profile, s.activity.profileId)
                    && scope.source.equals(MangaStore.homeSource(s.activity).id) && scope.level.equals(MangaStore.contentLevel(s.activity));
        } catch (Exception e) { return false; }
    }

    static void reset(MangaSection s) { s.loading.clear(); s.pages.clear(); s.errors.clear(); }

    static String note(Context c, String base) {
        String id = MangaStore.homeSource(c).id;
        if (!source(id)) return base;
        return name(id) + " online reader test. English only; site content ratings and MangaDex filters are not verified here. No offline downloads. Support official releases. Android testing pending.";
    }

    /**
     * Scraped sources report more pages only while fewer than 300 items are loaded and catalog
     * stored a link for offset+100. For example, a first latest page stores the key
     * "wc-en|latest|100". Other sources always report true.
     */
    static boolean more(MangaSection s, String query, MangaDex.Page page) {
        String id = MangaStore.homeSource(s.activity).id;
        if (!source(id)) return true;
        synchronized (next) { return page.items.size() < 300 && next.containsKey(id + "|" + query + "|" + (page.offset + 100)); }
    }

    static String creditReader(MangaReaderActivity reader, String text) { return credit(reader.manga, text); }
    static String credit(MangaDex.Manga m, String text) {
        if (m == null || !own(m.id)) return text;
        // Swaps the MangaDex name for the source label and replaces the group-credit sentence;
        // other ids pass through unchanged.
        return text.replace("MangaDex", m.via).replace("Each chapter is credited to its scanlation group.", "Online reading only. Group credit may not be provided by this source.");
    }
    static String popularLabel(MangaSection s, String base) {
        return MK.equals(MangaStore.homeSource(s.activity).id) ? "Hot updates" : base;
    }
    static List<String> mdIds(List<String> ids) { List<String> out=new ArrayList<>(); for(String id:ids) if(!own(id)) out.add(id); return out; }
    /**
     * Scraped chapters carry pages = -1, so they count as readable through own() rather than
     * through a page count. Any chapter with an external link is excluded.
     */
    static boolean readable(MangaDex.Chapter chapter) { return chapter.externalUrl.isEmpty() && (chapter.pages > 0 || own(chapter.id)); }

    /**
     * A media host of the scraped sources gets one attempt, or none once refused. Other URLs keep
     * the caller's base count, and an unparsable URL gets zero.
     */
    static synchronized int attempts(String url, int base) {
        if (!media(url)) return base;
        try { return denied.containsKey(new URI(url).getHost()) ? 0 : 1; }
        catch (Exception e) { return 0; }
    }

    static synchronized void imageStatus(String url, int code) {
        // By operator precedence this reads !media || (code != 403 && code != 429), so only 403
        // and 429 on media hosts mark a host refused.
        if (!media(url) || code != 403 && code != 429) return;
        try { denied.put(new URI(url).getHost(), System.currentTimeMillis()); }
        catch (Exception e) {}
    }

    static boolean media(String u) {
        // Each host must match exactly, except the MK domain, whose subdomains also match.
        try { String h = new URI(u).getHost(); return h != null && (h.equals("mangakatana.com") || h.endsWith(".mangakatana.com") || h.equals("scans.lastation.us") || h.equals("temp.compsci88.com")); }
        catch (Exception e) { return false; }
    }

    static String root(String source) { return MK.equals(source) ? "https://mangakatana.com" : "https://weebcentral.com"; }
    static String prefix(String source) { return MK.equals(source) ? "mk:" : "wc:"; }
    static String site(String id) { return id.startsWith("mk:") ? MK : WC; }

    /**
     * Accepts only https on the source's own host, with no user info and no explicit port. MK
     * paths are /manga/slug, plus a segment starting with c for chapters. WC series are
     * /series/<26 chars>/<slug> and chapters are /chapters/<26 chars>. The id is the prefix plus
     * the path without its trailing slash, so /manga/abc/ becomes mk:/manga/abc.
     */
    static String id(String source, String url, boolean chapter) throws IOException {
        try {
            URI u = new URI(url);
            String path = u.getPath(), host = u.getHost(), expect = new URI(root(source)).getHost();
            if (!"https".equals(u.getScheme()) || !expect.equals(host) || u.getUserInfo() != null || u.getPort() != -1) throw new Exception();
            if (MK.equals(source)) {
                if (!path.matches(chapter ? "/manga/[A-Za-z0-9_.-]+/c[0-9A-Za-z_.-]+/?" : "/manga/[A-Za-z0-9_.-]+/?")) throw new Exception();
            } else if (!path.matches(chapter ? "/chapters/[0-9A-HJKMNP-TV-Z]{26}/?" : "/series/[0-9A-HJKMNP-TV-Z]{26}/[^/?#]+/?")) throw new Exception();
            return prefix(source) + path.replaceAll("/$", "");
        } catch (Exception e) { throw new IOException("Unsupported source link"); }
    }

    /**
     * Drops the three-character prefix to rebuild the URL, then runs the result back through id so
     * a malformed id fails here. Chapter mode is chosen by /chapters/ or by an MK last segment
     * starting with c.
     */
    static String url(String id) throws IOException {
        if (!own(id)) throw new IOException("Unknown source");
        String source = site(id);
        String url = root(source) + id.substring(3);
        id(source, url, id.contains("/chapters/") || id.matches("mk:.*/c[^/]+"));
        return url;
    }

    static void allowed(String url) throws IOException {
        try {
            URI u = new URI(url); String h = u.getHost();
            if (!"https".equals(u.getScheme()) || u.getUserInfo() != null || u.getPort() != -1 || (!"mangakatana.com".equals(h) && !"weebcentral.com".equals(h))) throw new Exception();
        } catch (Exception e) { throw new IOException("Source redirect is not supported"); }
    }

    /**
     * Sleeps while holding the class lock until at least 1000 ms have passed since the last
     * request for key. A call 300 ms after the previous one waits 700 ms. An unseen key counts
     * from time 0, so it never waits. An interrupt restores the flag and aborts the call.
     */
    static synchronized void pace(String key) throws IOException {
        if (denied.containsKey(key)) throw new IOException("Source refused access. No automatic retries; use the source website.");
        long wait = 1000 - (System.currentTimeMillis() - (last.containsKey(key) ? last.get(key) : 0));
        if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Request cancelled"); }
        last.put(key, System.currentTimeMillis());
    }

    /**
     * Passing url as the base URI lets absUrl resolve relative links in the parsed document.
     */
    static Document doc(String url, String body, boolean cache) throws Exception { return Jsoup.parse(request(url, body, cache), url); }
    static String text(Element e) { return e == null ? "" : e.text().trim(); }
    static String attr(Element e, String name) { return e == null ? "" : e.attr(name); }
    /**
     * Tries src, then lazy-src, then data-src, and returns the first absolute https URL that is
     * not an SVG, or empty.
     */
    static String image(Element e) {
        if (e == null) return "";
        for (String a : new String[]{"src", "lazy-src", "data-src"}) {
            String u = e.absUrl(a);
            if (u.startsWith("https://") && !u.endsWith(".svg")) return u;
        }
        return "";
    }
    /**
     * "Ch. 12.5 - End" yields "12.5"; a title with no match yields an empty string.
     */
    static String chapterNumber(String title) {
        Matcher m = Pattern.compile("(?i)(?:chapter|ch\\.?)[ ]*([0-9]+(?:\\.[0-9]+)?)").matcher(title);
        return m.find() ? m.group(1) : "";
    }

    /**
     * id() rejects off-site links with an IOException, which catalogParse catches to skip that
     * card.
     */
    static MangaDex.Manga basic(String source, String url, String title, String image) throws Exception {
        MangaDex.Manga m = new MangaDex.Manga();
        m.id = id(source, url, false); m.title = title; m.coverUrl = image; m.via = name(source); m.contentRating = "";
        return m;
    }

    /**
     * Results are keyed by id, so duplicate links collapse while page order is kept.
     */
    static List<MangaDex.Manga> catalogParse(String source, Document document, boolean latest, boolean search) throws Exception {
        LinkedHashMap<String, MangaDex.Manga> out = new LinkedHashMap<>();
        if (MK.equals(source)) {
            Element scope = document.selectFirst("#book_list");
            if (scope == null) scope = document;
            // For the popular list, the block under a "Hot updates" h2 replaces the book list as
            // the scope.
            if (!latest && !search) for (Element heading : document.select("h2")) if (heading.text().equalsIgnoreCase("Hot updates")) { scope = heading.parent(); break; }
            for (Element card : scope.select(".item")) {
                Element link = card.selectFirst("h3.title a[href]"); if (link == null) continue;
                try { MangaDex.Manga m = basic(source, link.absUrl("href"), link.text(), image(card.selectFirst("img"))); m.lastChapter = chapterNumber(text(card.selectFirst(".chapter a"))); out.put(m.id, m); } catch (IOException ignored) {}
            }
        } else {
            Element scope = document;
            if (latest && !search) for (Element heading : document.select("h2")) if (heading.text().startsWith("Latest Updates")) { scope = heading.parent(); break; }
            for (Element link : scope.select("a[href]")) {
                String url = link.absUrl("href"); if (!url.contains("/series/")) continue;
                Element img = link.selectFirst("img"); String title = text(link); if (title.isEmpty() && img != null) title = img.attr("alt").replaceFirst("(?i) cover$", ""); if (title.isEmpty()) continue;
                // When one series is linked twice, the first entry is kept unless it had no cover,
                // so a later image link can supply the cover.
                try { MangaDex.Manga m = basic(source, url, title, image(img)); MangaDex.Manga old = out.get(m.id); if (old == null || old.coverUrl.isEmpty()) out.put(m.id, m); } catch (IOException ignored) {}
            }
        }
        return new ArrayList<>(out.values());
    }

    static String nextLink(String source, Document document) {
        if (MK.equals(source)) for (Element link : document.select("a[href]")) {
            String label = link.text().trim(), href = link.absUrl("href");
            if (!label.equals(">") && (!link.hasAttr("rel") || !link.attr("rel").equals("next"))) continue;
            // allowed also admits the WC host, so the host is checked again to return only MK
            // links.
            try { allowed(href); if (new URI(href).getHost().equals("mangakatana.com")) return href; } catch (Exception ignored) {}
        }
        else for (Element button : document.select("[hx-get]")) { String href = button.absUrl("hx-get"); if (href.contains("/latest-updates/")) return href; }
        return "";
    }

    static MangaDex.Page catalog(MangaSection section, String kind, List<String> hidden, int offset, int token) throws Exception {
        String source = scope(section, token).source;
        // substring(7) strips the "search:" prefix.
        if (!source(source)) return kind.equals("latest") ? MangaDex.latest(hidden, offset) : kind.equals("popular") ? MangaDex.popular(hidden, offset) : MangaDex.search(kind.substring(7), hidden, offset);
        boolean search = kind.startsWith("search:"), latest = kind.equals("latest");
        String key = source + "|" + kind + "|" + offset, url, body = null;
        // Later pages come only from links saved by an earlier call; a missing key ends the list.
        if (offset > 0) { synchronized (next) { url = next.get(key); } if (url == null) throw new IOException("End of this source list. Search for another title."); }
        else if (search) {
            String q = kind.substring(7).trim(); if (q.isEmpty()) return new MangaDex.Page();
            if (MK.equals(source)) url=root(source)+"/?search="+URLEncoder.encode(q,"UTF-8")+"&search_by=m_name";
            else { url=root(source)+"/search/simple?location=main"; body="text="+URLEncoder.encode(q,"UTF-8"); }
        } else url=root(source)+((WC.equals(source)&&!latest)?"/hot-series?sort=monthly_views":"/");
        Document document = doc(url, body, true);
        MangaDex.Page page = new MangaDex.Page();
        page.items = catalogParse(source, document, latest, search); page.offset = offset;
        // One extra item is counted when a next link exists, signalling more pages: 20 items at
        // offset 100 with a link give 121. WC searches never look for a next link.
        String n = (search && WC.equals(source)) ? "" : nextLink(source, document); page.total = page.items.size() + (n.isEmpty() ? 0 : 1); if (offset > 0) page.total += offset;
        if (!n.isEmpty()) { synchronized (next) { next.put(source+"|"+kind+"|"+(offset+100), n); while (next.size() > 128) next.remove(next.keySet().iterator().next()); } }
        // An empty search result is a valid answer, but an empty browse page is treated as a
        // layout failure.
        if (page.items.isEmpty() && !search) throw new IOException("Source layout changed or no readable catalogue returned.");
        return page;
    }

    /**
     * Returns at most the first eight popular titles; other sources use the MangaDex class's
     * featured list.
     */
    static List<MangaDex.Manga> featured(MangaSection s, List<String> hidden, int generation) throws Exception {
        String source = scope(s, generation).source;
        if (!source(source)) return MangaDex.featured(hidden);
        List<MangaDex.Manga> page = catalog(s, "popular", hidden, 0, generation).items;
        return new ArrayList<>(page.subList(0, Math.min(8, page.size())));
    }

    static MangaDex.Manga details(String id) throws Exception { return detailParse(site(id), id, doc(url(id), null, true)); }
    static MangaDex.Manga detailParse(String source, String id, Document document) throws Exception {
        MangaDex.Manga m = new MangaDex.Manga(); m.id=id; m.via=name(source); m.contentRating="";
        // WC fields come from labelled list items: the strong label picks author, tags, status or
        // release year.
        if (MK.equals(source)) { m.title=text(document.selectFirst("#single_book h1")); m.coverUrl=image(document.selectFirst("#single_book .cover img")); m.description=text(document.selectFirst("#single_book .summary p")); m.author=text(document.selectFirst("#single_book .authors")); m.status=text(document.selectFirst("#single_book .status")); for(Element a:document.select("#single_book .genres a")) m.tags.add(a.text()); }
        else { m.title=text(document.selectFirst("main h1")); m.coverUrl=image(document.selectFirst("main picture img")); m.description=text(document.selectFirst("main p.whitespace-pre-wrap")); for(Element li:document.select("main li")){String label=text(li.selectFirst("strong")); if(label.startsWith("Author")){List<String> a=new ArrayList<>(); for(Element link:li.select("a")) a.add(link.text()); m.author=join(a);} else if(label.startsWith("Tags")) for(Element link:li.select("a")) m.tags.add(link.text()); else if(label.startsWith("Status")) m.status=text(li.selectFirst("a")); else if(label.startsWith("Released")) m.year=text(li.selectFirst("span"));}}
        // A page without a title is rejected, so a changed layout fails instead of showing an
        // empty entry.
        if (m.title.isEmpty()) throw new IOException("Source details unavailable or layout changed.");
        m.description += "\n\nSource: " + name(source) + ". Online reader test; no offline downloads. Source content ratings and MangaDex filters are not verified. Support official releases.";
        return m;
    }
    /**
     * Comma-joins the values; an empty list gives an empty string.
     */
    static String join(List<String> values){StringBuilder b=new StringBuilder(); for(String v:values){if(b.length()>0)b.append(", ");b.append(v);} return b.toString();}

    static List<MangaDex.Chapter> feed(String id) throws Exception {
        String source = site(id); Document document = doc(url(id), null, true);
        // WC pages may hold only a partial list, so the full-list endpoint from the button is
        // fetched after passing allowed.
        if (WC.equals(source)) { Element button = document.selectFirst("button[hx-get*=full-chapter-list]"); if (button != null) { String href=button.absUrl("hx-get"); allowed(href); document=doc(href,null,true); } }
        return feedParse(source, document);
    }

    static List<MangaDex.Chapter> feedParse(String source, Document document) throws Exception {
        LinkedHashMap<String, MangaDex.Chapter> out = new LinkedHashMap<>();
        // WC scans every link, and id() in chapter mode keeps only valid chapter URLs.
        for (Element link : document.select(MK.equals(source) ? "#single_book .chapters a[href]" : "a[href]")) {
            String url = link.absUrl("href"), title; String id;
            try { id=id(source,url,true); } catch(IOException ignored){continue;}
            title = MK.equals(source) ? link.text() : text(link.selectFirst("span.grow > span")); if(title.isEmpty())title=link.text();
            // "Chapter 5: Start" gives chapter "5" and title "Start". The pages value of -1 marks
            // the count as unknown until pages() runs.
            MangaDex.Chapter c=new MangaDex.Chapter(); c.id=id; c.chapter=chapterNumber(title); if(!c.chapter.isEmpty())title=title.replaceFirst("(?i)^chapter[ ]*"+Pattern.quote(c.chapter)+"[ ]*[-:]?[ ]*",""); c.title=title; c.lang="en"; c.group=name(source)+" (source)"; c.pages=-1; out.put(id,c);
        }
        if(out.isEmpty()) throw new IOException("No chapters returned. Source layout may have changed.");
        return new ArrayList<>(out.values());
    }

    static MangaDex.Pages pages(String id) throws Exception {
        String source=site(id), url=url(id); Document document=doc(url,null,false);
        if(WC.equals(source)) {
            String route=""; for(Element s:document.select("script")){Matcher m=Pattern.compile("https://weebcentral\\.com/chapters/[0-9A-HJKMNP-TV-Z]{26}/images\\?is_prev=False").matcher(s.data()); if(m.find()){route=m.group();break;}}
            // The scripted image route must equal this chapter's own path plus /images, so a route
            // for another chapter is refused.
            if(route.isEmpty()) throw new IOException("Chapter image route unavailable."); String path=new URI(url).getPath()+"/images"; if(!new URI(route).getPath().equals(path)) throw new IOException("Chapter route mismatch");
            document=doc(route,null,false);
        }
        return pagesParse(source, document);
    }

    static MangaDex.Pages pagesParse(String source, Document document) throws Exception {
        LinkedHashSet<String> urls=new LinkedHashSet<>();
        // MK lists images in a script array. A trailing comma is removed so JSONArray can parse
        // it, more than 500 entries are refused, and every URL must be an https media host.
        if(MK.equals(source)){String raw=null; for(Element s:document.select("script")){Matcher m=Pattern.compile("var\\s+thzq\\s*=\\s*(\\[.*?\\])",Pattern.DOTALL).matcher(s.data()); if(m.find()){raw=m.group(1);break;}} if(raw==null) throw new IOException("Chapter image list unavailable. No script execution attempted."); JSONArray a=new JSONArray(raw.replaceFirst(",\\s*\\]$","]")); if(a.length()>500) throw new IOException("Chapter exceeds safe page limit"); for(int i=0;i<a.length();i++){String u=a.getString(i); if(!media(u)||!u.startsWith("https://")) throw new IOException("Unexpected chapter image host"); urls.add(u);}}
        else for(Element img:document.select("img[src]")){String u=img.absUrl("src"); if(u.startsWith("https://scans.lastation.us/")) urls.add(u);}
        // Both branches end here, so the WC list also gets the empty check and the 500-image cap.
        if(urls.isEmpty()||urls.size()>500) throw new IOException("No chapter images returned. Source layout may have changed.");
        MangaDex.Pages p=new MangaDex.Pages(); p.urls=new ArrayList<>(urls); return p;
    }

    static String request(String requestedUrl, String formBody, boolean cachePage) {
        // Throws the checked IOException without declaring it, so doc and every fetch path pass
        // this message to their callers.
        throw OnlineSources.<RuntimeException>sneaky(new IOException("Manga is coming soon in this public test."));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static class Cached { final String html; final long at = System.currentTimeMillis(); Cached(String h) { this.html = h; } }
    /**
     * Captures the source, profile and level at record time; current() compares these against live
     * values.
     */
    static class Scope { final String source, profile, level; Scope(MangaSection s) { this.source=MangaStore.homeSource(s.activity).id; this.profile=s.activity.profileId; this.level=MangaStore.contentLevel(s.activity); } }
}
