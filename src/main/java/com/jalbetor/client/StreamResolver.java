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
    private int attempt = 0;
    private final Context context;
    private final OkHttpClient client;

    public interface OnHostStatusCallback {
        void onResult(boolean isOnline);
    }

    public interface ResolveCallback {
        void onError(String message);

        void onResolved(String streamUrl, int hostDeviceId, String basename);
    }

    public StreamResolver(Context context, OkHttpClient client) {
        this.context = context.getApplicationContext();
        this.client = client;
    }

    public void resolve(int movieId, int fileId, String movieTitle, int startSeconds, ResolveCallback callback) {
        this.attempt = 0;
        doResolve(movieId, fileId, movieTitle, startSeconds, callback);
    }

    private void doResolve(int movieId, int fileId, String movieTitle, int startSeconds, ResolveCallback callback) {
        int i = this.attempt;
        if (i > 2) {
            this.attempt = 0;
            callback.onError("Не удалось подключиться к хосту");
            return;
        }
        int iMovieIdForResolve = movieId;
        int iFileIdForResolve = fileId;
        String sMovieTitleForResolve = movieTitle;
        int iStartSecondsForResolve = startSeconds;

        SharedPreferences prefs = this.context.getSharedPreferences("prefs", 0);
        int connectId2 = prefs.getInt("connect_id", -1);
        int hostDeviceId = prefs.getInt("host_device_id", -1);
        String baseName = prefs.getString("base_name", "");
        if (connectId2 == -1 || hostDeviceId == -1 || baseName.isEmpty()) {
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
            body.put("connect_id", connectId2);
            body.put("host_device_id", hostDeviceId);
            body.put("movie_id", iMovieIdForResolve);
            body.put("file_id", iFileIdForResolve);
            body.put("base_name", baseName);
            RequestBody requestBody = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
            Request request = new Request.Builder().url("https://stream-api.example/stream/start").post(requestBody).addHeader("X-Token", token).build();
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError("Ошибка сети: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String bodyStr = response.body().string();
                    if (response.code() == 403 && StreamResolver.this.attempt < 2) {
                        // Send a heartbeat and retry the request after a short delay
                        StreamResolver.this.attempt++;
                        AuthApi.sendHeartbeat(StreamResolver.this.context);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            StreamResolver.this.doResolve(iMovieIdForResolve, iFileIdForResolve, sMovieTitleForResolve, iStartSecondsForResolve, callback);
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
                            JSONObject json2 = new JSONObject(bodyStr);
                            String detail2 = json2.optString("detail");
                            callback.onError("429:" + detail2);
                        } catch (Exception e2) {
                            callback.onError("429:Ошибка");
                        }
                    } else if (response.isSuccessful()) {
                        try {
                            JSONObject json3 = new JSONObject(bodyStr);
                            String mode = json3.getString("mode");
                            if ("direct".equals(mode)) {
                                String hostIp = json3.getString("host_ip");
                                int hostPort = json3.getInt("host_port");
                                String encodedBasename = Uri.encode(baseName);
                                SharedPreferences prefs2 = StreamResolver.this.context.getSharedPreferences("prefs", 0);
                                int savedProfile = prefs2.getInt("transcode_profile", 0);
                                int connectId3 = prefs2.getInt("connect_id", 0);
                                String sMovieTitleForResolve2 = sMovieTitleForResolve;
                                String encodedMovieTitle = Uri.encode(sMovieTitleForResolve2 != null ? sMovieTitleForResolve2 : "");
                                int profileId = savedProfile;
                                if (profileId != 0) {
                                    profileId = StreamResolver.this.checkAndResolveProfile(connectId3, savedProfile, token, prefs2);
                                }
                                String streamUrl = profileId == 0
                                        ? "http://" + hostIp + ":" + hostPort + "/stream/" + encodedBasename + "/" + iFileIdForResolve
                                                   + "?token=" + token
                                                   + "&movie_title=" + encodedMovieTitle
                                        : "http://" + hostIp + ":" + hostPort + "/stream/" + encodedBasename + "/" + iFileIdForResolve
                                    + "?token=" + token
                                    + "&transcode=" + profileId
                                    + "&connect_id=" + connectId3
                                    + "&movie_title=" + encodedMovieTitle
                                    + (iStartSecondsForResolve > 0 ? "&start=" + iStartSecondsForResolve : "");
                                StreamResolver.this.attempt = 0;
                                callback.onResolved(streamUrl, hostDeviceId, baseName);
                            } else {
                                callback.onError("Неизвестный режим: " + mode);
                            }
                        } catch (Exception e3) {
                            Log.e(StreamResolver.TAG, "Ошибка парсинга ответа", e3);
                            callback.onError("Ошибка парсинга ответа");
                        }
                    } else {
                        try {
                            JSONObject json4 = new JSONObject(bodyStr);
                            String detail2 = json4.optString("detail", "Неизвестная ошибка");
                            callback.onError(detail2);
                        } catch (Exception e4) {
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

    private int checkAndResolveProfile(int connectId, int savedProfile, String token, SharedPreferences prefs) {
        try {
            Request request = new Request.Builder().url("https://stream-api.example/transcode/profiles/available/" + connectId).get().addHeader("X-Token", token).build();
            try (Response response = this.client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    prefs.edit().putInt("transcode_profile", 0).apply();
                    return 0;
                }
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                JSONArray profiles = json.getJSONArray("profiles");
                boolean found = false;
                int i = 0;
                while (true) {
                    if (i < profiles.length()) {
                        JSONObject profile = profiles.getJSONObject(i);
                        if (profile.getInt("id") != savedProfile) {
                            i++;
                        } else {
                            found = true;
                            break;
                        }
                    } else {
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
        Request request = new Request.Builder().url("https://stream-api.example/device/status?device_id=" + hostDeviceId).addHeader("X-Token", token).build();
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
                    boolean isOnline = json.optBoolean("is_online", false);
                    callback.onResult(isOnline);
                } catch (Exception e) {
                    callback.onResult(false);
                }
            }
        });
    }
}
