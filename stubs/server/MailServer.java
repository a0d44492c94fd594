// Stand-in for the app's mail server: a small in-memory HTTPS server that answers the km*.php
// scripts the Android client calls, with the compact XML replies its parsers read.
//
// Run (Java 17 single-file launch):
//   java stubs/server/MailServer.java PORT KEYSTORE.p12 PASSWORD
// It listens on the loopback address only. All state (accounts, folders, messages, attachments,
// contacts, draft ids) lives in memory and is lost when the process ends. Message texts are kept
// AES-GCM encrypted with a key made at start.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only startup lives here: main loads a PKCS12 keystore, builds a TLS context from it, binds an
 * HTTPS server to the loopback address and hands every request to Scripts.handle, which works on
 * one shared Store.
 */
public class MailServer {

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are needed (port, keystore path, password); any other count
        // prints the usage line and exits with status 2 before anything is opened.
        if (args.length != 3) {
            System.err.println("usage: java MailServer.java PORT KEYSTORE.p12 PASSWORD");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        // The one password opens the keystore file and is passed again to kmf.init, so the private
        // key inside must use that same password.
        char[] pass = args[2].toCharArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, pass);
        }
        // The key managers let the server present the keystore's certificate; passing null for
        // trust managers at ssl.init leaves the JSSE default in place.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());

        // Bound to the loopback address with a backlog of 50, so only clients on the same machine
        // can connect, whatever the port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The SERVERNAME that kmauthenticate returns is built here as "localhost:" plus the port,
        // e.g. "localhost:8443".
        Scripts scripts = new Scripts(new Store(), "localhost:" + port);
        // A single context on "/" catches every path; handle turns the path into the script name,
        // so routing is done entirely by dispatch.
        server.createContext("/", scripts::handle);
        // Eight worker threads accept requests in parallel, but handle runs purge and dispatch
        // inside synchronized(st), so scripts still change the store one at a time.
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("MailServer listening on https://localhost:" + port + "/");
    }
}

/** Compact XML writer: no whitespace between tags; & < > escaped in values. */
final class Xml {
    /**
     * Every document starts with the XML declaration, and tags are appended back to back; nothing
     * checks that open and close calls nest or match, so callers must close tags in reverse order.
     */
    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

    /**
     * Returns this so calls chain, as in new Xml().open("RESULTS").el("ANSWER",
     * "OK").close("RESULTS").
     */
    Xml open(String tag) { sb.append('<').append(tag).append('>'); return this; }

    Xml close(String tag) { sb.append("</").append(tag).append('>'); return this; }

    /**
     * A null value gives an empty element, and a non-string goes through toString: el("MSGCC",
     * null) writes <MSGCC></MSGCC> and el("MSGFILES", 3) writes <MSGFILES>3</MSGFILES>.
     */
    Xml el(String tag, Object value) {
        open(tag);
        sb.append(escape(value == null ? "" : value.toString()));
        return close(tag);
    }

    /** The value in CDATA, for readers that HTML-unescape a whole reply before parsing it. */
    Xml cdata(String tag, String value) {
        // Drops the same control characters and non-characters that escape drops, keeping tab,
        // line feed and carriage return, since CDATA cannot carry them either.
        String v = value == null ? "" : value.replaceAll("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\ufffe\\uffff]", "");
        open(tag);
        // A "]]>" in the value would end the section early, so it is split across two sections:
        // "a]]>b" is written as <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads back as
        // "a]]>b".
        sb.append("<![CDATA[").append(v.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        return close(tag);
    }

    /**
     * Only &, < and > are escaped; quotes pass through because values are only ever written as
     * element text, never inside attributes.
     */
    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                default:
                    // drop characters XML 1.0 does not allow
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') break;
                    // Surrogate halves are not in the dropped ranges, so characters outside the
                    // Basic Multilingual Plane are copied through as their two UTF-16 units.
                    if (c == 0xFFFE || c == 0xFFFF) break;
                    out.append(c);
            }
        }
        return out.toString();
    }

    @Override public String toString() { return sb.toString(); }
}

/** A reply: status, content type and bytes. */
final class Reply {
    final int status;
    final String contentType;
    final byte[] body;
    /**
     * Extra response headers, such as Content-Disposition for downloads; handle copies them first
     * and then sets Content-Type itself, so a Content-Type put here is overwritten.
     */
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * Always status 200: a failed script still answers 200 with ANSWER KO in the XML, and only
     * plain-text replies and the unknown-script case use other codes.
     */
    static Reply xml(Xml x) {
        return new Reply(200, "text/xml; charset=UTF-8", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Used for the 403, 404 and 500 answers, which carry a short plain message instead of XML.
     */
    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }
}

/**
 * One attachment. The id comes from Store.nextFileId and is unique across messages and drafts;
 * copies made by postMessage and copyFile get new ids but point at the same byte array, which no
 * shown code changes after creation.
 */
final class FileEnt {
    final int id;
    final String name;
    final byte[] data;

    FileEnt(int id, String name, byte[] data) { this.id = id; this.name = name; this.data = data; }
}

/**
 * A user folder; parent is 0 or 1 as addFolder enforces, and only name changes later, through
 * renameFolder.
 */
final class Folder {
    final int id;
    final int parent;
    String name;

    Folder(int id, int parent, String name) { this.id = id; this.parent = parent; this.name = name; }
}

/**
 * One mailbox, keyed in Store.accounts by its lower-cased login; it also holds the user's folders,
 * contacts, profile switches and the registered device.
 */
final class Account {
    final String login;           // full e-mail address, lower case
    String password;
    /**
     * Insertion order matters: authenticate drops entries from the front, so the oldest token is
     * the first to stop working.
     */
    final Set<String> tokens = new LinkedHashSet<>();
    String language;
    /**
     * Kept between -12 and 14 by newAccount and setTimezone; date() and searchMessages use it to
     * turn stored epoch millis into local times and days.
     */
    int timezone;                 // hours from UTC
    String otherEmail = "";
    String smsNumber = "";        // as sent by the app, "00" prefix included
    /**
     * Each switch is "Y" or "N"; setYesNo allows "Y" only while otherEmail (for the e-mail pair)
     * or smsNumber (for the SMS pair) is set, and clearing that field resets the pair to "N".
     */
    String emailAlert = "N", emailReceipt = "N", smsAlert = "N", smsReceipt = "N";
    String deviceId = "";
    String deviceName = "";
    final TreeMap<Integer, Folder> folders = new TreeMap<>();   // user folders only (id >= 3)
    /**
     * Ids 0, 1 and 2 belong to Inbox, Sent and Trash, so user folders start at 3; the counter only
     * grows, so a deleted folder's id is never given out again.
     */
    int nextFolderId = 3;
    /**
     * Sorted by address; listContacts re-sorts by name before replying.
     */
    final TreeMap<String, String> contacts = new TreeMap<>();   // e-mail (lower case) -> name

    Account(String login) { this.login = login; }
}

/**
 * One copy of a message inside one mailbox: postMessage makes a separate Msg for each recipient
 * with an account here and one for the sender, each with its own id and owner.
 */
final class Msg {
    final int id;
    final String owner;
    /**
     * 0 Inbox, 1 Sent, 2 Trash, or a user folder id from Account.folders.
     */
    int folder;
    /**
     * recipients, cc and bcc hold comma-joined lower-case addresses as built by postMessage,
     * without display names.
     */
    String sender, recipients, cc, bcc, subject;
    String encText;               // Base64(iv || AES-GCM ciphertext)
    long date;                    // epoch millis
    boolean read;
    /**
     * Empty for no flag, otherwise one upper-case letter A to E as setFlag allows.
     */
    String flag = "";
    /**
     * Id of the message this one answers, set by setAnswerId; messageList writes an empty
     * MSGANSWERID for 0.
     */
    int answerId = 0;
    /**
     * "Y" or "N", checked by postMessage and echoed as MSGFORWARD.
     */
    String forward = "Y";
    int autodestroy = 0;          // seconds, 0 = never
    /**
     * purge removes the message at the first request after this time; it stays null while
     * autodestroy is 0 or the text has not been read decrypted.
     */
    Long destroyAt;               // set when first read decrypted
    final List<FileEnt> files = new ArrayList<>();

