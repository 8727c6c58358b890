/*
 * Finds trailer videos for a film and turns a chosen video into a playable stream URL. findAndPlay
 * starts a background thread that scrapes the YouTube search results page for up to ten distinct
 * video IDs and passes them to a TrailerCallback on that same thread. The caller then passes one
 * ID to resolveVideoId, which runs yt-dlp through the youtubedl-android library. That call returns
 * a direct media URL, the string AGE_RESTRICTED, or null. It relies on YoutubeDL.getInstance()
 * having been initialized, as YtDlpManager.checkAndUpdate does.
 */
package com.jalbetor.client;

import android.util.Log;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrailerManager {

    private static final String TAG = "TrailerManager";

    public interface TrailerCallback {
        void onSuccess(List<String> videoIds);
        void onError(String error);
        void onAgeRestricted(String embedUrl);
    }

    /**
     * Returns at once, and the callback methods run on the new worker thread, so a caller that
     * touches views must switch to the UI thread itself. The query appends the year and a Russian
     * word for trailer, e.g. "Dune 2021 трейлер".
     */
    public void findAndPlay(String title, int year, TrailerCallback callback) {
        new Thread(() -> {
            try {
                String query = title + " " + year + " трейлер";
                List<String> videoIds = searchYoutube(query);
                if (videoIds.isEmpty()) {
                    callback.onError("Трейлер не найден");
                } else {
                    callback.onSuccess(videoIds);
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка поиска трейлера", e);
                callback.onError("Ошибка: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Blocks until yt-dlp finishes, so it must not run on the main thread; the result comes
     * straight from getDirectUrl.
     */
    public String resolveVideoId(String videoId) {
        return getDirectUrl("https://www.youtube.com/watch?v=" + videoId);
    }

    private List<String> searchYoutube(String query) throws Exception {
        List<String> results = new ArrayList<>();
        String encoded = URLEncoder.encode(query, "UTF-8");
        String searchUrl = "https://www.youtube.com/results?search_query=" + encoded;

        URL url = new URL(searchUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.connect();

        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        conn.disconnect();

        // The page embeds its data in JavaScript strings with hex escapes such as \x22; turning
        // them back into literal characters lets the videoId pattern below match.
        String html = sb.toString()
                .replace("\\x22", "\"")
                .replace("\\x7d", "}")
                .replace("\\x7b", "{")
                .replace("\\x5b", "[")
                .replace("\\x5d", "]")
                .replace("\\x26", "&")
                .replace("\\x27", "'");

        Pattern vIdPattern = Pattern.compile(
                "\"videoId\":\"([a-zA-Z0-9_-]{11})\"");
        Matcher m = vIdPattern.matcher(html);

        // Collects at most ten IDs in page order and skips any ID already in the list.
        while (m.find() && results.size() < 10) {
            String videoId = m.group(1);
            if (!results.contains(videoId)) {
                results.add(videoId);
            }
        }

        Log.d(TAG, "Найдено videoId: " + results.size() + " → " + results);
        return results;
    }

    private String getDirectUrl(String youtubeUrl) {
        try {
            YoutubeDLRequest request = new YoutubeDLRequest(youtubeUrl);
            // Format fallback: an mp4 at 720p or lower, else any format at 720p or lower, else the
            // best available.
            request.addOption("-f", "best[height<=720][ext=mp4]/best[height<=720]/best");
            request.addOption("--extractor-args", "youtube:player_client=android");
            request.addOption("-g");

            YoutubeDLResponse response = YoutubeDL.getInstance().execute(request, null);
            String urls = response.getOut().trim();
            String stderr = response.getErr();
            // Checked before the empty-output test, so an age-gated video yields the
            // AGE_RESTRICTED marker rather than null.
            if (stderr != null && (stderr.contains("Sign in to confirm your age") || stderr.contains("age-restricted"))) {
                return "AGE_RESTRICTED";
            }
            if (urls.isEmpty()) return null;
            // The player takes one URL, so only formats holding both video and audio are asked
            // for; -g prints one URL per line, and only the first line is kept.
            String[] lines = urls.split("\n");
            return lines[0].trim();
        } catch (Exception e) {
            Log.e(TAG, "yt-dlp ошибка: " + e.getMessage());
            return null;
        }
    }
}
