// Stand-in for the protected server's gateway, which can't be had here: a small HTTP server on a
// loopback port that holds the app's token. It checks the request's header value (or the url
// parameter of the same name), decrypts a mode-2 body, answers with its own signed header and
// echoes what it received, "METHOD PATH\n" then the body, encrypted when the request came in mode 2
// and gzipped when the client accepts gzip. A bad or missing header value gets 401.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Gateway {
    public static final String HEADER = "X-MSec-Auth";

    private final String token;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private Gateway(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Gateway start(String token) throws IOException {
        return new Gateway(token);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            int flag = check(headerValue(exchange));
            if (flag < 0) {
                send(exchange, 401, "unauthorized".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            boolean encrypted = flag == 2;
            if (encrypted) {
                body = decrypt(body);
            }
            ByteArrayOutputStream echo = new ByteArrayOutputStream();
            echo.write((exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            echo.write(body);
            byte[] answer = encrypted ? encrypt(echo.toByteArray()) : echo.toByteArray();
            long time = System.currentTimeMillis() / 1000;
            String nonce = hex(randomBytes(8));
            exchange.getResponseHeaders().set(HEADER, time + "." + nonce + "." + sign("resp." + time + "." + nonce));
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            send(exchange, 200, answer, accept != null && accept.contains("gzip"));
        } catch (GeneralSecurityException e) {
            send(exchange, 400, "bad body".getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private static String headerValue(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst(HEADER);
        String query = exchange.getRequestURI().getRawQuery();
        if (value == null && query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(HEADER + "=")) {
                    value = pair.substring(HEADER.length() + 1);
                }
            }
        }
        return value;
    }

    // the value's flag when it verifies under the token and is fresh, else -1
    private int check(String value) throws GeneralSecurityException {
        if (value == null) {
            return -1;
        }
        int last = value.lastIndexOf('.');
        String[] parts = value.split("\\.", -1);
        if (last < 0 || parts.length != 5) {
            return -1;
        }
        byte[] expected = sign(value.substring(0, last)).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, parts[4].getBytes(StandardCharsets.US_ASCII))) {
            return -1;
        }
        try {
            long age = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(parts[1]));
            return age > 300 ? -1 : Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] data, boolean gzip) throws IOException {
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(code, 0);
            OutputStream out = new GZIPOutputStream(exchange.getResponseBody());
            out.write(data);
            out.close();
        } else {
            exchange.sendResponseHeaders(code, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        }
    }

    private byte[] key(String label) throws GeneralSecurityException {
        return hmac(token.getBytes(StandardCharsets.UTF_8), label.getBytes(StandardCharsets.UTF_8), 0, label.length());
    }

    private static byte[] hmac(byte[] key, byte[] data, int off, int len) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(data, off, len);
        return mac.doFinal();
    }

    private String sign(String msg) throws GeneralSecurityException {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        return hex(hmac(key("msec-header"), data, 0, data.length));
    }

    private static byte[] ctr(byte[] key, byte[] data, int nonceOff, int off, int len) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        System.arraycopy(data, nonceOff, iv, 0, 12);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data, off, len);
    }

    // each block: length (2 bytes), nonce (12), AES-256-CTR text, HMAC-SHA256 tag (32)
    private byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < plain.length; off += 8192) {
            int n = Math.min(8192, plain.length - off);
            byte[] block = new byte[n + 46];
            block[0] = (byte) (n >> 8);
            block[1] = (byte) n;
            System.arraycopy(randomBytes(12), 0, block, 2, 12);
            System.arraycopy(ctr(key("msec-body-enc"), concat(block, plain, off, n), 2, 14, n), 0, block, 14, n);
            System.arraycopy(hmac(key("msec-body-mac"), block, 0, 14 + n), 0, block, 14 + n, 32);
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    private byte[] decrypt(byte[] data) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int off = 0;
        while (off < data.length) {
            int n = data.length - off < 46 ? -1 : ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
            if (n < 0 || n > 8192 || n + 46 > data.length - off) {
                throw new GeneralSecurityException("bad block");
            }
            byte[] tag = new byte[32];
            System.arraycopy(data, off + 14 + n, tag, 0, 32);
            if (!MessageDigest.isEqual(tag, hmac(key("msec-body-mac"), data, off, 14 + n))) {
                throw new GeneralSecurityException("bad tag");
            }
            byte[] plain = ctr(key("msec-body-enc"), data, off + 2, off + 14, n);
            out.write(plain, 0, plain.length);
            off += n + 46;
        }
        return out.toByteArray();
    }

    // the block's head followed by the plain text, so that ctr reads nonce and text from one array
    private static byte[] concat(byte[] block, byte[] plain, int off, int n) {
        byte[] all = new byte[14 + n];
        System.arraycopy(block, 0, all, 0, 14);
        System.arraycopy(plain, off, all, 14, n);
        return all;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
