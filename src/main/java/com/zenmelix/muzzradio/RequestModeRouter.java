/*
 * Maps a talk-mode flag to TALK or MUSIC, and builds a search key from the trimmed, lower-cased
 * query prefixed by its mode, such as "talk:news".
 */
package com.zenmelix.muzzradio;

import java.util.Locale;

final class RequestModeRouter {
    private RequestModeRouter() {
    }

    enum Mode {
        MUSIC,
        TALK
    }

    static Mode forTalkMode(boolean talkMode) {
        return talkMode ? Mode.TALK : Mode.MUSIC;
    }

    static String searchKey(String query, boolean talkMode) {
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Blank queries give an empty key with no mode prefix.
        if (normalized.isEmpty()) {
            return "";
        }
        return (talkMode ? "talk:" : "music:") + normalized;
    }
}
