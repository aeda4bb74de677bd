// Stand-in for Amazon S3 (<bucket>.s3.amazonaws.com) and the version document at chat.app.example: HTTPS on 127.0.0.1 (certificate in server.p12), objects kept in memory.
package com.talsatec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Takes the browser-style multipart POST that AmazonS3 builds (policy signed by the chat server,
 * answered with success_action_status) and serves GET of stored keys: public-read ones as they
 * are, private ones only through a URL the chat server signed.
 */
public class S3Server {

    static final String BUCKET = "wafer-media";
    static final String ACCESS_KEY = "WAFERSTUBACCESSKEY";

    private static final long ONE_HOUR = 60 * 60 * 1000L;
    private volatile String versionDocument = "{\"version\":\"1.2.9\",\"force_upgrade\":false,\"voice_call\":true}";
    private static final Pattern FIELD_NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern EXPIRATION = Pattern.compile("\"expiration\":\"([^\"]+)\"");

    private final byte[] secret = new byte[20];
    private final String host;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    private static class StoredObject {
        final byte[] data;
        final String contentType;
        final boolean publicRead;

        StoredObject(byte[] data, String contentType, boolean publicRead) {
            this.data = data;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.publicRead = publicRead;
        }
    }

    public S3Server(int port, SSLContext sslContext) throws IOException {
        new SecureRandom().nextBytes(secret);
        host = "127.0.0.1:" + port;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/static/version/json/android",
                exchange -> reply(exchange, 200, "application/json", versionDocument.getBytes(UTF_8)));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Replaces the version document that the app's version check reads. */
    public void setVersionDocument(String json) {
        versionDocument = json;
    }

    String policy(long now) {
        String policy = "{\"expiration\":\"" + Instant.ofEpochMilli(now + ONE_HOUR) + "\",\"conditions\":[{\"bucket\":\"" + BUCKET + "\"}]}";
        return Base64.getEncoder().encodeToString(policy.getBytes(UTF_8));
    }

    String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String signedUrl(String key, long now) {
        long expires = now / 1000 + ONE_HOUR / 1000;
        // The signed text is only the verb, key and expiry, whereas S3's query-string signing
        // covers the verb, Content-MD5, Content-Type, expiry and a resource path that includes the
        // bucket.
        return "https://" + host + "/" + key + "?AWSAccessKeyId=" + ACCESS_KEY + "&Expires=" + expires
                + "&Signature=" + URLEncoder.encode(sign("GET\n/" + key + "\n" + expires), UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Every method other than POST is served as a download, PUT, HEAD and DELETE included,
            // whereas S3 stores an object on PUT, answers HEAD without a body and removes the
            // object on DELETE.
            if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else {
                download(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = readForm(exchange);
        String key = text(form, "key");
        String policy = text(form, "policy");
        // Only the access key, the signature and the expiration are checked; S3 also rejects a
        // form whose fields break the policy's conditions, such as its bucket.
        if (key == null || policy == null || form.get("file") == null || !ACCESS_KEY.equals(text(form, "AWSAccessKeyId"))
                || !sign(policy).equals(text(form, "signature")) || expired(policy)) {
            reply(exchange, 403, "text/plain", "AccessDenied".getBytes(UTF_8));
            return;
        }
        objects.put(key, new StoredObject(form.get("file"), text(form, "Content-Type"), "public-read".equals(text(form, "acl"))));
        String status = text(form, "success_action_status");
        if ("201".equals(status)) {
            String location = "<PostResponse><Location>https://" + host + "/" + key + "</Location><Bucket>" + BUCKET
                    + "</Bucket><Key>" + key + "</Key></PostResponse>";
            reply(exchange, 201, "application/xml", location.getBytes(UTF_8));
        } else {
            reply(exchange, "200".equals(status) ? 200 : 204, "text/plain", new byte[0]);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        StoredObject object = objects.get(key);
        if (object == null) {
            reply(exchange, 404, "text/plain", "NoSuchKey".getBytes(UTF_8));
        } else if (!object.publicRead && !signed(key, exchange.getRequestURI().getRawQuery())) {
            reply(exchange, 403, "text/plain", "AccessDenied".getBytes(UTF_8));
        } else {
            // The whole object is sent and a Range header is ignored, whereas S3 answers such a
            // request with 206 and only the bytes asked for.
            reply(exchange, 200, object.contentType, object.data);
        }
    }

    private boolean signed(String key, String query) {
        Map<String, String> params = new HashMap<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
        }
        String expires = params.getOrDefault("Expires", "0");
        return ACCESS_KEY.equals(params.get("AWSAccessKeyId")) && expires.matches("\\d{1,18}")
                && Long.parseLong(expires) >= System.currentTimeMillis() / 1000
                && sign("GET\n/" + key + "\n" + expires).equals(params.get("Signature"));
    }

    private boolean expired(String policy) {
        Matcher matcher = EXPIRATION.matcher(new String(Base64.getDecoder().decode(policy), UTF_8));
        return !matcher.find() || Instant.parse(matcher.group(1)).isBefore(Instant.now());
    }

    /**
     * The body is read to its end; an uploader that closes before its announced length keeps the parts it sent.
     */
    private static Map<String, byte[]> readForm(HttpExchange exchange) {
        Map<String, byte[]> form = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).trim()).getBytes(ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('\r');
        out.write('\n');
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        } catch (IOException e) {
            // the uploader closed before the announced length
        }
        byte[] body = out.toByteArray();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            int end = indexOf(body, delimiter, partStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), partStart);
            if (end < 0 || headerEnd < 0 || headerEnd > end) {
                break;
            }
            Matcher name = FIELD_NAME.matcher(new String(body, partStart, headerEnd - partStart, ISO_8859_1));
            if (name.find()) {
                form.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, end));
            }
            start = end;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
