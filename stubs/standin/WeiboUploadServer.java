// Stand-in for the Weibo multimedia upload service (a service that can't be had): a small HTTP
// server on loopback. open_init.json checks the token, hands out a file token and the chunk size
// in KB; open_upload.json checks each chunk's MD5 and place, and joins the file once every byte
// has come, checking the whole file's MD5. The app reaches it through the system property
// "weibo.upload.host" (see WeiboShareHelper.initUpload and uploadChunks).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeiboUploadServer {
    private final HttpServer server;
    private final int chunkKb;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private static class Upload {
        String name;
        String check;
        String text;
        byte[] data;
        boolean[] received;
    }

    /** chunkKb: the chunk size the service asks for, in KB. */
    public WeiboUploadServer(int chunkKb) throws IOException {
        this.chunkKb = chunkKb;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/multimedia/open_init.json", this::init);
        server.createContext("/2/multimedia/open_upload.json", this::upload);
        server.start();
    }

    /** The host the app is pointed at. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The joined file under its file token, or null while chunks are missing. */
    public byte[] file(String fileToken) {
        return files.get(fileToken);
    }

    /** The status text the file was posted with, or null. */
    public String statusText(String fileToken) {
        Upload u = uploads.get(fileToken);
        return u == null ? null : u.text;
    }

    /** The token of the latest upload that was joined, or null. */
    public String lastJoined() {
        String last = null;
        for (String token : files.keySet()) {
            if (last == null || Long.parseLong(token, 16) > Long.parseLong(last, 16)) {
                last = token;
            }
        }
        return last;
    }

    private long nextToken = 1;

    private void init(HttpExchange ex) throws IOException {
        ShareServer.read(ex);
        Map<String, String> q = ShareServer.parse(ex.getRequestURI().getRawQuery());
        String token = q.get("access_token");
        long length;
        try {
            length = Long.parseLong(q.get("length"));
        } catch (RuntimeException e) {
            length = -1;
        }
        if (token == null || token.isEmpty()) {
            ShareServer.send(ex, 401, "{\"error\":\"invalid_access_token\"}");
            return;
        }
        if (length <= 0 || q.get("check") == null || q.get("check").length() != 32) {
            ShareServer.send(ex, 400, "{\"error\":\"bad init\"}");
            return;
        }
        Upload u = new Upload();
        u.name = q.get("name");
        u.check = q.get("check");
        u.text = q.get("status_text");
        u.data = new byte[(int) length];
        int chunkBytes = chunkKb * 1024;
        u.received = new boolean[(int) ((length + chunkBytes - 1) / chunkBytes)];
        String fileToken;
        synchronized (this) {
            fileToken = Long.toHexString(nextToken++);
        }
        uploads.put(fileToken, u);
        ShareServer.send(ex, 200, "{\"fileToken\":\"" + fileToken + "\",\"length\":" + chunkKb + "}");
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body;
        try {
            body = ShareServer.read(ex);
        } catch (IOException e) {
            ex.close();
            return;
        }
        Map<String, String> q = ShareServer.parse(ex.getRequestURI().getRawQuery());
        Upload u = uploads.get(String.valueOf(q.get("filetoken")));
        String token = q.get("access_token");
        if (u == null || token == null || token.isEmpty()) {
            ShareServer.send(ex, 401, "{\"error\":\"unknown file token\"}");
            return;
        }
        long start = Long.parseLong(q.get("startloc"));
        int chunkBytes = chunkKb * 1024;
        int index = (int) (start / chunkBytes);
        if (start % chunkBytes != 0 || index >= u.received.length
                || body.length != Math.min(chunkBytes, u.data.length - start)) {
            ShareServer.send(ex, 400, "{\"error\":\"bad chunk place\"}");
            return;
        }
        if (!ShareServer.md5(body).equals(q.get("sectioncheck"))) {
            ShareServer.send(ex, 400, "{\"error\":\"section check failed\"}");
            return;
        }
        System.arraycopy(body, 0, u.data, (int) start, body.length);
        u.received[index] = true;
        for (boolean got : u.received) {
            if (!got) {
                ShareServer.send(ex, 200, "{\"succ\":true}");
                return;
            }
        }
        if (!ShareServer.md5(u.data).equals(u.check)) {
            ShareServer.send(ex, 400, "{\"error\":\"file check failed\"}");
            return;
        }
        String fileToken = q.get("filetoken");
        files.put(fileToken, u.data);
        ShareServer.send(ex, 200, "{\"succ\":true,\"fileToken\":\"" + fileToken + "\"}");
    }

    /** Runs the service alone; point the app at the printed host with -Dweibo.upload.host=... */
    public static void main(String[] args) throws Exception {
        System.out.println(new WeiboUploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 1024).host());
    }
}
