/*
 * Wraps HttpURLConnection and Gson. request serializes the body, runs send on one background
 * thread, and posts either the parsed result or a Message to the loader on the main thread;
 * searchDirect calls send synchronously. send builds the address from api_url plus the path,
 * appends the stored token, and returns the status and body text whatever the status is.
 * Everything is static and shared, and the token is read from preferences afresh on every call.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The operator's HTTP JSON API. Its address is the resource string api_url; the session token is
 * kept in the app's preferences and sent as ?token=.
 */
public class Api {
    private static final String TAG = "Api";
    /**
     * Parses date-times that carry a zone offset and no fractional seconds; used for every request
     * body and reply.
     */
    public static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create();
    /**
     * One thread, so requests run one at a time in the order they were made, and a slow one delays
     * the rest.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted here so loaders may touch views.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface Loader<T> {
        void onLoad(T event);

        void onError(int code, @Nullable Message message);
    }

    public static String getToken() {
        return WinTools.getContext().getSharedPreferences("api", Context.MODE_PRIVATE).getString("token", null);
    }

    public static void setToken(String token) {
        // putString with null removes the key, so setToken(null) makes getToken return null.
        WinTools.getContext().getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }

    /**
     * Sends the request on a background thread and answers on the main thread.
     */
    public static <T> void request(String method, String path, @Nullable Object body, Class<T> type, Loader<T> loader) {
        executor.execute(() -> {
            T result = null;
            Message error;
            try {
                Response response = send(method, path, body == null ? null : gson.toJson(body));
                // Any status below 400 counts as success; an empty body parses to null, which then
                // reaches onLoad as null.
                if (response.code < 400) {
                    result = gson.fromJson(response.body, type);
                    error = null;
                } else {
                    Message message = gson.fromJson(response.body, Message.class);
                    // An error body with no error object becomes a Message with the HTTP status as
                    // code and the raw body as text. For example, a 404 with an empty body gives
                    // code 404 and empty text.
                    error = message != null && message.error != null ? message : new Message(response.code, response.body);
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, method + " " + path, e);
                // Network failures and unparseable replies both end here with code 0; a missing
                // exception text becomes the string "null".
                error = new Message(0, String.valueOf(e.getMessage()));
            }
            T finalResult = result;
            Message finalError = error;
            main.post(() -> {
                if (finalError == null)
                    loader.onLoad(finalResult);
                else
                    loader.onError(finalError.error.code, finalError);
            });
        });
    }

    /**
     * Asks the server's search on the calling thread and returns its JSON text; "[]" when the
     * request fails.
     */
    public static String searchDirect(String text) {
        try {
            // Runs on the calling thread, so it must be called off the main thread, where Android
            // rejects network access.
            Response response = send("GET", "search?text=" + URLEncoder.encode(text, "UTF-8"), null);
            if (response.code < 400)
                return response.body;
        } catch (IOException e) {
            Log.e(TAG, "search", e);
        }
        // Also reached on any status of 400 or more, so the caller cannot tell no hits from a
        // failure.
        return "[]";
    }

    private static class Response {
        int code;
        String body;
    }

    private static Response send(String method, String path, @Nullable String json) throws IOException {
        String token = getToken();
        String url = WinTools.getContext().getString(R.string.api_url) + path;
        if (token != null)
            url += (path.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            Response response = new Response();
            response.code = connection.getResponseCode();
            // Error replies come from the error stream, which can be null; the body is then the
            // empty string.
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = stream.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                }
            }
            response.body = bytes.toString("UTF-8");
            return response;
        } finally {
            // Runs on every path, exceptions included, after the body has been read.
            connection.disconnect();
        }
    }
}
