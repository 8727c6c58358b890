/*
 * Keeps a per-episode playback position and volume in one JSON file in the app's private files
 * directory, nested as host device id → base name → movie id → episode id. Each of load, save and
 * remove first reads the host id and base name from the "prefs" SharedPreferences, so every call
 * touches only the branch for the currently selected host and base. Each method reads the whole
 * file, walks or changes the nested objects in memory and, for save and remove, writes the whole
 * tree back over the file.
 */
package com.jalbetor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class MovieProgress {

    /**
     * All three methods share this one file, so progress for every host and base lives in a single
     * document.
     */
    private static File getProgressFile(Context context) {
        return new File(context.getFilesDir(), "playback_state.json");
    }

    /**
     * Returns the episode object holding "position" and "volume" as written by save, or null when
     * the file is missing, any level of the path is missing, or reading or parsing fails, so
     * callers cannot tell an error from an absent entry.
     */
    public static JSONObject load(Context context, int movieId, int episodeId) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Read on every call, so changing these preferences switches which branch is seen without
        // any other state to reset.
        int hostDeviceId = prefs.getInt("host_device_id", 0);
        String baseName = prefs.getString("base_name", "");

        File file = getProgressFile(context);
        if (!file.exists()) return null;

        StringBuilder sb = new StringBuilder();
        try (FileReader reader = new FileReader(file)) {
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
            // JSON keys are strings, hence the String.valueOf calls: host 3, base "b", movie 12,
            // episode 4 resolves to root["3"]["b"]["12"]["4"].
            JSONObject root = new JSONObject(sb.toString());
            
            JSONObject hostState = root.optJSONObject(String.valueOf(hostDeviceId));
            if (hostState == null) return null;
            
            JSONObject baseState = hostState.optJSONObject(baseName);
            if (baseState == null) return null;
            
            JSONObject moviesState = baseState.optJSONObject(String.valueOf(movieId));
            if (moviesState == null) return null;
            
            return moviesState.optJSONObject(String.valueOf(episodeId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Read-modify-write of the whole file, creating any missing level of the path; failures are
     * logged, not thrown.
     */
    public static void save(Context context, int movieId, int episodeId, long positionMs, int volume) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int hostDeviceId = prefs.getInt("host_device_id", 0);
        String baseName = prefs.getString("base_name", "");

        File file = getProgressFile(context);
        JSONObject root = new JSONObject();

        // Если файл существует, читаем его в текущий объект
        if (file.exists()) {
            // If the existing file cannot be read or parsed, the exception is ignored and root
            // stays empty, so the write below replaces the file with a tree holding only this
            // entry.
            try (FileReader reader = new FileReader(file)) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[1024];
                int len;
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                root = new JSONObject(sb.toString());
            } catch (Exception ignored) {}
        }

        try {
            JSONObject hostState = root.optJSONObject(String.valueOf(hostDeviceId));
            if (hostState == null) hostState = new JSONObject();

            JSONObject baseState = hostState.optJSONObject(baseName);
            if (baseState == null) baseState = new JSONObject();

            JSONObject moviesState = baseState.optJSONObject(String.valueOf(movieId));
            if (moviesState == null) moviesState = new JSONObject();

            // The episode entry is replaced as a whole, so any other keys it held are dropped.
            JSONObject episodeState = new JSONObject();
            episodeState.put("position", positionMs);
            episodeState.put("volume", volume);
            moviesState.put(String.valueOf(episodeId), episodeState);

            // Newly created levels are not attached to their parents until these puts, so the
            // chain is re-put from the bottom up; for levels that already existed the put stores
            // the same object again.
            baseState.put(String.valueOf(movieId), moviesState);
            hostState.put(baseName, baseState);
            root.put(String.valueOf(hostDeviceId), hostState);

            // false opens the file for overwrite rather than append, so the file always holds
            // exactly one JSON document.
            try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(root.toString());
            }
        } catch (Exception e) {
            Log.e("MovieProgress", "Ошибка сохранения", e);
        }
    }

    /**
     * Returns without writing when the file or any level down to the movie is absent; emptied
     * movie, base and host objects are left in the file.
     */
    public static void remove(Context context, int movieId, int episodeId) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int hostDeviceId = prefs.getInt("host_device_id", 0);
        String baseName = prefs.getString("base_name", "");

        File file = getProgressFile(context);
        if (!file.exists()) return;

        try {
            JSONObject root;
            try (FileReader reader = new FileReader(file)) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[1024];
                int len;
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                root = new JSONObject(sb.toString());
            }

            JSONObject hostState = root.optJSONObject(String.valueOf(hostDeviceId));
            if (hostState == null) return;

            JSONObject baseState = hostState.optJSONObject(baseName);
            if (baseState == null) return;

            JSONObject moviesState = baseState.optJSONObject(String.valueOf(movieId));
            if (moviesState == null) return;

            // Removing a key that is not present changes nothing, but the file is still rewritten
            // below.
            moviesState.remove(String.valueOf(episodeId));
            baseState.put(String.valueOf(movieId), moviesState);
            hostState.put(baseName, baseState);
            root.put(String.valueOf(hostDeviceId), hostState);

            try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(root.toString());
            }
        } catch (Exception e) {
            Log.e("MovieProgress", "Ошибка удаления", e);
        }
    }
}
