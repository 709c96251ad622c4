/*
 * Sends talk requests to a radio server over HTTP, reads back the request queue, marks requests
 * complete and fetches talk clips. queue, status and complete build a JSON body carrying the
 * access token and POST it through requestWithRetry, which demands an "ok" flag; statusClip takes
 * the same retry path with a GET. nextClip calls requestOnce directly, with the token in the query
 * string, so it is tried once and its "ok" flag is never checked. Responses are mapped into small
 * value types with final fields and trimmed strings.
 */
package com.zenmelix.muzzradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small network helper for authenticated talk requests. */
final class TalkRequestClient {
    private static final int CONNECT_TIMEOUT_MS = 7000;
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * Counts total tries including the first, so 2 allows at most one retry.
     */
    private static final int MAX_ATTEMPTS = 2;

    private final String origin;
    private final String token;

    /**
     * Trailing slashes are stripped so that origin plus a path starting with "/" never yields
     * "//"; a null token becomes "", which makes authenticatedPayload throw later rather than
     * here.
     */
    TalkRequestClient(String baseUrl, String accessToken) {
        origin = stripTrailingSlash(baseUrl);
        token = accessToken == null ? "" : accessToken.trim();
    }

    /**
     * Both arguments are trimmed and must be non-empty. The receipt id is the first non-empty of
     * top-level requestId, selected.requestId and selected.id. The topic prefers selected.topic,
     * then selected.title, then the submitted topic.
     */
    QueueReceipt queue(String topic, String clientRequestId) throws Exception {
        String clean = clean(topic);
        String requestKey = clean(clientRequestId);
        if (clean.isEmpty()) throw new IllegalArgumentException("A talk topic is required");
        if (requestKey.isEmpty()) throw new IllegalArgumentException("clientRequestId is required");

        JSONObject body = authenticatedPayload();
        body.put("topic", clean);
        body.put("clientRequestId", requestKey);
        // A reply without ok:true raises IllegalStateException, which requestWithRetry does not
        // catch, so such a rejection is never retried.
        JSONObject response = post("/api/radio/talk-request", body);
        JSONObject selected = response.optJSONObject("selected");
        String safeTopic = firstNonEmpty(
            selected == null ? "" : selected.optString("topic", ""),
            selected == null ? "" : selected.optString("title", ""));
        // Position is clamped to at least 1. For example, {"position":0,"selected":{"title":"X"}}
        // gives id "", topic "X" and position 1.
        return new QueueReceipt(
            firstNonEmpty(response.optString("requestId", ""), selected == null ? "" : selected.optString("requestId", ""), selected == null ? "" : selected.optString("id", "")),
            safeTopic.isEmpty() ? clean : safeTopic,
            Math.max(1, response.optInt("position", 1)), parseQueue(response));
    }

    List<QueueEntry> status() throws Exception {
        // Only the token is sent; a reply without a "queue" array yields an empty list.
        return parseQueue(post("/api/radio/talk-request-status", authenticatedPayload()));
    }

    void complete(String requestId) throws Exception {
        String clean = clean(requestId);
        if (clean.isEmpty()) throw new IllegalArgumentException("requestId is required");
        JSONObject body = authenticatedPayload();
        body.put("requestId", clean);
        // Apart from the "ok" check inside post, the reply body is ignored.
        post("/api/radio/talk-request-complete", body);
    }

    TalkClip statusClip() throws Exception {
        return TalkClip.fromJson(get("/api/radio/talk-stream/status?clip=1"));
    }

    /**
     * Skips both authenticatedPayload and requestWithRetry: an empty token is sent as "token=",
     * there is a single attempt, and no "ok" check is made.
     */
    TalkClip nextClip() throws Exception {
        return TalkClip.fromJson(requestOnce("GET",
            "/api/radio/talk-stream/next?advance=1&clip=1&token=" + urlEncode(token), null));
    }

    /**
     * Precondition for every POST: origin and token must both be non-empty, otherwise
     * IllegalStateException is thrown before any network traffic. A fresh object is returned each
     * time, so callers can add fields to it.
     */
    private JSONObject authenticatedPayload() throws Exception {
        if (origin.isEmpty() || token.isEmpty()) throw new IllegalStateException("Private Muzz Radio controls are required");
        JSONObject body = new JSONObject();
        body.put("token", token);
        return body;
    }

