package io.valsanex.driver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The back end's HTTP client. It never throws: a failed request gives code 0 and an empty body. */
class Api {

    /** The back end's address; by default the stand-in stubs/DriverServer.java on this machine. */
    static String base = "http://127.0.0.1:8080";

    static class Res {
        final int code;
        final String body;
        Res(int code, String body) { this.code = code; this.body = body; }
    }

    static Res get(String path, String token) { return call("GET", path, null, token); }

    static Res post(String path, String json, String token) { return call("POST", path, json, token); }

    private static Res call(String method, String path, String json, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);   // a dead server can't hold the tracking thread forever
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            return new Res(code, body.toString("UTF-8"));
        } catch (Exception e) {
            return new Res(0, "");
        }
    }
}
