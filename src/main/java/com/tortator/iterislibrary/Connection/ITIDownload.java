package com.tortator.iterislibrary.Connection;

import com.tortator.sandag.connection.Download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP helper of the library. Cookies go through the default CookieHandler, so a session kept
 * there is sent with every request.
 */
public class ITIDownload {

    /**
     * Fetches location and returns the body text, or null on a non-2xx reply or any failure.
     * content is sent as Accept-Encoding and picks the decompression as in Download ("gzip",
     * "bz2", or null for the URL suffix rule). A null body makes a GET; otherwise body is sent
     * as a JSON POST.
     */
    public static String readStreamToString(String location, String content, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (content != null) {
                connection.setRequestProperty("Accept-Encoding", content);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                return null;
            }
            InputStream in = Download.getInputStream(connection, content);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            in.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
