/*
 * Resolves a playable stream URL for a movie file by asking the stream API to start a session,
 * then building a direct HTTP link to the host device it names. resolve resets the retry counter
 * and calls doResolve, which reads the saved connection from the "prefs" SharedPreferences and the
 * token from AuthStorage, then posts to /stream/start. On success it may check the saved transcode
 * profile against the server before building the URL. checkHostOnline is a separate status query
 * on the same client and token. The attempt counter is shared per instance, so overlapping
 * resolves on one resolver affect each other's retries.
 */
package com.jalbetor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamResolver {
    private static final String SERVER_URL = "https://stream-api.example";
    private static final String TAG = "StreamResolver";
    /**
     * Number of 403 retries already made in the current resolve; reset by resolve and after a
     * successful resolution.
     */
    private int attempt = 0;
    private final Context context;
    private final OkHttpClient client;

    public interface OnHostStatusCallback {
        void onResult(boolean isOnline);
    }

    public interface ResolveCallback {
        void onError(String message);

        /**
         * basename is the saved base_name, returned so the caller knows which base the URL points
         * into.
         */
        void onResolved(String streamUrl, int hostDeviceId, String basename);
    }

    public StreamResolver(Context context, OkHttpClient client) {
        // Keeps the application context so the resolver can outlive the caller while it reads
        // preferences and the token.
        this.context = context.getApplicationContext();
        this.client = client;
    }

    public void resolve(int movieId, int fileId, String movieTitle, int startSeconds, ResolveCallback callback) {
        // Resetting here gives each new resolve its own retry budget; retries call doResolve
        // directly so the count carries across them.
        this.attempt = 0;
        doResolve(movieId, fileId, movieTitle, startSeconds, callback);
    }

    private void doResolve(int movieId, int fileId, String movieTitle, int startSeconds, ResolveCallback callback) {
        if (this.attempt > 2) {
            this.attempt = 0;
            callback.onError("Не удалось подключиться к хосту");
            return;
        }

        // All three connection values must already be saved; the -1 and empty defaults mark a
        // missing connection and stop the request before any network call.
        SharedPreferences prefs = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int connectId = prefs.getInt("connect_id", -1);
        int hostDeviceId = prefs.getInt("host_device_id", -1);
        String baseName = prefs.getString("base_name", "");
        if (connectId == -1 || hostDeviceId == -1 || baseName.isEmpty()) {
            callback.onError("Ошибка: данные подключения не найдены");
            return;
        }
        final String token = AuthStorage.loadToken(this.context);
        if (token == null) {
            callback.onError("Вы не авторизованы");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("connect_id", connectId);
            body.put("host_device_id", hostDeviceId);
            body.put("movie_id", movieId);
            body.put("file_id", fileId);
            body.put("base_name", baseName);
            RequestBody requestBody = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
            Request request = new Request.Builder().url(SERVER_URL + "/stream/start").post(requestBody).addHeader("X-Token", token).build();
            // The callback runs on an OkHttp worker thread, so onError and onResolved are usually
            // delivered off the main thread; callers must switch threads themselves before
            // touching views.
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError("Ошибка сети: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once up front because every branch below parses it and a
                    // response body can only be consumed once.
                    String bodyStr = response.body().string();
                    // A 403 is retried with a heartbeat. Trace: the first 403 sets attempt to 1
                    // and the second sets it to 2. A third 403 fails this check and falls to the
                    // final else, which reports the server's detail, so at most three requests are
                    // sent.
                    if (response.code() == 403 && attempt < 2) {
                        // Send a heartbeat and retry the request after a short delay
                        attempt++;
                        AuthApi.sendHeartbeat(context);
                        // Waiting two seconds gives the heartbeat time to reach the server. The
                        // retry is posted to the main looper, so early errors in the retried
                        // doResolve arrive on the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            doResolve(movieId, fileId, movieTitle, startSeconds, callback);
                        }, 2000L);
                    } else if (response.code() == 404) {
                        try {
                            JSONObject json = new JSONObject(bodyStr);
                            String detail = json.optString("detail");
                            callback.onError(detail);
                        } catch (Exception e) {
                            callback.onError("Ошибка");
                        }
                    } else if (response.code() == 429) {
                        try {
                            JSONObject json = new JSONObject(bodyStr);
                            String detail = json.optString("detail");
                            callback.onError("429:" + detail);
                        } catch (Exception e) {
                            callback.onError("429:Ошибка");
                        }
                    } else if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(bodyStr);
                            // Only the "direct" mode is handled; any other mode is reported as an
                            // error rather than resolved.
                            String mode = json.getString("mode");
                            if ("direct".equals(mode)) {
                                String hostIp = json.getString("host_ip");
                                int hostPort = json.getInt("host_port");
                                // Example: a base named "My Films" becomes "My%20Films" so the
                                // space stays inside one path segment.
                                String encodedBasename = Uri.encode(baseName);
                                int savedProfile = prefs.getInt("transcode_profile", 0);
                                int currentConnectId = prefs.getInt("connect_id", 0);
                                String encodedMovieTitle = Uri.encode(movieTitle != null ? movieTitle : "");
                                int profileId = savedProfile;
                                // Profile 0 means no transcoding and skips the extra server check;
                                // any other saved profile is confirmed first and may come back as
                                // 0.
                                if (profileId != 0) {
                                    profileId = checkAndResolveProfile(currentConnectId, savedProfile, token, prefs);
                                }
                                String streamUrl = profileId == 0
                                        ? "http://" + hostIp + ":" + hostPort + "/stream/" + encodedBasename + "/" + fileId
                                                   + "?token=" + token
                                                   + "&movie_title=" + encodedMovieTitle
                                        : "http://" + hostIp + ":" + hostPort + "/stream/" + encodedBasename + "/" + fileId
                                    + "?token=" + token
                                    + "&transcode=" + profileId
                                    + "&connect_id=" + currentConnectId
                                    + "&movie_title=" + encodedMovieTitle
                                    + (startSeconds > 0 ? "&start=" + startSeconds : "");
                                // Clearing the counter after success means a later retry through
                                // doResolve on this instance starts from zero.
                                attempt = 0;
                                callback.onResolved(streamUrl, hostDeviceId, baseName);
                            } else {
                                callback.onError("Неизвестный режим: " + mode);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Ошибка парсинга ответа", e);
                            callback.onError("Ошибка парсинга ответа");
                        }
                    } else {
                        // Other failures show the server's detail when the body is JSON with one,
                        // otherwise the HTTP status code.
                        try {
                            JSONObject json = new JSONObject(bodyStr);
                            String detail = json.optString("detail", "Неизвестная ошибка");
                            callback.onError(detail);
                        } catch (Exception e) {
                            callback.onError("Ошибка сервера: " + response.code());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Ошибка формирования запроса", e);
            callback.onError("Ошибка формирования запроса");
        }
    }

    /**
     * Returns savedProfile only if the server lists it among available profiles for this
     * connection. A failed response, a missing id, or any exception stores 0 as the saved profile
     * and returns 0, so the stream falls back to untranscoded playback. It runs synchronously
     * inside the onResponse callback and blocks that worker thread until the server answers.
     */
    private int checkAndResolveProfile(int connectId, int savedProfile, String token, SharedPreferences prefs) {
        try {
            Request request = new Request.Builder().url(SERVER_URL + "/transcode/profiles/available/" + connectId).get().addHeader("X-Token", token).build();
            try (Response response = this.client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    prefs.edit().putInt("transcode_profile", 0).apply();
                    return 0;
                }
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                JSONArray profiles = json.getJSONArray("profiles");
                boolean found = false;
                // The loop stops at the first profile whose id matches; profiles without an
                // integer id throw and fall into the catch, which resets the profile.
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    if (profile.getInt("id") == savedProfile) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    prefs.edit().putInt("transcode_profile", 0).apply();
                    return 0;
                }
                return savedProfile;
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка проверки профиля транскодирования", e);
            prefs.edit().putInt("transcode_profile", 0).apply();
            return 0;
        }
    }

    public void checkHostOnline(int hostDeviceId, final OnHostStatusCallback callback) {
        String token = AuthStorage.loadToken(this.context);
        if (token == null) {
            callback.onResult(false);
            return;
        }
        // No explicit method is set, so the request is a GET; the device id is sent as a query
        // parameter.
        Request request = new Request.Builder().url(SERVER_URL + "/device/status?device_id=" + hostDeviceId).addHeader("X-Token", token).build();
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    // Any body, including one from an error status, is parsed; a missing is_online
                    // key, unparsable JSON or a network failure all report offline.
                    boolean isOnline = json.optBoolean("is_online", false);
                    callback.onResult(isOnline);
                } catch (Exception e) {
                    callback.onResult(false);
                }
            }
        });
    }
}