    Msg(int id, String owner) { this.id = id; this.owner = owner; }
}

/** A message id handed out by kmgetnewmsgid, holding the attachments until the message is sent. */
final class Draft {
    /**
     * Taken from Store.nextMsgId like a message id, so a draft id never collides with a message
     * id, and after sending it becomes the id of the sender's copy.
     */
    final int id;
    String owner;                 // null until first used by an authenticated script
    /**
     * purge uses this to drop drafts that no account has claimed within 24 hours.
     */
    final long created = System.currentTimeMillis();
    final List<FileEnt> files = new ArrayList<>();

    Draft(int id, String owner) { this.id = id; this.owner = owner; }
}

/** All server state. Every access goes through the handler under this object's lock. */
final class Store {
    /**
     * Keyed by Store.norm of the login, so lookups ignore case and surrounding spaces.
     */
    final Map<String, Account> accounts = new HashMap<>();
    /**
     * A TreeMap, so every scan over messages visits them in ascending id order; message lists are
     * sorted again before replying.
     */
    final TreeMap<Integer, Msg> messages = new TreeMap<>();
    /**
     * Drafts live here until postMessage removes them or purge expires them while unclaimed.
     */
    final Map<Integer, Draft> drafts = new HashMap<>();
    // Shared by messages and drafts. Ids start with several digits, as on the real server: the app
    // links a reply to its original (kmsetanswerid) only when both ids are longer than one character.
    int nextMsgId = 1000;
    /**
     * Grows with each upload, copy and recipient copy of an attachment, and is never reset, so a
     * file id is not reused within one run.
     */
    int nextFileId = 1;
    private final SecureRandom random = new SecureRandom();
    /**
     * Made once at start and held only in memory, so the stored ciphertexts can be read only by
     * this process.
     */
    private final SecretKey key;

    Store() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // A 256-bit AES key drawn from the same SecureRandom that makes tokens and IVs.
        kg.init(256, random);
        key = kg.generateKey();
    }

