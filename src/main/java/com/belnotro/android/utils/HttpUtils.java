/*
 * Sends POST requests built by open(), which sets timeouts, the content type and the session
 * cookie. write() sends the whole body, and read() returns the response as UTF-8 text or throws on
 * any status other than 200. The JSON and multipart variants differ only in how they build the
 * body, and each disconnects when done. The cookie is read from AppConfig on every call, so a
 * login or logout applies from the next request.
 */
package com.belnotro.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.user.MUser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Posts to the backend's page methods with the stored zcid/userid cookie and returns the body.
 */
public class HttpUtils {

    /**
     * Milliseconds, used for both connecting and reading.
     */
    static final int TIMEOUT = 15000;

    Context mContext;

    public HttpUtils(Context context) {
        // Keeps the application context, so an instance does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public String httpPost(String url, JSONObject params) throws IOException {
        // The JSON object is sent as its toString() text, UTF-8 encoded by the String overload.
        return httpPost(url, params.toString());
    }

    public String httpPost(String url, String body) throws IOException {
        HttpURLConnection conn = open(url, "application/json;charset=utf-8");
        try {
            write(conn, body.getBytes("UTF-8"));
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** A multipart post: params as form fields, files as file parts named by their value's path. */
    public String httpPostWithFile(String url, List<QParameter> params, List<QParameter> files)
            throws IOException {
        // A random UUID serves as the boundary, so it is unlikely to occur inside a field value or
        // file.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = open(url, "multipart/form-data; boundary=" + boundary);
        try {
            // The whole body, including the file contents, is built in memory first and then
            // written in one call.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (QParameter p : params) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + p.getName() + "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (QParameter f : files) {
                // The part's filename is the path after its last '/'. For example, /a/b/h_1.png
                // gives h_1.png; a path without '/' is used whole, because lastIndexOf returns -1.
                String fileName = f.getValue().substring(f.getValue().lastIndexOf('/') + 1);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + f.getName() + "\"; filename=\"" + fileName
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(f.getValue());
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The final boundary ends with two extra dashes, which closes the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            write(conn, out.toByteArray());
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    HttpURLConnection open(String url, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        String cookie = AppConfig.getCookie(mContext);
        MUser user = AppConfig.getUser(mContext);
        // Both a stored cookie and a logged-in user are needed; otherwise the request goes without
        // a Cookie header.
        if (!TextUtils.isEmpty(cookie) && user != null) {
            conn.setRequestProperty("Cookie", String.format("zcid=%s;userid=%s", cookie, user.userId));
        }
        return conn;
    }

    static void write(HttpURLConnection conn, byte[] body) throws IOException {
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    static String read(HttpURLConnection conn) throws IOException {
        // Any status other than 200, including other 2xx codes, becomes an IOException carrying
        // the code.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The response is decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buff = new byte[8192];
        int len;
        // Copies in 8 KB chunks until read returns -1; the caller closes both streams.
        while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
    }
}
