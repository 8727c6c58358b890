/*
 * Wraps the auth server's HTTP endpoints for an Android screen: each public call builds a request,
 * runs it on one background thread, and delivers the outcome on the main thread through a callback
 * interface. Login, registration and the email check share one error path, in which a non-2xx body
 * is searched for an error or detail message, with a fixed text as the fallback. A successful
 * device-info update starts a repeating heartbeat on a separate scheduler, which keeps running
 * until stopHeartbeat cancels it or startHeartbeat replaces it. Registration stores the returned
 * token through AuthStorage, while login only hands it to the caller.
 */
package com.jalbetor.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApi {
    private static final String TAG = "AuthApi";
    private static final String BASE_URL = "https://auth-server.example/";
    /**
     * Every request body uses this type, including the empty bodies of the heartbeat and offline
     * calls.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final ExecutorService executor;
    private final Handler handler;
    private final DeviceInfoHelper deviceInfoHelper;
    private final Context context;
    private final Activity activity;
    private SharedPreferences prefs;
    /**
     * The heartbeat scheduler is a separate thread from the request executor, so periodic beats
     * never wait behind queued auth requests, and auth requests never wait behind beats.
     */
    private final ScheduledExecutorService heartbeatScheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> heartbeatFuture;
    /**
     * This value is both the initial delay and the gap between runs, so the first beat goes out 60
     * seconds after startHeartbeat, not at once.
     */
    private static final int HEARTBEAT_INTERVAL_SECONDS = 60; // 1 минута
    /**
     * Set by startHeartbeat and cleared by stopHeartbeat; sendHeartbeat reads it on every run and
     * returns at once while it is null.
     */
    private String heartbeatToken;

    public AuthApi(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // Connect, read and write each time out after 30 seconds, and only HTTP/1.1 is offered.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

        // A single thread runs the requests one at a time in submission order, so a logout
        // submitted after a login waits until the login finishes.
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        this.prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        this.deviceInfoHelper = new DeviceInfoHelper(context);
    }

    /**
     * Device data from DeviceInfoHelper forms the base object and the credentials are added on
     * top, so any email or password key already in it is overwritten; the token goes to the
     * callback and is not stored here.
     */
    public void login(String email, String password, AuthCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject json = deviceInfoHelper.getDeviceData();
                json.put("email", email);
                json.put("password", password);

                RequestBody body = RequestBody.create(json.toString(), JSON);

                Request request = new Request.Builder()
                        .url(BASE_URL + "login")
                        .post(body)
                        .header("User-Agent", "Jalbetor/1.0")
                        .build();

                // Выполняем запрос
                Response response = client.newCall(request).execute();
                // The body can be read only once, so it is buffered into a string; a missing body
                // becomes an empty string, which then fails JSON parsing and falls through to the
                // fixed messages.
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    try {
                        JSONObject err = new JSONObject(responseBody);
                        // The message comes from the error key first, then from detail, then from
                        // the fixed text; for example, a body of {"detail":"x"} yields "x".
                        String msg = err.optString("error", err.optString("detail", "Ошибка сервера"));
                        postError(callback, msg);
                    } catch (JSONException e) {
                        postError(callback, "Ошибка сервера");
                    }
                    return;
                }

                JSONObject obj = new JSONObject(responseBody);
                // A missing token key yields null, and the next check also rejects an empty
                // string, so only a non-empty token reaches onSuccess.
                String token = obj.optString("token", null);

                if (token == null || token.isEmpty()) {
                    postError(callback, "Пустой ответ сервера");
                    return;
                }

                postSuccess(callback, token);

            } catch (IOException e) {
                // IOException covers failed connections and the 30-second timeouts, and its
                // message is appended to the text shown to the user.
                Log.e(TAG, "Login IOException: " + e.getMessage(), e);
                postError(callback, "Ошибка соединения: " + e.getMessage());
            } catch (JSONException e) {
                Log.e(TAG, "Login JSONException: " + e.getMessage(), e);
                postError(callback, "Ошибка обработки ответа");
            }
        });
    }

    public void register(String username, String email, String password, AuthCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject json = deviceInfoHelper.getDeviceData();

                // A null username is sent as an empty string, while email and password are put as
                // given.
                json.put("username", username != null ? username : "");
                json.put("email", email);
                json.put("password", password);

                RequestBody body = RequestBody.create(json.toString(), JSON);
                Request request = new Request.Builder()
                        .url(BASE_URL + "register")
                        .post(body)
                        .header("User-Agent", "Jalbetor/1.0")
                        .build();

                Response response = client.newCall(request).execute();
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    try {
                        JSONObject err = new JSONObject(responseBody);
                        String msg = err.optString("error", err.optString("detail", "Ошибка сервера"));
                        postError(callback, msg);
                    } catch (JSONException e) {
                        postError(callback, "Ошибка сервера");
                    }
                    return;
                }

                JSONObject obj = new JSONObject(responseBody);
                String token = obj.optString("token", null);

                if (token == null || token.isEmpty()) {
                    postError(callback, "Пустой ответ сервера");
                    return;
                }

                // The token is saved before the callback is posted, so the save step has already
                // been called by the time onSuccess runs.
                AuthStorage.saveToken(context, token);
                postSuccess(callback, token);

            } catch (IOException | JSONException e) {
                Log.e(TAG, "Register failed", e);
                postError(callback, "Ошибка соединения");
            }
        });
    }

    public void isEmailAvailable(String email, AuthCallback callback) {
        // A blank email is rejected before any thread work, but postError still goes through the
        // main-thread handler, so the callback is asynchronous even in this case.
        if (email == null || email.trim().isEmpty()) {
            postError(callback, "Пустой email");
            return;
        }

        executor.execute(() -> {
            try {
                // Encoding keeps characters such as + and @ from altering the query; for example,
                // a+b@x becomes a%2Bb%40x.
                String url = BASE_URL + "auth/check?email=" + URLEncoder.encode(email, "UTF-8");
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .header("User-Agent", "Jalbetor/1.0")
                        .build();

                Response response = client.newCall(request).execute();
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    try {
                        JSONObject error = new JSONObject(responseBody);
                        String msg = error.optString("error", error.optString("detail", "Ошибка сервера"));
                        postError(callback, msg);
                    } catch (JSONException e) {
                        postError(callback, "Ошибка сервера");
                    }
                    return;
                }

                JSONObject json = new JSONObject(responseBody);
                // Availability depends only on ok being true; a missing or false ok reports the
                // server's error text, and success passes a null token.
                if (json.optBoolean("ok", false)) {
                    postSuccess(callback, null);
                } else {
                    postError(callback, json.optString("error", "Неизвестная ошибка"));
                }

            } catch (IOException | JSONException e) {
                Log.e(TAG, "Email check failed", e);
                postError(callback, "Ошибка соединения");
            }
        });
    }

    // =============================================
