/*
 * Sends JSON POST requests to a private radio control server to search for artists or songs, queue
 * a chosen result, and read the current request queue. Each public call starts from
 * authenticatedPayload, which adds the token, then sends through post, which makes up to two
 * attempts via postOnce. The JSON reply is parsed into unmodifiable SearchResult, QueueEntry and
 * QueueReceipt values. The origin and token are fixed at construction, and a blank origin or token
 * makes every call throw before any network access.
 */
package com.zenmelix.muzzradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RadioRequestClient {
    private static final int CONNECT_TIMEOUT_MS = 7000;
    private static final int MAX_ATTEMPTS = 2;
    private static final int READ_TIMEOUT_MS = 12000;
    private final String origin;
    private final String token;

    RadioRequestClient(String controlBaseUrl, String requestToken) {
        this.origin = stripTrailingSlash(controlBaseUrl);
        // A null token becomes empty, so authenticatedPayload rejects it on use rather than
        // sending it.
        this.token = requestToken == null ? "" : requestToken.trim();
    }

    /**
     * Non-object entries and entries failing isValid are dropped silently, so the list can be
     * shorter than the server's array. A missing "results" array gives an empty list.
     */
    List<SearchResult> search(String query) throws Exception {
        JSONObject payload = authenticatedPayload();
        payload.put("query", query == null ? "" : query.trim());
        JSONArray results = post("/api/radio/request-search", payload).optJSONArray("results");
        if (results == null) {
            return Collections.emptyList();
        }
        List<SearchResult> output = new ArrayList<>();
        for (int index = 0; index < results.length(); index++) {
            JSONObject item = results.optJSONObject(index);
            if (item != null) {
                SearchResult result = SearchResult.fromJson(item);
                if (result.isValid()) {
                    output.add(result);
                }
            }
        }
        return Collections.unmodifiableList(output);
    }

    QueueReceipt queue(SearchResult result, String clientRequestId) throws Exception {
        // Both arguments are checked before any network call, so bad input throws
        // IllegalArgumentException without a request being sent.
        if (result == null || !result.isValid()) {
            throw new IllegalArgumentException("A valid artist or song is required");
        }
        String requestId = clientRequestId == null ? "" : clientRequestId.trim();
        if (requestId.isEmpty()) {
            throw new IllegalArgumentException("clientRequestId is required");
        }
        JSONObject payload = authenticatedPayload();
        payload.put("kind", result.kind);
        payload.put("id", result.id);
        payload.put("clientRequestId", requestId);

        JSONObject reply = post("/api/radio/request-queue", payload);
        // A missing or invalid "selected" object turns into an all-empty result that fails
        // isValid, so the caller's own result is reported instead.
        SearchResult selected = SearchResult.fromJson(reply.optJSONObject("selected"));
        if (!selected.isValid()) {
            selected = result;
        }
        // Clamped to at least 1, and a missing field also gives 1; for example, a reply position
        // of 0 becomes 1.
        int position = Math.max(1, reply.optInt("position", 1));
        return new QueueReceipt(selected, position, parseQueue(reply));
    }

    List<QueueEntry> status() throws Exception {
        return parseQueue(post("/api/radio/request-status", authenticatedPayload()));
    }

    private JSONObject authenticatedPayload() throws Exception {
        // This is checked on each call rather than in the constructor, so a client with missing
        // settings can be built, but every request it makes throws IllegalStateException.
        if (origin.isEmpty() || token.isEmpty()) {
            throw new IllegalStateException("Private Muzz Radio controls are required");
        }
        JSONObject payload = new JSONObject();
        payload.put("token", token);
        return payload;
    }

    // Retries on network errors and 5xx responses; client errors fail immediately.
    private JSONObject post(String path, JSONObject payload) throws Exception {
        IOException lastError = null;
        // A reply without "ok": true throws IllegalStateException, which is not an IOException. It
        // therefore escapes this loop at once with no retry. With MAX_ATTEMPTS at 2, there is at
        // most one 120 ms pause.
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                JSONObject response = postOnce(path, payload.toString());
                if (!response.optBoolean("ok", false)) {
                    throw new IllegalStateException("Muzz Radio rejected the request");
                }
                return response;
            } catch (IOException error) {
                lastError = error;
                // Plain IOExceptions, such as timeouts or the wrapped parse failures from
                // postOnce, count as retryable. An HTTP status error is retried only at 500 or
                // above, so a 503 is retried while a 404 breaks out at once.
                boolean retryable = !(error instanceof HttpStatusException) || ((HttpStatusException) error).retryable();
                if (attempt + 1 >= MAX_ATTEMPTS || !retryable) {
                    break;
                }
                try {
                    Thread.sleep(120L);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before the exception is converted, so callers
                    // can still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new IOException("Request interrupted", interrupted);
                }
            }
        }
        // The failure from the last attempt is rethrown as it was caught.
        throw lastError == null ? new IOException("Muzz Radio request failed") : lastError;
    }

    private JSONObject postOnce(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The content length must equal the bytes actually written, which is why it comes from
            // the UTF-8 bytes and not from json.length(). For example, "é" is one char but two
            // bytes.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            // Error bodies come from getErrorStream, which can be null. The body is still read and
            // closed before the status exception is thrown.
            InputStream source = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            String responseBody = readBody(source);
            if (status < 200 || status >= 300) {
                throw new HttpStatusException(status);
            }
            return new JSONObject(responseBody);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Invalid Muzz Radio response", error);
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect();
        }
    }

    /**
     * A null stream gives an empty string. Otherwise the stream is read to its end in 4 KB chunks,
     * closed, and decoded as UTF-8.
     */
    private static String readBody(InputStream source) throws IOException {
        if (source == null) {
            return "";
        }
        try (InputStream input = source;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Missing fields get defaults, and a missing position falls back to the 1-based array index,
     * so the third entry becomes position 3. Skipped non-object entries still advance the index,
     * so later entries keep their array-based position.
     */
    private static List<QueueEntry> parseQueue(JSONObject reply) {
        JSONArray queue = reply == null ? null : reply.optJSONArray("queue");
        if (queue == null) {
            return Collections.emptyList();
        }
        List<QueueEntry> output = new ArrayList<>();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item != null) {
                output.add(new QueueEntry(
                    item.optString("title", ""),
                    item.optString("artist", ""),
                    item.optString("status", "queued"),
                    item.optInt("position", index + 1)
                ));
            }
        }
        return Collections.unmodifiableList(output);
    }

    /**
     * Removes every trailing slash, for example "a/b//" becomes "a/b", so paths that begin with
     * "/" append without a doubled slash.
     */
    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Every field is trimmed and never null. fromJson(null) yields an all-empty instance that
     * isValid rejects, and queue relies on this for its fallback.
     */
    static final class SearchResult {
        final String kind;
        final String id;
        final String title;
        final String subtitle;
        final String artist;
        final String album;
        final String coverUrl;

        SearchResult(String kind, String id, String title, String subtitle, String artist, String album, String coverUrl) {
            this.kind = clean(kind);
            this.id = clean(id);
            this.title = clean(title);
            this.subtitle = clean(subtitle);
            this.artist = clean(artist);
            this.album = clean(album);
            this.coverUrl = clean(coverUrl);
        }

        static SearchResult fromJson(JSONObject source) {
            if (source == null) {
                return new SearchResult("", "", "", "", "", "", "");
            }
            return new SearchResult(
                source.optString("kind", ""),
                source.optString("id", ""),
                source.optString("title", ""),
                source.optString("subtitle", ""),
                source.optString("artist", ""),
                source.optString("album", ""),
                source.optString("coverUrl", "")
            );
        }

        boolean isValid() {
            // Only the exact, case-sensitive kinds "artist" and "song" qualify, and each also
            // needs a non-empty id and title.
            return ("artist".equals(kind) || "song".equals(kind)) && !id.isEmpty() && !title.isEmpty();
        }

        /**
         * Falls back to the artist for songs, then to a fixed label. A song with an empty subtitle
         * and artist "X" shows "X", an artist entry shows "Artist", and any other kind shows
         * "Song".
         */
        String displaySubtitle() {
            if (!subtitle.isEmpty()) {
                return subtitle;
            }
            if ("song".equals(kind) && !artist.isEmpty()) {
                return artist;
            }
            return "artist".equals(kind) ? "Artist" : "Song";
        }

        private static String clean(String value) {
            return value == null ? "" : value.trim();
        }
    }

    static final class QueueEntry {
        final String title;
        final String artist;
        final String status;
        final int position;

        /**
         * Strings are trimmed with null treated as empty, but the position is stored as given
         * without clamping.
         */
        QueueEntry(String title, String artist, String status, int position) {
            this.title = title == null ? "" : title.trim();
            this.artist = artist == null ? "" : artist.trim();
            this.status = status == null ? "" : status.trim();
            this.position = position;
        }
    }

    static final class QueueReceipt {
        final SearchResult selected;
        final int position;
        final List<QueueEntry> queue;

        /**
         * The position is already clamped to at least 1 by queue. The queue list comes from the
         * same reply and may be empty.
         */
        QueueReceipt(SearchResult selected, int position, List<QueueEntry> queue) {
            this.selected = selected;
            this.position = position;
            this.queue = queue;
        }
    }

    /**
     * It extends IOException so that the catch in post receives it, and post then uses retryable
     * to stop on 4xx while retrying on 5xx.
     */
    private static final class HttpStatusException extends IOException {
        private final int status;

        HttpStatusException(int status) {
            super("Muzz Radio request failed with HTTP " + status);
            this.status = status;
        }

        boolean retryable() {
            return status >= 500;
        }
    }
}
