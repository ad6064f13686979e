// Stand-in for the share server and its object store (a service that can't be had): a small HTTP
// server on loopback. It names the files of a share, signs the part URLs, stores single objects
// and parts, joins the parts on complete, confirms uploads and serves the share URL.
// The app reaches it through the system property "share.api.url" (see ShareApi.postApiRequest).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ShareServer {
    private final HttpServer server;
    private final byte[] key = new byte[32];
    private int nextShare = 1;
    /** share name -> media object name, for every name handed out */
    private final Map<String, String> shares = new ConcurrentHashMap<>();
    /** object names the store accepts (thumbnail and media of each share) */
    private final Map<String, Boolean> names = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** upload id -> part number -> part bytes */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> failOnce = new ConcurrentHashMap<>();

    public ShareServer() throws IOException {
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", this::api);
        server.createContext("/store/", this::store);
        server.createContext("/share/", this::share);
        server.start();
    }

    /** The address ShareApi posts to. */
    public String apiUrl() {
        return base() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored object, or null. */
    public byte[] object(String name) {
        return objects.get(name);
    }

    /** The media object behind a share URL, or null. */
    public byte[] sharedMedia(String shareUrl) {
        String media = shares.get(shareUrl.substring(shareUrl.lastIndexOf('/') + 1));
        return media == null ? null : objects.get(media);
    }

    /** The next upload of this part number is answered with 500, as a failing store would. */
    public void failPartOnce(int partNumber) {
        failOnce.put(partNumber, true);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = parse(new String(read(ex), StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject();
        try {
            String cmd = String.valueOf(p.get("cmd"));
            String filename = p.get("filename");
            if (cmd.equals("filename")) {
                String share;
                synchronized (this) {
                    share = "s" + (nextShare++);
                }
                String media = share + ("1".equals(p.get("type")) ? ".mp4" : ".jpg");
                String thumb = share + "_thumb.jpg";
                names.put(media, true);
                names.put(thumb, true);
                shares.put(share, media);
                reply.put("rval", 0).put("filename", share).put("filename_media", media)
                        .put("filename_thumbnail", thumb).put("shareurl", base() + "/share/" + share);
            } else if (cmd.equals("getpresignedurl") && filename != null && names.containsKey(filename)) {
                int count = Integer.parseInt(p.get("partnumber"));
                JSONObject result = new JSONObject();
                if (count > 1) {
                    String uploadId = Long.toHexString(new SecureRandom().nextLong());
                    uploads.put(uploadId, new ConcurrentHashMap<>());
                    JSONArray signatures = new JSONArray();
                    for (int i = 1; i <= count; i++) {
                        signatures.put(sign(filename + "|" + uploadId + "|" + i));
                    }
                    result.put("baseurl", base() + "/store/" + filename + "?uploadId=" + uploadId)
                            .put("uploadid", uploadId).put("signatures", signatures);
                } else {
                    result.put("baseurl", base() + "/store/" + filename + "?Signature=" + sign(filename));
                }
                reply.put("rval", 0).put("result", result);
            } else if (cmd.equals("completeuploadpart") && filename != null && uploads.containsKey(p.get("uploadid"))) {
                String uploadId = p.get("uploadid");
                reply.put("rval", 0).put("result", new JSONObject().put("completeurl", base() + "/store/" + filename
                        + "?uploadId=" + uploadId + "&complete=1&Signature=" + sign(filename + "|" + uploadId + "|complete")));
            } else if (cmd.equals("uploaded") && filename != null && shares.containsKey(filename)) {
                reply.put("rval", objects.containsKey(shares.get(filename)) ? 0 : 404);
            } else {
                reply.put("rval", 400);
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, "{\"rval\":400}");
            return;
        }
        send(ex, 200, reply.toString());
    }

    private void store(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/store/".length());
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        byte[] body;
        try {
            body = read(ex);
        } catch (IOException e) {
            // the client went away mid-body (a cancelled upload): nothing is kept
            ex.close();
            return;
        }
        String uploadId = q.get("uploadId");
        if (!"PUT".equals(ex.getRequestMethod()) || !names.containsKey(name)) {
            send(ex, 404, "{}");
        } else if (uploadId == null) {
            if (!sign(name).equals(q.get("Signature"))) {
                send(ex, 403, "{}");
                return;
            }
            objects.put(name, body);
            send(ex, 200, "{\"bucketName\":\"share\",\"objectName\":\"" + name + "\"}");
        } else if (q.containsKey("complete")) {
            Map<Integer, byte[]> parts = uploads.get(uploadId);
            if (parts == null || !sign(name + "|" + uploadId + "|complete").equals(q.get("Signature"))) {
                send(ex, 403, "{}");
                return;
            }
            try {
                JSONArray list = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("uploadPartResultList");
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject part = list.getJSONObject(i);
                    byte[] data = parts.get(part.getInt("partNumber"));
                    if (data == null || part.getInt("partNumber") != i + 1 || !md5(data).equals(part.getString("etag"))) {
                        send(ex, 400, "{}");
                        return;
                    }
                    joined.write(data);
                }
                if (list.length() != parts.size()) {
                    send(ex, 400, "{}");
                    return;
                }
                objects.put(name, joined.toByteArray());
                uploads.remove(uploadId);
                send(ex, 200, "{\"accessKeyId\":\"share\",\"bucketName\":\"share\",\"objectName\":\"" + name + "\"}");
            } catch (JSONException e) {
                send(ex, 400, "{}");
            }
        } else {
            int partNumber = Integer.parseInt(q.get("partNumber"));
            Map<Integer, byte[]> parts = uploads.get(uploadId);
            if (parts == null || !sign(name + "|" + uploadId + "|" + partNumber).equals(q.get("Signature"))) {
                send(ex, 403, "{}");
            } else if (failOnce.remove(partNumber) != null) {
                send(ex, 500, "{}");
            } else {
                parts.put(partNumber, body);
                send(ex, 200, "{\"etag\":\"" + md5(body) + "\",\"partNumber\":" + partNumber + ",\"partSize\":" + body.length + "}");
            }
        }
    }

    /** A share URL leads to its media object. */
    private void share(HttpExchange ex) throws IOException {
        read(ex);
        String media = shares.get(ex.getRequestURI().getPath().substring("/share/".length()));
        if (media == null || !objects.containsKey(media)) {
            send(ex, 404, "");
            return;
        }
        ex.getResponseHeaders().add("Location", base() + "/store/" + media);
        send(ex, 302, "");
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** Runs the server alone; point the app at the printed address with -Dshare.api.url=... */
    public static void main(String[] args) throws Exception {
        System.out.println(new ShareServer().apiUrl());
    }
}