    /**
     * 20 random bytes written as two lower-case hex digits each, giving a 40-character token.
     */
    String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * A fresh 12-byte IV for every call and a 128-bit GCM tag; the stored form is Base64 of IV
     * followed by ciphertext and tag, so the same text encrypts differently each time, including
     * for each copy in postMessage.
     */
    String encrypt(String plain) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first 12 decoded bytes are read back as the IV; a string not made by encrypt with this
     * key fails decoding or the tag check and becomes an IllegalStateException, which handle
     * answers with 500.
     */
    String decrypt(String stored) {
        try {
            byte[] all = Base64.getDecoder().decode(stored);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** login + real password, or login + a token handed out by kmauthenticate. */
    Account auth(Map<String, String> p) {
        Account a = accounts.get(norm(p.get("login")));
        if (a == null) return null;
        String pw = p.getOrDefault("password", "");
        // An empty password is refused before comparing, so a missing password parameter never
        // matches anything.
        if (pw.isEmpty()) return null;
        // A token from kmauthenticate is accepted in the password field exactly like the real
        // password, and stays valid until it is pushed out of the token set.
        if (pw.equals(a.password) || a.tokens.contains(pw)) return a;
        return null;
    }

    /**
     * Null becomes "", which newAccount never stores as a login, so a missing login finds no
     * account.
     */
    static String norm(String login) {
        return login == null ? "" : login.trim().toLowerCase(Locale.ROOT);
    }

    /** Removes self-destroyed messages whose time is up, and unclaimed drafts older than a day. */
    void purge() {
        long now = System.currentTimeMillis();
        // Applies to every owner's messages, not only the caller's.
        messages.values().removeIf(m -> m.destroyAt != null && m.destroyAt <= now);
        // Only unclaimed drafts expire; once an account owns a draft it stays until postMessage
        // sends it.
        drafts.values().removeIf(d -> d.owner == null && now - d.created > 24L * 3600 * 1000);
    }

    /**
     * Null covers an unparseable id, an unknown id and another user's message alike, so callers
     * answer all three with the same not-found error.
     */
    Msg ownMessage(Account a, String id) {
        Integer n = parseId(id);
        if (n == null) return null;
        Msg m = messages.get(n);
        return m != null && m.owner.equals(a.login) ? m : null;
    }

    /** The attachment list of a message or draft the account may use (claims an unowned draft). */
    List<FileEnt> container(Account a, String id, boolean claim) {
        Integer n = parseId(id);
        if (n == null) return null;
        Msg m = messages.get(n);
        if (m != null) return m.owner.equals(a.login) ? m.files : null;
        Draft d = drafts.get(n);
        if (d == null) return null;
        if (d.owner == null) {
            // Without claim, an unowned draft's list is returned and the draft stays unowned, so
            // listing or copying from it does not take it.
            if (!claim) return d.files;
            // With claim, the first authenticated upload, copy target or delete makes the caller
            // the owner; later use by another account then gets null.
            d.owner = a.login;
        }
        return d.owner.equals(a.login) ? d.files : null;
    }

    boolean folderExists(Account a, int id) {
        // The built-in folders 0, 1 and 2 exist for every account; other ids must be one of the
        // account's own folders.
        return id == 0 || id == 1 || id == 2 || a.folders.containsKey(id);
    }

    /**
     * Trims first, so " 12 " gives 12; letters, an empty string, or a number beyond the int range
     * all give null instead of throwing.
     */
    static Integer parseId(String s) {
        if (s == null) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/** The km*.php scripts. */
final class Scripts {
    /**
     * The same text serves both the XML error and the plain-text 403 of downloadFile.
     */
    static final String WRONG_LOGIN = "LOGIN OR PASSWORD ARE WRONG";
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
    /**
     * Checked after norm has lower-cased the login, so upper-case input passes, but '%' and '+'
     * allowed by EMAIL are refused here.
     */
    static final Pattern LOGIN_CHARS = Pattern.compile("[a-z0-9._-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+");
    static final Pattern ANGLE = Pattern.compile("<([^<>]*)>");
    /**
     * Carries no zone; date() applies the viewer's offset before formatting.
     */
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Per message or draft; replacing a file of the same name does not count as a new one.
     */
    static final int MAX_FILES = 20;
    /**
     * 20 MiB, checked on the decoded bytes, not on the Base64 text.
     */
    static final int MAX_FILE_BYTES = 20 * 1024 * 1024;

    private final Store st;
    private final String serverName;

    Scripts(Store st, String serverName) {
        this.st = st;
        this.serverName = serverName;
    }

    /**
     * The script name is the path without its leading slash, so "/kmlistfolders.php" becomes
     * "kmlistfolders.php"; any deeper path matches no case and gets the 404 answer.
     */
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String script = path.startsWith("/") ? path.substring(1) : path;
        Reply r;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            // The query string is read before the body, and parseForm keeps the first value, so a
            // key given in both places takes the query's value.
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body;
                try (InputStream in = ex.getRequestBody()) {
                    body = in.readAllBytes();
                }
                // ISO-8859-1 maps each byte to one char, so the bytes reach parseForm unchanged
                // and its percent-escapes are then decoded as UTF-8.
                parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
            }
            // Purge and the script run under one lock on the store, so no two scripts interleave
            // their changes.
            synchronized (st) {
                st.purge();
                r = dispatch(script, p);
            }
            // The log masks token and message-text contents and cuts the reply to 400 characters;
            // non-XML replies are logged as their byte count.
            System.out.println(Instant.now() + " " + ex.getRequestMethod() + " /" + script + " login="
                    + p.getOrDefault("login", "") + " -> " + r.status + " "
                    + (r.contentType.startsWith("text/xml") ? shorten(new String(r.body, StandardCharsets.UTF_8)
                            .replaceAll("<TOKEN>[^<]*</TOKEN>", "<TOKEN>...</TOKEN>")
                            .replaceAll("<MSGTEXT>[^<]*</MSGTEXT>", "<MSGTEXT>...</MSGTEXT>")) : r.body.length + " bytes"));
        } catch (Exception e) {
            // Any exception, such as a failed decrypt, prints its stack trace and becomes a plain
            // 500; the log line above is skipped for that request.
            e.printStackTrace();
            r = Reply.text(500, "internal error");
        }
        // Extra headers go first so the Content-Type set next always wins.
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        // HttpExchange treats -1 as no body and 0 as chunked output, so an empty body is sent as
        // -1 and any other as its exact length.
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /**
     * Line breaks become spaces so each request stays on one log line.
     */
    private static String shorten(String s) {
        s = s.replace('\n', ' ').replace('\r', ' ');
        return s.length() > 400 ? s.substring(0, 400) + "..." : s;
    }

    /** Splits k=v&k=v (form or query) and URL-decodes as UTF-8; the first value of a key wins. */
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value: "a&b=1" gives a="" and b="1".
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                // If the key decodes but the value does not, the decoded key is stored with the
                // raw value.
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException bad) {
                // a stray % in an unencoded value: keep it as sent
            }
            // The first value of a repeated key wins: "a=1&a=2" stores a=1.
            into.putIfAbsent(k, v);
        }
    }

    /**
     * The first four scripts run before any login check because they check credentials themselves
     * or need none; all others share one st.auth result.
     */
    private Reply dispatch(String script, Map<String, String> p) {
        switch (script) {
            case "kmauthenticate.php": return authenticate(p);
            case "kmnewaccount.php": return newAccount(p);
            case "kmgetnewmsgid.php": return getNewMsgId(p);
            case "kmdownloadfileview.php": return downloadFile(p);
            default: break;
        }
        Account a = st.auth(p);
        switch (script) {
            case "kmpasswordchange.php": return passwordChange(p);   // checks the old password itself
            case "kmsettimezone.php": return a == null ? wrongLogin() : setTimezone(a, p);
            case "kmlistmessages.php": return a == null ? wrongLogin() : listMessages(a, p);
            case "kmsearchmessagesextended.php": return a == null ? wrongLogin() : searchMessages(a, p);
            case "kmgetmessage.php": return a == null ? wrongLogin() : getMessage(a, p);
            case "kmdeletemessage.php": return a == null ? wrongLogin() : deleteMessages(a, ids(p));
            case "kmdeletemessages.php": return a == null ? wrongLogin() : deleteMessages(a, ids(p));
            case "kmsetmessageflag.php": return a == null ? wrongLogin() : setFlag(a, p);
            case "kmemptytrash.php": return a == null ? wrongLogin() : emptyTrash(a);
            case "kmmovemessage.php": return a == null ? wrongLogin() : moveMessages(a, p);
            case "kmpostmessage.php": return a == null ? wrongLogin() : postMessage(a, p);
            case "kmsetanswerid.php": return a == null ? wrongLogin() : setAnswerId(a, p);
            // Receives the account even when it is null, since listFiles answers a failed login
            // with an empty list instead of an error.
            case "kmlistfiles.php": return listFiles(a, p);
            case "kmcopyfile.php": return a == null ? wrongLogin() : copyFile(a, p);
            case "kmdeletefile.php": return a == null ? wrongLogin() : deleteFile(a, p);
            case "kmuploadfile.php": return a == null ? wrongLogin() : uploadFile(a, p);
            case "kmlistfolders.php": return a == null ? wrongLogin() : listFolders(a);
            case "kmaddfolder.php": return a == null ? wrongLogin() : addFolder(a, p);
            case "kmrenamefolder.php": return a == null ? wrongLogin() : renameFolder(a, p);
            case "kmdeletefolder.php": return a == null ? wrongLogin() : deleteFolder(a, p);
            case "kmlistcontacts.php": return a == null ? wrongLogin() : listContacts(a, p);
            case "kmaddcontact.php": return a == null ? wrongLogin() : addContact(a, p);
            case "kmdeletecontact.php": return a == null ? wrongLogin() : deleteContact(a, p);
            case "kmgetuserprofile.php": return a == null ? wrongLogin() : getProfile(a);
            case "kmsetotheremail.php": return a == null ? wrongLogin() : setOtherEmail(a, p);
            case "kmsetsmsnumber.php": return a == null ? wrongLogin() : setSmsNumber(a, p);
            case "kmsetemailalert.php": return a == null ? wrongLogin() : setYesNo(a, p, "emailalert");
            case "kmsetemailreceipt.php": return a == null ? wrongLogin() : setYesNo(a, p, "emailreceipt");
            case "kmsetsmsalert.php": return a == null ? wrongLogin() : setYesNo(a, p, "smsalert");
            case "kmsetsmsreceipt.php": return a == null ? wrongLogin() : setYesNo(a, p, "smsreceipt");
            case "kmgetlanguage.php": return a == null ? wrongLogin() : getLanguage(a);
            case "kmregisterdevice.php": return a == null ? wrongLogin() : registerDevice(a, p);
            // Not called by the app: lets tests read what kmregisterdevice stored.
            case "kmgetdevice.php": return a == null ? wrongLogin() : getDevice(a);
            default:
                // An unknown script gets status 404 with the same KO shape as other errors.
                Reply r = Reply.xml(new Xml().open("RESULTS").el("ANSWER", "KO").el("ERROR", "UNKNOWN SCRIPT").close("RESULTS"));
                return new Reply(404, r.contentType, r.body);
        }
    }

    // ---- generic replies -------------------------------------------------------------------

    private static Reply ok() {
        // The smallest success answer, used by scripts that return no data.
        return Reply.xml(new Xml().open("RESULTS").el("ANSWER", "OK").close("RESULTS"));
    }

    /** ANSWER before ERROR: several parsers commit a reset of their error pref with the ANSWER. */
    private static Reply ko(String... errors) {
        // Each error becomes its own ERROR element, in the order given, after the single ANSWER.
        Xml x = new Xml().open("RESULTS").el("ANSWER", "KO");
        for (String e : errors) x.el("ERROR", e);
        return Reply.xml(x.close("RESULTS"));
    }

    private static Reply ko(List<String> errors) {
        return ko(errors.toArray(new String[0]));
    }

    /**
     * Used by every authenticated script when st.auth finds no match.
     */
    private static Reply wrongLogin() {
        return ko(WRONG_LOGIN);
    }

    // ---- accounts ----------------------------------------------------------------------------

    private Reply authenticate(Map<String, String> p) {
        // A remembered login sends the token of its last login instead of the password.
        Account a = st.auth(p);
        if (a == null) return wrongLogin();
        // Each successful login adds a new token even when a token was used to log in.
        String token = st.newToken();
        // The set then holds at most 20 tokens: the loop on the next line removes from the front,
        // so the 21st login ends the first token.
        a.tokens.add(token);
        while (a.tokens.size() > 20) a.tokens.remove(a.tokens.iterator().next());
        // SERVERNAME and TOKEN follow ANSWER; the password itself is never sent back.
        return Reply.xml(new Xml().open("RESULTS").el("ANSWER", "OK").el("SERVERNAME", serverName)
                .el("TOKEN", token).close("RESULTS"));
    }

    /**
     * Every failed rule is reported, not just the first: "abc" gives four errors (too short, no
     * number, no upper case, no symbol).
     */
    static List<String> passwordErrors(String pw) {
        List<String> errs = new ArrayList<>();
        if (pw.length() < 8) errs.add("PASSORD IS TOO SHORT");
        if (!pw.chars().anyMatch(Character::isDigit)) errs.add("PASSWORD MUST INCLUDE AT LEAST ONE NUMBER");
        if (!pw.chars().anyMatch(Character::isLowerCase)) errs.add("PASSWORD MUST INCLUDE AT LEAST ONE LETTER LOWERCASE");
        if (!pw.chars().anyMatch(Character::isUpperCase)) errs.add("PASSWORD MUST INCLUDE AT LEAST ONE LETTER UPPERCASE");
        // A symbol is any character that is neither a letter nor a digit, so a space counts.
        if (pw.chars().allMatch(Character::isLetterOrDigit)) errs.add("PASSWORD MUST INCLUDE AT LEAST ONE SIMBOL");
        return errs;
    }

    private Reply newAccount(Map<String, String> p) {
        String login = Store.norm(p.get("login"));
        String pw = p.getOrDefault("password", "");
        String other = p.getOrDefault("otheremail", "").trim();
        // A missing login or password stops here with a single error before the other checks run.
        if (login.isEmpty() || pw.isEmpty()) return ko("LOGIN OR PASSWORD HAS NOT BEEN SET");
        List<String> errs = new ArrayList<>();
        // Duplicates are only checked when the login has allowed characters, so at most one of
        // these two errors appears.
        if (!LOGIN_CHARS.matcher(login).matches()) errs.add("LOGIN CONTAINS WRONG CHARS");
        else if (st.accounts.containsKey(login)) errs.add("ACCOUNT ALREADY USED BY ANOTHER USER");
        // The other address is optional but, when given, must be a valid address different from
        // the login.
        if (!other.isEmpty() && (!EMAIL.matcher(other).matches() || other.equalsIgnoreCase(login)))
            errs.add("OTHER EMAIL ADDRESS IS WRONG");
        errs.addAll(passwordErrors(pw));
        if (!errs.isEmpty()) return ko(errs);

        Account a = new Account(login);
        a.password = pw;
        String lang = p.getOrDefault("language", "").trim();
        // Two or three letters are upper-cased ("fr" becomes "FR"); anything else, including
        // nothing, gives "EN".
        a.language = lang.matches("[A-Za-z]{2,3}") ? lang.toUpperCase(Locale.ROOT) : "EN";
        Integer tz = Store.parseId(p.get("timezone"));
        // An out-of-range or missing timezone silently becomes 0 here, while setTimezone refuses
        // it.
        a.timezone = tz != null && tz >= -12 && tz <= 14 ? tz : 0;
        a.otherEmail = other;
        // No token is issued; the client has to call kmauthenticate to log in.
        st.accounts.put(login, a);
        return ok();
    }

    private Reply setTimezone(Account a, Map<String, String> p) {
        Integer tz = Store.parseId(p.get("tz"));
        // Reads the parameter "tz", not "timezone" as newAccount does.
        if (tz == null || tz < -12 || tz > 14) return ko("TIMEZONE IS WRONG");
        a.timezone = tz;
        return ok();
    }

    private Reply passwordChange(Map<String, String> p) {
        Account a = st.accounts.get(Store.norm(p.get("login")));
        String old = p.getOrDefault("password", "");
        // Only the real password is accepted here; a token from kmauthenticate is refused.
        if (a == null || old.isEmpty() || !old.equals(a.password)) return wrongLogin();
        String np = p.getOrDefault("newpassword", "");
        if (np.isEmpty()) return ko("LOGIN OR PASSWORD HAS NOT BEEN SET");
        List<String> errs = passwordErrors(np);
        if (!errs.isEmpty()) return ko(errs);
        // Tokens already handed out are left in the set, so logins made with them keep working
        // after the change.
        a.password = np;
        return ok();
    }

    private Reply getProfile(Account a) {
        return Reply.xml(new Xml().open("RESULTS").el("ANSWER", "OK")
                .el("EMAILALERT", a.emailAlert).el("EMAILRECEIPT", a.emailReceipt)
                .el("OTHEREMAIL", a.otherEmail)
                .el("SMSALERT", a.smsAlert).el("SMSRECEIPT", a.smsReceipt)
                // The app puts "00" in front of whatever is in the field, so the number goes back
                // without it; a re-save then sends the same number again.
                .el("SMSNUMBER", a.smsNumber.startsWith("00") ? a.smsNumber.substring(2) : a.smsNumber)
                .close("RESULTS"));
    }

    private Reply setOtherEmail(Account a, Map<String, String> p) {
        String other = p.getOrDefault("otheremail", "").trim();
        if (!other.isEmpty() && (!EMAIL.matcher(other).matches() || other.equalsIgnoreCase(a.login)))
            return ko("OTHER EMAIL ADDRESS IS WRONG");
        a.otherEmail = other;
        // Clearing the other address also turns both e-mail switches off, keeping the rule that
        // they are "Y" only while an address is set.
        if (other.isEmpty()) { a.emailAlert = "N"; a.emailReceipt = "N"; }
        return ok();
    }

    private Reply setSmsNumber(Account a, Map<String, String> p) {
        // Spaces, parentheses, dots, slashes and hyphens are removed, then a leading '+' becomes
        // "00": "+39 (02) 123-4567" turns into "0039021234567".
        String n = p.getOrDefault("smsnumber", "").replaceAll("[\\s()./-]", "");
        if (n.startsWith("+")) n = "00" + n.substring(1);
        // An empty field, or a bare "+" that became "00", clears the number and turns both SMS
        // switches off.
        if (n.equals("00") || n.isEmpty()) {
            a.smsNumber = "";
            a.smsAlert = "N";
            a.smsReceipt = "N";
            return ok();
        }
        // After "00" the number must start with 1 to 9 and have 6 to 15 digits in all, e.g.
        // "0039021234567" passes and "0012" does not.
        if (!n.matches("00[1-9][0-9]{5,14}")) return ko("SMS NUMBER IS WRONG");
        a.smsNumber = n;
        return ok();
    }

    /**
     * The key names both the request parameter and the field to set; the default branch stands for
     * "smsreceipt".
     */
    private Reply setYesNo(Account a, Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "").trim().toUpperCase(Locale.ROOT);
        if (!v.equals("Y") && !v.equals("N")) return ko("VALUE MUST BE Y OR N");
        // The "sms" prefix decides which contact field must be set before "Y" is allowed; "N" is
        // accepted whatever is set.
        boolean sms = key.startsWith("sms");
        if (v.equals("Y") && sms && a.smsNumber.isEmpty()) return ko("SMS NUMBER HAS NOT BEEN SET");
        if (v.equals("Y") && !sms && a.otherEmail.isEmpty()) return ko("OTHER EMAIL ADDRESS HAS NOT BEEN SET");
        switch (key) {
            case "emailalert": a.emailAlert = v; break;
            case "emailreceipt": a.emailReceipt = v; break;
            case "smsalert": a.smsAlert = v; break;
            default: a.smsReceipt = v; break;
        }
        return ok();
    }

    private Reply getLanguage(Account a) {
        // Returns the code newAccount stored, which is upper case or "EN".
        return Reply.xml(new Xml().open("RESULTS").el("ANSWER", "OK").el("LANGUAGE", a.language).close("RESULTS"));
    }

    private Reply getDevice(Account a) {
        return Reply.xml(new Xml().open("RESULTS").el("ANSWER", "OK").el("DEVICEID", a.deviceId)
                .el("DEVICENAME", a.deviceName).close("RESULTS"));
    }

    private Reply registerDevice(Account a, Map<String, String> p) {
        // "regId" is preferred; "regid" is read only when "regId" is absent, not when it is
        // present but empty.
        String reg = p.getOrDefault("regId", p.getOrDefault("regid", "")).trim();
        if (reg.isEmpty()) return ko("DEVICE ID HAS NOT BEEN SET");
        String email = p.getOrDefault("email", "").trim();
        // The email parameter is optional, but when sent it must equal the login, ignoring case.
        if (!email.isEmpty() && !email.equalsIgnoreCase(a.login)) return ko("EMAIL DOES NOT MATCH LOGIN");
        a.deviceId = reg;
        // The device name may be empty; it replaces the previous one together with the id.
        a.deviceName = p.getOrDefault("name", "");
        return ok();
    }

    // ---- messages ----------------------------------------------------------------------------

    private String date(Account viewer, long millis) {
        // ZoneOffset.ofHours refuses values beyond 18 hours, so the offset is clamped; stored
        // timezones are already within -12 to 14. At epoch 0 with timezone 2 this gives
        // "1970-01-01 02:00:00".
        int tz = Math.max(-18, Math.min(18, viewer.timezone));
        return DT.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.ofHours(tz)));
    }

    /** Newest first. */
    private static final Comparator<Msg> NEWEST = Comparator.comparingLong((Msg m) -> m.date).reversed()
            .thenComparing(Comparator.comparingInt((Msg m) -> m.id).reversed());

    /** The list shape every list parser reads; MSGANSWERID closes each message (it adds the row). */
    private Reply messageList(Account a, List<Msg> list, int limit) {
        // Sorts the caller's list in place; both callers build a fresh list for this.
        list.sort(NEWEST);
        // A limit of 0 or below means no limit; nm=20 on 35 messages keeps the 20 newest.
        if (limit > 0 && list.size() > limit) list = list.subList(0, limit);
        Xml x = new Xml().open("MESSAGES").el("ANSWER", "OK");
        for (Msg m : list) {
            // Element order is fixed, with MSGANSWERID last in each MESSAGE.
            x.open("MESSAGE")
                    .el("MSGID", m.id)
                    .el("MSGSENDER", m.sender)
                    .el("MSGRECIPIENT", m.recipients)
                    .el("MSGCC", m.cc)
                    .el("MSGBCC", m.bcc)
                    .el("MSGSUBJECT", m.subject)
                    .el("MSGDT", date(a, m.date))
                    .el("MSGFILES", m.files.size())
                    .el("MSGREAD", m.read ? "Y" : "N")
                    .el("MSGFLAG", m.flag)
                    .el("MSGANSWERID", m.answerId == 0 ? "" : String.valueOf(m.answerId))
                    .close("MESSAGE");
        }
        return Reply.xml(x.close("MESSAGES"));
    }

    private Reply listMessages(Account a, Map<String, String> p) {
        // Without a folder parameter the Inbox (0) is listed; an unparseable nm becomes 0, i.e. no
        // limit.
        Integer folder = Store.parseId(p.getOrDefault("folder", "0"));
        if (folder == null || !st.folderExists(a, folder)) return ko("FOLDER NOT FOUND");
        Integer nm = Store.parseId(p.getOrDefault("nm", "0"));
        List<Msg> list = new ArrayList<>();
        // A full scan of all messages, keeping only the caller's copies in that folder.
        for (Msg m : st.messages.values()) if (m.owner.equals(a.login) && m.folder == folder) list.add(m);
        return messageList(a, list, nm == null ? 0 : nm);
    }

    /**
     * Tags become spaces so words on both sides stay apart; &amp; is decoded last so "&amp;lt;"
     * becomes "&lt;" and not "<".
     */
    private static String plainText(String html) {
        return html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    private static boolean has(String field, String term) {
        // A null field never matches; both sides are lower-cased, so "Ann" matches "hannah".
        return field != null && field.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the first non-blank value among alternative keys, trimmed; blank values count as not
     * given.
     */
    private static String term(Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = p.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return null;
    }

    private static LocalDate day(String s) {
        if (s == null) return null;
        try {
            // Only the first ten characters are parsed, so a value in the form yyyy-MM-dd HH:mm is
            // cut to its day; anything unparseable gives null and the bound is ignored.
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Simple search sends subject / msg (and maybe folder). The advanced form is not in the tree,
     * so these keys are accepted as well: sender|from, recipient|recipients|to, cc, bcc,
     * datefrom|from_date, dateto|to_date (yyyy-MM-dd), flag, read (Y/N), attachment|files (Y/N),
     * nm. Every term given must match (case-insensitive substring). Without folder: every folder
     * but Trash.
     */
    private Reply searchMessages(Account a, Map<String, String> p) {
        String folderS = term(p, "folder", "folderid");
        Integer folder = folderS == null ? null : Store.parseId(folderS);
        // A folder that is given but unknown or unparseable is an error; no folder at all means
        // every folder but Trash.
        if (folderS != null && (folder == null || !st.folderExists(a, folder))) return ko("FOLDER NOT FOUND");
        String subject = term(p, "subject");
        String content = term(p, "msg", "content", "text");
        String sender = term(p, "sender", "from");
        String recipient = term(p, "recipient", "recipients", "to");
        String cc = term(p, "cc");
        String bcc = term(p, "bcc");
        LocalDate from = day(term(p, "datefrom", "from_date", "date_from"));
        LocalDate to = day(term(p, "dateto", "to_date", "date_to"));
        String flag = term(p, "flag");
        String read = term(p, "read");
        String att = term(p, "attachment", "files");
        Integer nm = Store.parseId(p.getOrDefault("nm", "0"));
        // The same clamped offset as date(), so the day tested below matches the day shown in
        // MSGDT.
        ZoneOffset off = ZoneOffset.ofHours(Math.max(-18, Math.min(18, a.timezone)));

        List<Msg> list = new ArrayList<>();
        for (Msg m : st.messages.values()) {
            if (!m.owner.equals(a.login)) continue;
            // With a folder, only that folder; without one, Trash (2) is skipped.
            if (folder != null ? m.folder != folder : m.folder == 2) continue;
            if (subject != null && !has(m.subject, subject)) continue;
            // Content search decrypts each message that passed the owner, folder and subject
            // tests, then matches the tag-free text.
            if (content != null && !has(plainText(st.decrypt(m.encText)), content)) continue;
            if (sender != null && !has(m.sender, sender)) continue;
            if (recipient != null && !has(m.recipients, recipient)) continue;
            if (cc != null && !has(m.cc, cc)) continue;
            if (bcc != null && !has(m.bcc, bcc)) continue;
            LocalDate d = Instant.ofEpochMilli(m.date).atOffset(off).toLocalDate();
            // Both date bounds are inclusive: a message on the from or to day is kept.
            if (from != null && d.isBefore(from)) continue;
            if (to != null && d.isAfter(to)) continue;
            if (flag != null && !m.flag.equalsIgnoreCase(flag)) continue;
            // "Y" matches read messages; any other value matches unread ones.
            if (read != null && (m.read != read.equalsIgnoreCase("Y"))) continue;
            // Same rule for attachments: "Y" wants at least one file, any other value wants none.
            if (att != null && ((m.files.size() > 0) != att.equalsIgnoreCase("Y"))) continue;
            list.add(m);
        }
        return messageList(a, list, nm == null ? 0 : nm);
    }

    private Reply getMessage(Account a, Map<String, String> p) {
        Msg m = st.ownMessage(a, p.get("msgid"));
        if (m == null) return ko("MESSAGE NOT FOUND");
        // Without decrypted=Y the reply carries the stored Base64 ciphertext in MSGTEXT and the
        // message stays unread.
        boolean decrypted = "Y".equalsIgnoreCase(p.getOrDefault("decrypted", "N").trim());
        String text;
        if (decrypted) {
            text = st.decrypt(m.encText);
            // Only a decrypted read marks the message read and may start its self-destruct timer.
            m.read = true;
            // The timer starts once: with autodestroy 3600 and a first decrypted read at time t,
            // purge removes the message at the first request after t plus 3600000 ms.
            if (m.autodestroy > 0 && m.destroyAt == null)
                m.destroyAt = System.currentTimeMillis() + m.autodestroy * 1000L;
        } else {
            text = m.encText;
        }
        // MSGID and MSGIDLONG carry the same value.
        Xml x = new Xml().open("MESSAGE").el("ANSWER", "OK")
                .el("MSGID", m.id).el("MSGIDLONG", m.id)
                .el("MSGSENDER", m.sender).el("MSGRECIPIENT", m.recipients)
                .el("MSGCC", m.cc).el("MSGBCC", m.bcc)
                // The viewer HTML-unescapes the whole reply before parsing it, so an escaped & or <
                // in the subject would end its parse; in CDATA it stays text.
                .cdata("MSGSUBJECT", m.subject).el("MSGTEXT", text)
                .el("MSGDT", date(a, m.date)).el("MSGFILES", m.files.size())
                .el("MSGREAD", m.read ? "Y" : "N").el("MSGFLAG", m.flag)
                .el("MSGFORWARD", m.forward).el("MSGAUTODESTROY", m.autodestroy);
        // Each attachment is a FILEID element followed by its FILENAME, written flat inside
        // MESSAGE without a wrapper.
        for (FileEnt f : m.files) x.el("FILEID", f.id).el("FILENAME", f.name);
        return Reply.xml(x.close("MESSAGE"));
    }

    /** msgid, or msgid_1, msgid_2 ... */
    private static List<String> ids(Map<String, String> p) {
        // The plain msgid comes first, then msgid_N values in numeric order of N, so msgid_10
        // follows msgid_2; a non-numeric suffix is ignored.
        List<String> ids = new ArrayList<>();
        if (p.containsKey("msgid")) ids.add(p.get("msgid"));
        TreeMap<Integer, String> numbered = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith("msgid_")) {
                Integer n = Store.parseId(e.getKey().substring(6));
                if (n != null) numbered.put(n, e.getValue());
            }
        }
        ids.addAll(numbered.values());
        return ids;
    }

    /** Outside Trash: move to Trash. In Trash: delete for good. */
    private Reply deleteMessages(Account a, List<String> ids) {
        // No ids at all is a not-found error rather than an empty success.
        if (ids.isEmpty()) return ko("MESSAGE NOT FOUND");
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            Msg m = st.ownMessage(a, id);
            // Missing ids do not stop the loop: found messages are still handled, and the reply is
            // KO listing only the missing ones.
            if (m == null) { missing.add("MESSAGE NOT FOUND: " + id); continue; }
            // A message already in Trash is removed from the store; elsewhere it only moves to
            // Trash.
            if (m.folder == 2) st.messages.remove(m.id);
            else m.folder = 2;
        }
        return missing.isEmpty() ? ok() : ko(missing);
    }

    private Reply setFlag(Account a, Map<String, String> p) {
        Msg m = st.ownMessage(a, p.get("msgid"));
        if (m == null) return ko("MESSAGE NOT FOUND");
        String f = p.getOrDefault("flag", "").trim().toUpperCase(Locale.ROOT);
        // Lower case is accepted because of the upper-casing above; an empty value clears the
        // flag.
        if (!f.isEmpty() && !f.matches("[A-E]")) return ko("FLAG IS WRONG");
        m.flag = f;
        return ok();
    }

    /** The app sends id= the folder it last touched; only Trash (2) is ever emptied. */
    private Reply emptyTrash(Account a) {
        // Only the caller's messages in Trash are removed; no request parameter is read.
        st.messages.values().removeIf(m -> m.owner.equals(a.login) && m.folder == 2);
        return ok();
    }

    private Reply moveMessages(Account a, Map<String, String> p) {
        // "folderid" is preferred over "folder"; with neither, parseId gets null and the reply is
        // not found. Trash (2) is a valid target.
        Integer target = Store.parseId(p.getOrDefault("folderid", p.get("folder")));
        if (target == null || !st.folderExists(a, target)) return ko("FOLDER NOT FOUND");
        List<String> ids = ids(p);
        if (ids.isEmpty()) return ko("MESSAGE NOT FOUND");
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            Msg m = st.ownMessage(a, id);
            // As in deleteMessages, found messages move even when others are missing, and the
            // reply then lists the missing ones.
            if (m == null) missing.add("MESSAGE NOT FOUND: " + id);
            else m.folder = target;
        }
        return missing.isEmpty() ? ok() : ko(missing);
    }

    /** Addresses from "a@b, Name <c@d>; e@f": lower-cased, in order, without duplicates. */
    static List<String> addresses(String field, List<String> bad) {
        List<String> out = new ArrayList<>();
        if (field == null) return out;
        for (String part : field.split("[,;]")) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            Matcher mm = ANGLE.matcher(s);
            String addr = mm.find() ? mm.group(1).trim() : s;
            // A part that is not a valid address is added to bad as written, trimmed, and left out
            // of the result.
            if (!EMAIL.matcher(addr).matches()) { bad.add(s); continue; }
            addr = addr.toLowerCase(Locale.ROOT);
            if (!out.contains(addr)) out.add(addr);
        }
        return out;
    }

    private Reply postMessage(Account a, Map<String, String> p) {
        // Every check runs before anything is changed, so a KO reply leaves the store and its
        // counters untouched.
        List<String> bad = new ArrayList<>();
        List<String> to = addresses(p.get("recipients"), bad);
        List<String> cc = addresses(p.get("cc"), bad);
        List<String> bcc = addresses(p.get("bcc"), bad);
        List<String> errs = new ArrayList<>();
        for (String b : bad) errs.add("RECIPIENT ADDRESS IS WRONG: " + b);
        // At least one valid address is needed across To, Cc and Bcc together.
        if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) errs.add("NO RECIPIENTS");
        String forward = p.getOrDefault("forward", "Y").trim().toUpperCase(Locale.ROOT);
        if (!forward.equals("Y") && !forward.equals("N")) errs.add("FORWARD MUST BE Y OR N");
        int auto = 0;
        String autoS = p.getOrDefault("autodestroy", "").trim();
        if (!autoS.isEmpty()) {
            Integer n = Store.parseId(autoS);
            // Self-destruct time is in seconds, from 0 to 604800 (seven days); an empty value
            // means 0, never.
            if (n == null || n < 0 || n > 7 * 24 * 3600) errs.add("AUTODESTROY IS WRONG");
            else auto = n;
        }
        Draft draft = null;
        String msgidS = p.getOrDefault("msgid", "").trim();
        if (!msgidS.isEmpty()) {
            Integer did = Store.parseId(msgidS);
            draft = did == null ? null : st.drafts.get(did);
            // A given msgid must be an existing draft that is unclaimed or owned by the sender; a
            // sent message's id is refused.
            if (draft == null || (draft.owner != null && !draft.owner.equals(a.login)))
                errs.add("MESSAGE ID IS WRONG");
        }
        if (!errs.isEmpty()) return ko(errs);

        String html = p.getOrDefault("msg", "").trim();
        // One CDATA wrapper around the whole text is removed before storing.
        if (html.startsWith("<![CDATA[") && html.endsWith("]]>"))
            html = html.substring(9, html.length() - 3);
        String subject = p.getOrDefault("subject", "").trim();
        long now = System.currentTimeMillis();
        // Header fields are stored as the cleaned address lists, so display names from the request
        // are not kept.
        String toS = String.join(",", to), ccS = String.join(",", cc), bccS = String.join(",", bcc);

        // Union of all three lists without repeats, so an address in both To and Bcc gets one
        // copy.
        Set<String> all = new LinkedHashSet<>(to);
        all.addAll(cc);
        all.addAll(bcc);
        for (String r : all) {
            if (!st.accounts.containsKey(r)) continue;   // no mailbox here
            // The sender gets an Inbox copy too when listing their own address, besides the Sent
            // copy below.
            Msg in = new Msg(st.nextMsgId++, r);
            // A Bcc recipient's copy shows only that recipient in Bcc; other copies show an empty
            // Bcc, and only the sender's copy has the full list.
            fill(in, a.login, toS, ccS, bcc.contains(r) ? r : "", subject, html, now, forward, auto);
            in.folder = 0;
            // Each recipient copy gets new file ids that share the draft's bytes, so downloads by
            // id stay per mailbox.
            if (draft != null) for (FileEnt f : draft.files) in.files.add(new FileEnt(st.nextFileId++, f.name, f.data));
            st.messages.put(in.id, in);
        }
        // The sender's copy keeps the draft id, so kmsetanswerid/kmlistfiles can use it after sending.
        Msg sent = new Msg(draft != null ? draft.id : st.nextMsgId++, a.login);
        fill(sent, a.login, toS, ccS, bccS, subject, html, now, forward, auto);
        sent.folder = 1;
        sent.read = true;
        sent.autodestroy = 0;       // the sender's own copy does not destroy itself
        if (draft != null) {
            // The sender's copy takes the draft's own file entries, so file ids seen while
            // composing still download after sending.
            sent.files.addAll(draft.files);
            // Removing the draft leaves its id only on the sender's copy, which container finds
            // among messages.
            st.drafts.remove(draft.id);
        }
        st.messages.put(sent.id, sent);
        // Returns the sender's copy id, which equals the draft id when one was used.
        return Reply.xml(new Xml().open("RESULTS").el("ANSWER", "OK").el("MSGID", sent.id).close("RESULTS"));
    }

    /**
     * Sets everything but id, owner, folder and files; read starts false and postMessage marks the
     * sender's copy read afterwards.
     */
    private void fill(Msg m, String sender, String to, String cc, String bcc, String subject, String html,
                      long date, String forward, int auto) {
        m.sender = sender;
        m.recipients = to;
        m.cc = cc;
        m.bcc = bcc;
        m.subject = subject;
        m.encText = st.encrypt(html);
        m.date = date;
        m.read = false;
        m.forward = forward;
        m.autodestroy = auto;
    }

    private Reply getNewMsgId(Map<String, String> p) {
        // The app sends no credentials here; an id is claimed by the first authenticated use.
        Account a = p.containsKey("login") ? st.auth(p) : null;
        // Wrong credentials give the same unowned draft as none at all; the reply holds only
        // MSGID, with no ANSWER.
        Draft d = new Draft(st.nextMsgId++, a == null ? null : a.login);
        st.drafts.put(d.id, d);
        return Reply.xml(new Xml().open("RESULTS").el("MSGID", d.id).close("RESULTS"));
    }

    /** The reply goes to the new-message-id parser, so success is just the MSGID it already holds. */
    private Reply setAnswerId(Account a, Map<String, String> p) {
        // Both messages must belong to the caller: msgid=1005 with answerid=1002 sets answerId
        // 1002 on 1005 and replies MSGID 1002.
        Msg m = st.ownMessage(a, p.get("msgid"));
        if (m == null) return ko("MESSAGE NOT FOUND");
        Msg answer = st.ownMessage(a, p.get("answerid"));
        if (answer == null) return ko("ANSWER MESSAGE NOT FOUND");
        m.answerId = answer.id;
        return Reply.xml(new Xml().open("RESULTS").el("MSGID", answer.id).close("RESULTS"));
    }

    // ---- attachments -------------------------------------------------------------------------

    /**
     * The list parser's selection starts at MSGID and is never cleared, so an ANSWER/ERROR text
     * would land in the id; an unknown id or a wrong login therefore gets an empty list.
     */
    private Reply listFiles(Account a, Map<String, String> p) {
        String msgid = p.getOrDefault("msgid", "").trim();
        // Lists without claiming, so an unowned draft stays free; another account's id gives null
        // and thus zero files.
        List<FileEnt> files = a == null ? null : st.container(a, msgid, false);
        // The msgid is echoed as sent, trimmed, even when nothing was found.
        Xml x = new Xml().open("RESULTS").el("MSGID", msgid)
                .el("FILESNUMBER", files == null ? 0 : files.size());
        if (files != null) for (FileEnt f : files) x.open("FILE").el("FILEID", f.id).el("FILENAME", f.name).close("FILE");
        return Reply.xml(x.close("RESULTS"));
    }

    /**
     * Keeps only the part after the last slash or backslash and removes control characters:
     * "C:\docs\a.pdf" becomes "a.pdf"; null gives "".
     */
    static String cleanName(String name) {
        if (name == null) return "";
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).trim();
        return n.replaceAll("[\\x00-\\x1f]", "");
    }

    private static void putFile(List<FileEnt> files, FileEnt f) {
        // A file with the same name is replaced; the new entry, with its new id, goes to the end
        // of the list.
        files.removeIf(x -> x.name.equals(f.name));
        files.add(f);
    }

    private Reply uploadFile(Account a, Map<String, String> p) {
        // Uploading claims an unowned draft for the caller.
        List<FileEnt> files = st.container(a, p.get("msgid"), true);
        if (files == null) return ko("MESSAGE NOT FOUND");
        String name = cleanName(p.get("filename"));
        // Names reduced to nothing, ".", or ".." are refused.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) return ko("FILE NAME IS WRONG");
        byte[] data;
        try {
            // Form decoding turns an unescaped '+' into a space, so spaces go back to '+'; the
            // MIME decoder skips line breaks. Missing data gives a zero-byte file.
            data = Base64.getMimeDecoder().decode(p.getOrDefault("filedata", "").replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            return ko("FILE DATA IS NOT BASE64");
        }
        if (data.length > MAX_FILE_BYTES) return ko("FILE IS TOO LARGE");
        boolean replacing = files.stream().anyMatch(f -> f.name.equals(name));
        // A replacement keeps the count the same, so it is allowed even at 20 files.
        if (!replacing && files.size() >= MAX_FILES) return ko("TOO MANY FILES");
        putFile(files, new FileEnt(st.nextFileId++, name, data));
        return ok();
    }

    private Reply copyFile(Account a, Map<String, String> p) {
        // The source is read without claiming and checked before the destination, so a missing
        // source or file leaves the destination unclaimed.
        List<FileEnt> from = st.container(a, p.get("originmsgid"), false);
        if (from == null) return ko("MESSAGE NOT FOUND");
        String name = cleanName(p.get("filename"));
        FileEnt src = null;
        for (FileEnt f : from) if (f.name.equals(name)) src = f;
        if (src == null) return ko("FILE NOT FOUND");
        List<FileEnt> dest = st.container(a, p.get("destinationmsgid"), true);
        if (dest == null) return ko("MESSAGE NOT FOUND");
        // Copying within the same list changes nothing and reports success.
        if (dest == from) return ok();
        boolean replacing = dest.stream().anyMatch(f -> f.name.equals(name));
        if (!replacing && dest.size() >= MAX_FILES) return ko("TOO MANY FILES");
        // The copy gets a new id but shares the source's bytes.
        putFile(dest, new FileEnt(st.nextFileId++, src.name, src.data));
        return ok();
    }

    private Reply deleteFile(Account a, Map<String, String> p) {
        // Deleting also claims an unowned draft for the caller.
        List<FileEnt> files = st.container(a, p.get("msgid"), true);
        if (files == null) return ko("MESSAGE NOT FOUND");
        String name = cleanName(p.get("filename"));
        if (!files.removeIf(f -> f.name.equals(name))) return ko("FILE NOT FOUND");
        return ok();
    }

    /** GET ?login=&password=&id=FILEID: the file's bytes. */
    private Reply downloadFile(Map<String, String> p) {
        Account a = st.auth(p);
        // Answers in plain text with HTTP status codes rather than XML.
        if (a == null) return Reply.text(403, WRONG_LOGIN);
        Integer id = Store.parseId(p.get("id"));
        FileEnt found = null;
        if (id != null) {
            // Searches the caller's messages and the drafts the caller owns; files of unclaimed
            // drafts cannot be downloaded.
            for (Msg m : st.messages.values())
                if (m.owner.equals(a.login)) for (FileEnt f : m.files) if (f.id == id) found = f;
            for (Draft d : st.drafts.values())
                if (a.login.equals(d.owner)) for (FileEnt f : d.files) if (f.id == id) found = f;
        }
        if (found == null) return Reply.text(404, "FILE NOT FOUND");
        // The type is guessed from the file name's extension; unknown ones are sent as
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(found.name);
        Reply r = new Reply(200, type == null ? "application/octet-stream" : type, found.data);
        // A plain-ASCII fallback name replaces other characters with '_' ("résumé.pdf" gives
        // "r_sum_.pdf"), while filename* carries the exact name percent-encoded as UTF-8.
        String ascii = found.name.replaceAll("[^A-Za-z0-9._ -]", "_");
        r.headers.put("Content-Disposition", "inline; filename=\"" + ascii + "\"; filename*=UTF-8''"
                + java.net.URLEncoder.encode(found.name, StandardCharsets.UTF_8).replace("+", "%20"));
        return r;
    }

    // ---- folders -----------------------------------------------------------------------------

    /** Only the user folders: the app adds Inbox (0), Sent (1) and Trash (2) itself. Parent 0 first. */
    private Reply listFolders(Account a) {
        Xml x = new Xml().open("FOLDERS");
        // Two passes put folders under Inbox (0) before those under Sent (1), each in ascending
        // id; the reply has no ANSWER element.
        for (int parent = 0; parent <= 1; parent++)
            for (Folder f : a.folders.values())
                if (f.parent == parent)
                    x.open("FOLDER").el("UPPERFOLDER", f.parent).el("ID", f.id).el("DESCRIPTION", f.name).close("FOLDER");
        return Reply.xml(x.close("FOLDERS"));
    }

    private boolean nameTaken(Account a, int parent, String name, int except) {
        // Names are compared ignoring case and only among folders with the same parent; except
        // skips the folder being renamed, and -1 matches no folder.
        for (Folder f : a.folders.values())
            if (f.parent == parent && f.id != except && f.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    private Reply addFolder(Account a, Map<String, String> p) {
        String name = p.getOrDefault("description", "").trim();
        Integer parent = Store.parseId(p.getOrDefault("upperfolder", "0"));
        // The literal text "null" is refused like an empty name.
        if (name.isEmpty() || name.equals("null")) return ko("FOLDER NAME HAS NOT BEEN SET");
        // User folders can only sit under Inbox (0) or Sent (1), so folders never nest deeper than
        // one level.
        if (parent == null || (parent != 0 && parent != 1)) return ko("UPPER FOLDER IS WRONG");
        if (nameTaken(a, parent, name, -1)) return ko("FOLDER ALREADY EXISTS");
        Folder f = new Folder(a.nextFolderId++, parent, name);
        a.folders.put(f.id, f);
        // The new folder's id is not returned; the client learns it from kmlistfolders.
        return ok();
    }

    private Reply renameFolder(Account a, Map<String, String> p) {
        Integer id = Store.parseId(p.get("id"));
        Folder f = id == null ? null : a.folders.get(id);
        if (f == null) return ko("FOLDER NOT FOUND");
        String name = p.getOrDefault("newdesc", "").trim();
        if (name.isEmpty() || name.equals("null")) return ko("FOLDER NAME HAS NOT BEEN SET");
        // The folder keeps its parent; only the name changes, under the same uniqueness rule as
        // addFolder.
        if (nameTaken(a, f.parent, name, f.id)) return ko("FOLDER ALREADY EXISTS");
        f.name = name;
        return ok();
    }

    /** Removes a user folder; its messages go to Trash. */
    private Reply deleteFolder(Account a, Map<String, String> p) {
        Integer id = Store.parseId(p.get("id"));
        // Removing from the map doubles as the lookup, and Inbox, Sent and Trash are never in it,
        // so they cannot be deleted.
        Folder f = id == null ? null : a.folders.remove(id);
        if (f == null) return ko("FOLDER NOT FOUND");
        // The account's messages in the deleted folder move to Trash rather than being removed.
        for (Msg m : st.messages.values()) if (m.owner.equals(a.login) && m.folder == f.id) m.folder = 2;
        return ok();
    }

    // ---- contacts ----------------------------------------------------------------------------

    private Reply listContacts(Account a, Map<String, String> p) {
        // A blank search lists every contact; otherwise the term may match the address or the
        // name.
        String search = p.getOrDefault("search", "").trim();
        List<Map.Entry<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : a.contacts.entrySet())
            if (search.isEmpty() || has(e.getKey(), search) || has(e.getValue(), search)) list.add(e);
        // Sorted by name ignoring case, then by address; the reply has no ANSWER element.
        list.sort(Comparator.comparing((Map.Entry<String, String> e) -> e.getValue().toLowerCase(Locale.ROOT))
                .thenComparing(Map.Entry::getKey));
        Xml x = new Xml().open("RESULTS");
        for (Map.Entry<String, String> e : list)
            x.open("CONTACT").el("EMAIL", e.getKey()).el("NAME", e.getValue()).close("CONTACT");
        return Reply.xml(x.close("RESULTS"));
    }

    /** Adds, or renames when the address is already a contact. */
    private Reply addContact(Account a, Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        Matcher mm = ANGLE.matcher(email);
        // Accepts "Name <addr>" by keeping only the bracketed address; the name parameter still
        // supplies the name.
        if (mm.find()) email = mm.group(1).trim();
        if (email.isEmpty() || !EMAIL.matcher(email).matches()) return ko("EMAIL ADDRESS IS WRONG");
        email = email.toLowerCase(Locale.ROOT);
        String name = p.getOrDefault("name", "").trim();
        // A contact saved without a name is listed under the local part of its address.
        if (name.isEmpty()) name = email.substring(0, email.indexOf('@'));
        // An existing address keeps its entry and takes the new name.
        a.contacts.put(email, name);
        return ok();
    }

    private Reply deleteContact(Account a, Map<String, String> p) {
        // Only lower-cased and trimmed, with no angle-bracket handling, so the request must carry
        // the bare address.
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        if (a.contacts.remove(email) == null) return ko("CONTACT NOT FOUND");
        return ok();
    }
}
