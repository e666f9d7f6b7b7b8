package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** One HTTP request: a GET, or a form POST when it has parameters; its answer goes to the listener. */
class HttpRequest {
    private final URI uri;
    private final ResultListener listener;
    private final List<Pair<String, String>> params;

    HttpRequest(URI uri, ResultListener listener, List<Pair<String, String>> params) {
        this.uri = uri;
        this.listener = listener;
        this.params = params;
    }

    void execute() {
        try {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            if (params != null && !params.isEmpty()) {
                StringBuilder form = new StringBuilder();
                for (Pair<String, String> param : params) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.first, "UTF-8")).append('=').append(URLEncoder.encode(param.second, "UTF-8"));
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code / 100 == 2;
            byte[] bytes;
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                bytes = in == null ? new byte[0] : CryptoUtils.readAll(in);
            }
            if (!ok) {
                listener.onError(code, new String(bytes, StandardCharsets.UTF_8));
                return;
            }
            listener.onBytes(bytes);
            listener.onData(new String(bytes, StandardCharsets.UTF_8));
            listener.onComplete();
        } catch (IOException e) {
            listener.onException(e);
        }
    }
}