// МЕТОД ДЛЯ ОБНОВЛЕНИЯ ДАННЫХ УСТРОЙСТВА
// =============================================
    /**
     * Обновляет данные устройства на сервере
     */
    public void updateDeviceInfo(String token, SimpleCallback callback) {
        // The device payload is sent without device_uicode, and the token travels in the X-Token
        // header instead of the body.
        executor.execute(() -> {
            try {
                JSONObject json = deviceInfoHelper.getDeviceData();
                // Убираем device_uicode
                json.remove("device_uicode");

                RequestBody body = RequestBody.create(json.toString(), JSON);

                Request request = new Request.Builder()
                        .url(BASE_URL + "device/update-info")
                        .post(body)
                        .header("X-Token", token)
                        .header("User-Agent", "Jalbetor/1.0")
                        .build();

                Response response = client.newCall(request).execute();
                String responseBody = response.body() != null ? response.body().string() : "";

                // The heartbeat starts only after a 2xx response; startHeartbeat is synchronized,
                // so calling it from this executor thread does not interleave with stop or restart
                // calls made from other threads.
                if (response.isSuccessful()) {
                    // Запускаем heartbeat только после успешного обновления инфы
                    startHeartbeat(token);
                    postSuccess(callback, "Device info updated");
                } else {
                    postError(callback, "Failed: " + response.code());
                }

            } catch (Exception e) {
                // Any exception, including runtime ones, becomes an error text with its message,
                // and the heartbeat is not started.
                postError(callback, "Error: " + e.getMessage());
            }
        });
    }

    /**
     * stopHeartbeat clears heartbeatToken, so the new token has to be assigned after that call, or
     * the first run would find null and skip.
     */
    private synchronized void startHeartbeat(String token) {
        stopHeartbeat();
        this.heartbeatToken = token;
        // With a fixed delay, each run is timed from the end of the previous one, so a slow
        // request delays later beats instead of overlapping them; sendHeartbeat catches everything
        // because an escaping exception would suppress all further runs.
        this.heartbeatFuture = heartbeatScheduler.scheduleWithFixedDelay(
                this::sendHeartbeat,
                HEARTBEAT_INTERVAL_SECONDS,
                HEARTBEAT_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
        Log.d(TAG, "[HEARTBEAT] Запущен, интервал " + HEARTBEAT_INTERVAL_SECONDS + " сек");
    }

    private void sendHeartbeat() {
        // The token can be cleared by stopHeartbeat after a run has already been dispatched, and
        // this check turns such a run into a no-op.
        if (heartbeatToken == null) return;

        try {
            Request request = new Request.Builder()
                    .url(BASE_URL + "device/heartbeat")
                    .post(RequestBody.create("", JSON))
                    .header("X-Token", heartbeatToken)
                    .header("User-Agent", "Jalbetor/1.0")
                    .build();

            Response response = client.newCall(request).execute();
            // The result is only logged; an HTTP failure does not stop or change the schedule.
            if (response.isSuccessful()) {
                String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                Log.d(TAG, "[HEARTBEAT] ✅ OK - " + time);
            } else {
                Log.w(TAG, "[HEARTBEAT] ⚠️ HTTP " + response.code());
            }
            response.close();

        } catch (Exception e) {
            Log.e(TAG, "[HEARTBEAT] ❌ Ошибка: " + e.getMessage());
        }
    }

    // Разовая отправка heartbeat по сохранённому токену
    public static void sendHeartbeat(Context context) {
        // This one-off static variant takes its token from AuthStorage and does nothing when none
        // is stored; it builds a default OkHttpClient and a plain thread, so the timeouts and
        // executors of this class do not apply.
        String token = AuthStorage.loadToken(context);
        if (token == null) return;

        OkHttpClient client = new OkHttpClient();

        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url(BASE_URL + "device/heartbeat")
                        .post(RequestBody.create("", JSON))
                        .header("X-Token", token)
                        .header("User-Agent", "Jalbetor/1.0")
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    Log.d(TAG, "[HEARTBEAT] ✅ OK");
                } else {
                    Log.w(TAG, "[HEARTBEAT] ⚠️ HTTP " + response.code());
                }
                response.close();
            } catch (Exception e) {
                Log.e(TAG, "[HEARTBEAT] Ошибка: " + e.getMessage());
            }
        }).start();
    }

    /**
     * The heartbeat restarts only when there is no future or it is cancelled or done; a live
     * schedule is left as is, even if the token passed in differs from the one in use.
     */
    public synchronized void restartHeartbeatIfNeeded(String token) {
        if (heartbeatFuture == null || heartbeatFuture.isCancelled() || heartbeatFuture.isDone()) {
            Log.d(TAG, "[HEARTBEAT] Перезапускаем после возобновления");
            startHeartbeat(token);
        }
    }

    public synchronized void stopHeartbeat() {
        // cancel(false) lets a beat that is already sending finish, but no later run is scheduled;
        // the future is nulled so restartHeartbeatIfNeeded sees that nothing is running.
        if (heartbeatFuture != null && !heartbeatFuture.isCancelled()) {
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
            Log.d(TAG, "[HEARTBEAT] Остановлен");
        }
        // The token is cleared even when no future exists, so any run that still fires returns
        // early.
        heartbeatToken = null;
    }

    public interface SimpleCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    /**
     * A null callback is tolerated here, but the AuthCallback, profile and logout posting methods
     * have no null check and need a non-null callback.
     */
    private void postSuccess(SimpleCallback callback, String message) {
        handler.post(() -> {
            if (callback != null) callback.onSuccess(message);
        });
    }

    private void postError(SimpleCallback callback, String error) {
        handler.post(() -> {
            if (callback != null) callback.onError(error);
        });
    }

    /**
     * A non-2xx status gives an error object that holds only the code, for example {"code":401},
     * while any exception, including a body that fails to parse, gives a null error; this lets
     * callers tell an HTTP rejection from a transport or parse failure.
     */
    public void tryGetProfile(String token, AuthProfileCallback callback) {
        executor.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url(BASE_URL + "me")
                        .get()
                        .header("X-Token", token)
                        .header("User-Agent", "Jalbetor/1.0")
                        .build();

                Response response = client.newCall(request).execute();
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    JSONObject err = new JSONObject();
                    err.put("code", response.code());
                    postProfileError(callback, err);
                    return;
                }

                JSONObject json = new JSONObject(responseBody);
                postProfileSuccess(callback, json);

            } catch (Exception e) {
                postProfileError(callback, null);
            }
        });
    }

    public interface LogoutCallback {
        void onSuccess();
    }

    /**
     * The offline call and the logout request run one after the other on the executor thread, and
     * onSuccess is posted whether or not either one succeeds, so the caller always continues.
     */
    public void logout(String token, LogoutCallback callback) {
        executor.execute(() -> {
            try {
                markDeviceOffline(token);

                JSONObject json = new JSONObject();
                json.put("token", token);

                RequestBody body = RequestBody.create(json.toString(), JSON);
                Request request = new Request.Builder()
                        .url(BASE_URL + "logout")
                        .post(body)
                        .header("User-Agent", "Jalbetor/1.0")
                        .build();

                // The response is closed without being read, and its status is ignored.
                client.newCall(request).execute().close();
                postLogoutSuccess(callback);

            } catch (Exception e) {
                Log.e(TAG, "Logout failed", e);
                postLogoutSuccess(callback);
            }
        });
    }

    /**
     * Runs on the caller's thread; logout calls it from the executor thread, and any failure is
     * only logged, never passed on to the caller.
     */
    public void markDeviceOffline(String token) {
        Log.d(TAG, "markDeviceOffline called");
        try {
            Request request = new Request.Builder()
                    .url(BASE_URL + "device/offline")
                    .post(RequestBody.create("", JSON))
                    .addHeader("X-Token", token)
                    .build();

            Response response = client.newCall(request).execute();
            Log.d(TAG, "markDeviceOffline: HTTP " + response.code() + " " + response.body().string());
            response.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to mark device offline: " + e.getMessage());
        }
    }

    private void postLogoutSuccess(LogoutCallback callback) {
        handler.post(callback::onSuccess);
    }

    /**
     * Each of these posting methods defers the call to the main looper, so callbacks may touch UI
     * state.
     */
    private void postSuccess(AuthCallback callback, String token) {
        handler.post(() -> callback.onSuccess(token));
    }

    private void postError(AuthCallback callback, String error) {
        handler.post(() -> callback.onError(error));
    }

    private void postProfileSuccess(AuthProfileCallback callback, JSONObject profile) {
        handler.post(() -> callback.onSuccess(profile));
    }

    private void postProfileError(AuthProfileCallback callback, JSONObject error) {
        handler.post(() -> callback.onError(error));
    }

    /**
     * onSuccess gets the token from login and register, and null from the email check.
     */
    public interface AuthCallback {
        void onSuccess(String token);
        void onError(String error);
    }

    /**
     * onError gets either an object holding the HTTP code or null when the request failed or the
     * body could not be parsed.
     */
    public interface AuthProfileCallback {
        void onSuccess(JSONObject profile);
        void onError(JSONObject error);
    }
}