    private static String urlEncode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        return requestWithRetry("POST", path, body.toString());
    }

    private JSONObject get(String path) throws Exception {
        return requestWithRetry("GET", path, null);
    }

    /**
     * An HttpStatusException below 500 stops at once. Other IOExceptions, including 5xx, timeouts
     * and unparsable bodies that requestOnce wraps, wait 120 ms and retry while attempts remain.
     * The last IOException is rethrown when tries run out.
     */
    private JSONObject requestWithRetry(String method, String path, String body) throws Exception {
        IOException last = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                JSONObject parsed = requestOnce(method, path, body);
                if (!parsed.optBoolean("ok", false)) throw new IllegalStateException("Muzz Radio rejected the talk request");
                return parsed;
            } catch (IOException e) {
                last = e;
                if (attempt + 1 >= MAX_ATTEMPTS || (e instanceof HttpStatusException && !((HttpStatusException) e).retryable())) break;
                try {
                    Thread.sleep(120L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Request interrupted", interrupted);
                }
            }
        }
        throw last == null ? new IOException("Muzz Radio talk request failed") : last;
    }

    /**
     * Opens one connection per call and always disconnects it in finally. Any non-IOException,
     * such as a JSON parse failure, is rewrapped as an IOException, which makes it retryable in
     * requestWithRetry.
     */
    private JSONObject requestOnce(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Declares the exact body length up front, so the body is streamed with a
                // Content-Length header instead of being buffered or chunked.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int code = connection.getResponseCode();
            // The body is read even on failure, so the stream is drained before the status
            // exception is thrown; getErrorStream may return null, which readBody turns into "".
            String response = readBody(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (code < 200 || code >= 300) throw new HttpStatusException(code);
            return new JSONObject(response);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid Muzz Radio response", e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Items that are not JSON objects are skipped. A missing status defaults to "queued", and a
     * missing position defaults to the 1-based index, so a third item with no position gets 3. The
     * returned list cannot be modified.
     */
    private static List<QueueEntry> parseQueue(JSONObject response) {
        JSONArray array = response == null ? null : response.optJSONArray("queue");
        if (array == null) return Collections.emptyList();
        List<QueueEntry> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) out.add(new QueueEntry(firstNonEmpty(item.optString("requestId", ""), item.optString("id", "")),
                firstNonEmpty(item.optString("topic", ""), item.optString("title", "")),
                item.optString("status", "queued"), item.optInt("position", i + 1)));
        }
        return Collections.unmodifiableList(out);
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String stripTrailingSlash(String value) {
        String clean = clean(value);
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * Returns the first value that is non-empty after trimming, in its trimmed form, or "" when
     * none qualifies.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) { String clean = clean(value); if (!clean.isEmpty()) return clean; }
        return "";
    }

    static final class QueueReceipt {
        final String requestId;
        final String topic;
        final int position;
        final List<QueueEntry> queue;

        QueueReceipt(String requestId, String topic, int position, List<QueueEntry> queue) {
            this.requestId = clean(requestId);
            this.topic = clean(topic);
            this.position = position;
            this.queue = queue;
        }
    }

    static final class QueueEntry {
        final String requestId;
        final String topic;
        final String status;
        final int position;

        QueueEntry(String requestId, String topic, String status, int position) {
            this.requestId = clean(requestId);
            this.topic = clean(topic);
            this.status = clean(status);
            this.position = position;
        }
    }

    private static final class HttpStatusException extends IOException {
        private final int status;
        HttpStatusException(int status) {
            super("Muzz Radio talk request failed with HTTP " + status);
            this.status = status;
        }
        /**
         * Only server errors (500 and up) count as retryable; client errors and any other non-2xx
         * code end retries.
         */
        boolean retryable() { return status >= 500; }
    }

    static final class TalkClip {
        final boolean request;
        final String requestId;
        final String title;
        final String url;

        TalkClip(boolean request, String requestId, String title, String url) {
            this.request = request;
            this.requestId = clean(requestId);
            this.title = clean(title);
            this.url = clean(url);
        }

        static TalkClip fromJson(JSONObject json) {
            // A null object yields an empty clip, which isPlayable reports as not playable.
            if (json == null) return new TalkClip(false, "", "", "");
            return new TalkClip(json.optBoolean("request", false), json.optString("requestId", ""),
                json.optString("title", ""), json.optString("url", ""));
        }

        boolean isPlayable() {
            // A clip needs a URL; one flagged as a request also needs a requestId, so request=true
            // with a URL but a blank requestId is not playable.
            return !url.isEmpty() && (!request || !requestId.isEmpty());
        }
    }
}
