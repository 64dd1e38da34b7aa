/*
 * Keeps a user-chosen storage-access folder for exported downloads. The folder's tree URI is
 * stored as a string under "tree" in private prefs, and `tree` returns it only while a persisted
 * write permission still covers it. `set` and `reset` change the stored tree and release the old
 * tree's permission unless `Downloads.usesTree` reports that it is still in use. `export` copies a
 * local file into a new document in the tree. `size`, `exists` and `delete` then work on stored
 * document URI strings.
 */
package app.ixvovia.next;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

final class DownloadFolder {
    static final String PREFS = "yoru_download_folder";

    private DownloadFolder() { }

    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no folder is stored, when no persisted permission matches the URI with
     * write access, or when listing permissions throws.
     */
    static Uri tree(Context c) {
        String s = sp(c).getString("tree", "");
        if (s.isEmpty()) return null;
        Uri tree = Uri.parse(s);
        try {
            for (UriPermission p : c.getContentResolver().getPersistedUriPermissions()) {
                if (p.getUri().equals(tree) && p.isWritePermission()) return tree;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /** A folder is stored but its persisted write permission is gone. */
    static boolean chosenButLost(Context c) {
        return !sp(c).getString("tree", "").isEmpty() && tree(c) == null;
    }

    /**
     * The permission is taken first, so if that throws nothing is stored and false is returned. A
     * different earlier tree is released only after the new URI is saved.
     */
    static boolean set(Context c, Uri uri) {
        try {
            c.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Throwable ignored) { return false; }
        String old = sp(c).getString("tree", "");
        sp(c).edit().putString("tree", uri.toString()).apply();
        if (!old.isEmpty() && !old.equals(uri.toString()) && !Downloads.usesTree(c, old)) release(c, Uri.parse(old));
        return true;
    }

    static void reset(Context c) {
        String old = sp(c).getString("tree", "");
        sp(c).edit().remove("tree").apply();
        if (!old.isEmpty() && !Downloads.usesTree(c, old)) release(c, Uri.parse(old));
    }

    static void release(Context c, Uri tree) {
        try {
            c.getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Throwable ignored) { }
    }

    /**
     * With no usable tree, the label names the fallback location inside app storage.
     */
    static String label(Context c) {
        Uri tree = tree(c);
        if (tree == null) return "App storage / Movies / Yoru";
        return labelOf(tree);
    }

    /**
     * Example: the tree document id "primary:Movies/Yoru" under the external storage authority
     * gives "Internal storage / Movies / Yoru". An id without a colon gives only the volume label.
     * Any other root counts as "SD card", and any other authority gives the "Chosen folder"
     * prefix.
     */
    static String labelOf(Uri tree) {
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            int i = id.indexOf(':');
            String root = i >= 0 ? id.substring(0, i) : id;
            String path = i >= 0 ? id.substring(i + 1) : "";
            String vol = "primary".equalsIgnoreCase(root) ? "Internal storage"
                : "home".equalsIgnoreCase(root) ? "Internal storage / Documents" : "SD card";
            if (!"com.android.externalstorage.documents".equals(tree.getAuthority())) vol = "Chosen folder";
            if (path.isEmpty()) return vol;
            return vol + " / " + path.replace("/", " / ");
        } catch (Throwable ignored) {
            return "Chosen folder";
        }
    }

    static String mime(String file) {
        String n = file.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    /**
     * Reserved path characters and control characters become spaces, and runs of whitespace
     * collapse. The result is cut to 90 characters and trimmed again, and an empty result becomes
     * "Yoru episode".
     */
    static String safeName(String s) {
        String x = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        return x.length() > 90 ? x.substring(0, 90).trim() : (x.isEmpty() ? "Yoru episode" : x);
    }

    /**
     * Returns the new document's URI, or null if the document can't be created or the copy fails.
     */
    static Uri export(Context c, Uri tree, File src, String name) {
        ContentResolver cr = c.getContentResolver();
        Uri doc;
        try {
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
            doc = DocumentsContract.createDocument(cr, parent, mime(name), name);
        } catch (Throwable t) { return null; }
        if (doc == null) return null;
        try {
            byte[] buf = new byte[256 * 1024];
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = cr.openOutputStream(doc, "w")) {
                if (out == null) throw new IOException("no stream");
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                out.flush();
            }
            // Returns -1 when the size is unknown, which skips the check rather than failing it.
            long part = size(c, doc);
            if (part >= 0 && part != src.length()) throw new IOException("size mismatch");
            return doc;
        } catch (Throwable t) {
            // Removes the partly written document so a failed export leaves no truncated file
            // behind.
            try { DocumentsContract.deleteDocument(cr, doc); } catch (Throwable ignored) { }
            return null;
        }
    }

    /**
     * Returns -1 when the query throws or returns no row, and 0 when the size column is null.
     */
    static long size(Context c, Uri doc) {
        try (Cursor q = c.getContentResolver().query(doc,
                new String[]{ DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
            return q != null && q.moveToFirst() ? (q.isNull(0) ? 0 : q.getLong(0)) : -1;
        } catch (Throwable ignored) { return -1; }
    }

    static boolean exists(Context c, String uri) {
        return uri != null && !uri.isEmpty() && size(c, Uri.parse(uri)) >= 0;
    }

    /**
     * A null or empty URI counts as already deleted. If `deleteDocument` throws, success is judged
     * by whether the document no longer answers a size query.
     */
    static boolean delete(Context c, String uri) {
        if (uri == null || uri.isEmpty()) return true;
        try { return DocumentsContract.deleteDocument(c.getContentResolver(), Uri.parse(uri)); }
        catch (Throwable t) { return !exists(c, uri); }
    }
}
