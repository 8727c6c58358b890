/*
 * Keeps a local copy of one host device's SQLite database and its poster images in step with a
 * remote service, all on a background thread. sync first asks the server, through needsUpdate,
 * whether the SHA-256 of an existing local copy is stale. When it is stale or missing,
 * downloadBase fetches the file into the cache directory and renames it into place. Next the
 * movies table is read to fetch any posters not yet on disk, and finally the paths and ids go to
 * shared preferences. Each request carries the token from AuthStorage, and SyncCallback receives
 * all progress and results.
 */
package com.jalbetor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one host device, base name and connection id, and its fields do not
 * change after construction.
 */
public class BaseUpdater {

    private static final String TAG = "BaseUpdater";
    private static final String PREFS_NAME = "prefs";
    private static final String BASE_URL = "https://media-sync.example";

    private final Context context;
    /**
     * Connect and write give up after 30 seconds, but a stalled read waits up to 180 seconds; only
     * HTTP/1.1 is negotiated.
     */
    private final OkHttpClient client;
    private final int connectId;
    private final int hostDeviceId;
    private final String baseName;

    public BaseUpdater(Context context, int hostDeviceId, String baseName, int connectId) {
        // Holding the application context keeps a long download from retaining a caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
        this.hostDeviceId = hostDeviceId;
        this.baseName = baseName;
        this.connectId = connectId;
    }

    /**
     * Главный метод синхронизации — скачивает базу и постеры
     */
    public void sync(SyncCallback callback) {
        // Each call starts a new plain thread, and every callback method runs on it rather than on
        // the main thread. Two overlapping syncs on the same instance would write the same temp
        // and target files.
        new Thread(() -> {
            try {
                Log.d(TAG, "=== Начало синхронизации ===");
                Log.d(TAG, "hostDeviceId=" + hostDeviceId +
                        ", baseName=" + baseName);

                // Локальные пути
                File baseDir = new File(context.getFilesDir(), "bases/" + hostDeviceId);
                File baseFile = new File(baseDir, baseName);

                // ── Шаг 1: проверяем версию базы ────────────────────
                boolean needUpdate = true;
                // With no local file, needUpdate stays true and the server is not asked about the
                // hash.
                if (baseFile.exists()) {
                    // A missing token, an HTTP error or a malformed reply makes needsUpdate throw,
                    // which aborts the whole sync through the catch below.
                    needUpdate = needsUpdate(baseFile);

                    if (!needUpdate) {
                        Log.d(TAG, "База актуальна, скачивание не требуется");
                    }
                }

                // ── Шаг 2: скачиваем базу если нужно ───────────────
                if (needUpdate) {
                    baseDir.mkdirs();
                    downloadBase(baseFile, callback);

                    if (!baseFile.exists()) {
                        callback.onError("База не была скачана");
                        return;
                    }
                }

                // ── Шаг 3: скачиваем постеры из базы ───────────────
                downloadPosters(baseFile, callback);

                // ── Шаг 4: сохраняем prefs ─────────────────────────
                savePrefs(baseDir);

                Log.d(TAG, "=== Синхронизация завершена ===");
                // Failed posters do not stop the run, so onComplete is reached whenever the base
                // exists and no exception escaped.
                callback.onComplete();

            } catch (Exception e) {
                Log.e(TAG, "Ошибка синхронизации: " + e.getMessage(), e);
                // getMessage() can be null, so onError may receive null. An exception thrown by
                // onProgress also ends the run here.
                callback.onError(e.getMessage());
            }
        }).start();
    }

    /**
     * Проверяет онлайн-статус хоста
     */
    private boolean checkHostOnlineSync() {
        // Returns false for a missing token, a non-2xx reply, an absent field or any exception, so
        // an offline host and an unreachable server look the same.
        String token = AuthStorage.loadToken(context);
        if (token == null) return false;

        String url = "https://files.media-sync.example/device/status?device_id=" + hostDeviceId;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-Token", token)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                return json.optBoolean("is_online", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка проверки статуса хоста: " + e.getMessage());
        }
        return false;
    }

    /**
     * Проверяет нужно ли обновлять базу через /bases/check_hash
     */
    private boolean needsUpdate(File baseFile) throws IOException {

        // The whole local file is hashed before contacting the server; null means it could not be
        // read.
        String clientHash = calculateFileHash(baseFile);
        if (clientHash == null) {
            Log.w(TAG, "Не удалось вычислить хэш — считаем что нужно обновление");
            return true;
        }

        Log.d(TAG, "Локальный хэш: " + clientHash);

        String token = AuthStorage.loadToken(context);
        // Unlike a hash failure, a missing token is an error rather than a reason to download.
        if (token == null) throw new IOException("Не авторизован");

        // The body looks like
        // {"connect_id":3,"host_device_id":7,"basename":"x.db","client_hash":"<64 hex chars>"}.
        JSONObject body = new JSONObject();
        try {
            body.put("connect_id",    connectId);
            body.put("host_device_id", hostDeviceId);
            body.put("basename",      baseName);
            body.put("client_hash",   clientHash);
        } catch (JSONException e) {
            throw new IOException("Ошибка формирования запроса: " + e.getMessage());
        }

        Request request = new Request.Builder()
                .url(BASE_URL + "/bases/check_hash")
                .post(RequestBody.create(body.toString(),
                        MediaType.parse("application/json; charset=utf-8")))
                .addHeader("X-Token", token)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Ошибка сервера при проверке хэша: " + response.code());
            }
            String responseBody = response.body().string();
            Log.d(TAG, "Ответ сервера (check_hash): " + responseBody);

            JSONObject json = new JSONObject(responseBody);
            // getBoolean throws when the key is absent or not a boolean, so a malformed reply
            // aborts the sync instead of defaulting either way.
            return json.getBoolean("update_needed");

        } catch (JSONException e) {
            throw new IOException("Ошибка парсинга ответа: " + e.getMessage());
        }
    }

    /**
     * Скачивает базу
     * GET /files/request/{hostDeviceId}/{fileName}
     */
    private void downloadBase(File baseFile, SyncCallback callback) throws IOException {
        Log.d(TAG, "Скачиваем базу: " + baseName);

        String token = AuthStorage.loadToken(context);
        if (token == null) throw new IOException("Не авторизован");

        // baseName is placed into the path without escaping.
        String url = "https://files.media-sync.example/files/request/" + hostDeviceId + "/" + baseName;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-Token", token)
                .get()
                .build();

        // Writing to the cache first means a failed transfer never touches the existing base; a
        // partial temp file is removed on stream errors.
        File tempFile = new File(context.getCacheDir(), baseName + ".tmp");

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Ошибка скачивания базы: HTTP " + response.code());
            }
            if (response.body() == null) {
                throw new IOException("Пустое тело ответа");
            }

            // OkHttp reports -1 when the length is unknown, and that -1 is passed on as the total
            // in progress calls.
            long totalBytes = response.body().contentLength();
            long downloaded = 0;

            if (tempFile.exists()) tempFile.delete();

            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(tempFile)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                    downloaded += bytesRead;
                    // Progress fires after every read, at most 8192 bytes each, so a 20000-byte
                    // base gives at least three calls, ending with 20000.
                    callback.onProgress("base", downloaded, totalBytes, "");
                }
                output.flush();
            } catch (IOException e) {
                if (tempFile.exists()) tempFile.delete();
                throw e;
            }

            // The old base is deleted before the rename; if the rename then fails, neither file
            // remains and the next sync downloads from scratch.
            if (baseFile.exists()) baseFile.delete();
            if (!tempFile.renameTo(baseFile)) {
                if (tempFile.exists()) tempFile.delete();
                throw new IOException("Не удалось сохранить файл базы");
            }

            Log.d(TAG, "База скачана: " + baseFile.getAbsolutePath());
        }
    }

    /**
     * Скачивает постеры из БД
     * GET /files/request/{hostDeviceId}/{posterFileName}
     */
    private void downloadPosters(File baseFile, SyncCallback callback) throws IOException {
        Log.d(TAG, "Проверяем постеры...");

        // This path must match the one savePrefs stores.
        File postersDir = new File(context.getFilesDir(), "posters/" + hostDeviceId);
        postersDir.mkdirs();

        String token = AuthStorage.loadToken(context);
        if (token == null) throw new IOException("Не авторизован");

        // Читаем список постеров из базы (сразу закрываем БД)
        List<String[]> posters = new ArrayList<>(); // [title, poster]
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            // The file is opened read-only. A file that is not a valid database, or one without
            // the expected table, throws an unchecked SQLiteException that reaches sync's catch.
            db = SQLiteDatabase.openDatabase(
                    baseFile.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY
            );

            // Requires a movies table with title and poster columns; rows with a null or empty
            // poster are skipped.
            cursor = db.rawQuery(
                    "SELECT title, poster FROM movies " +
                            "WHERE poster IS NOT NULL AND poster != ''",
                    null
            );

            while (cursor.moveToNext()) {
                String title  = cursor.getString(0);
                String poster = cursor.getString(1);

                // Пропускаем если постер уже есть
                File posterFile = new File(postersDir, poster);
                // The canonical-path check drops names such as "../x" that would resolve outside
                // postersDir; such rows are logged and skipped.
                if (!isInsideDir(postersDir, posterFile)) {
                    Log.w(TAG, "Недопустимое имя постера: " + poster);
                    continue;
                }
                // Only missing files are queued, so a poster changed on the host under the same
                // name is not fetched again.
                if (!posterFile.exists()) {
                    posters.add(new String[]{title, poster});
                }
            }

        } finally {
            // Закрываем БД сразу после чтения!
            if (cursor != null) cursor.close();
            // The database is closed before any network download begins, so the file is not held
            // open during the loop.
            if (db != null)     db.close();
        }

        Log.d(TAG, "Постеров для скачивания: " + posters.size());

        if (posters.isEmpty()) {
            Log.d(TAG, "Все постеры уже на устройстве");
            return;
        }

        int total = posters.size();
        int current = 0;

        for (String[] posterInfo : posters) {
            String title  = posterInfo[0];
            String poster = posterInfo[1];

            // current counts successes only, so with five posters and the second failing, progress
            // reports 1, 1, 2, 3, 4 of 5.
            boolean ok = downloadPoster(token, poster, postersDir);
            if (ok) current++;

            // The movie title travels in the fileName argument of the callback.
            callback.onProgress("posters", current, total, title);

            Log.d(TAG, (ok ? "✅" : "⚠️") + " " + poster +
                    " (" + current + "/" + total + ")");
        }

        Log.d(TAG, "Постеры завершены: " + current + "/" + total);
    }

    /**
     * Скачивает один постер
     * GET /files/request/{hostDeviceId}/{fileName}
     */
    private boolean downloadPoster(String token, String fileName, File postersDir) {
        try {
            // The poster name is inserted into the URL path without escaping.
            String url = "https://files.media-sync.example/files/request/" + hostDeviceId + "/" + fileName;
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-Token", token)
                    .get()
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return false;

                File posterFile = new File(postersDir, fileName);
                // The name is checked again here because this method takes the raw name from the
                // database; the check runs after the response has arrived.
                if (!isInsideDir(postersDir, posterFile)) return false;

                // Сохраняем во временный файл чтобы не тереть существующий при ошибке
                File tempFile = new File(postersDir, fileName + ".tmp");

                try (InputStream input = response.body().byteStream();
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();
                }

                // Переименовываем только после успешного закрытия потока
                if (posterFile.exists()) posterFile.delete();
                // The result of renameTo is this poster's success flag.
                return tempFile.renameTo(posterFile);
            }

        } catch (Exception e) {
            // Every exception is caught so that one poster cannot abort the batch.
            Log.e(TAG, "Ошибка скачивания постера " + fileName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The trailing separator stops sibling prefixes from matching: for dir /f/posters/12 the base
     * is "/f/posters/12/", so "/f/posters/123/a" is rejected, and so is the directory itself.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void savePrefs(File baseDir) {
        // This is the same "prefs" file where DeviceInfoHelper keeps the launch count and device
        // id.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        File postersDir = new File(context.getFilesDir(), "posters/" + hostDeviceId);

        // apply() updates the in-memory values at once and writes to disk asynchronously.
        prefs.edit()
                .putInt("connect_id", connectId)
                .putInt("host_device_id", hostDeviceId)
                .putString("base_dir", baseDir.getAbsolutePath())
                .putString("base_name", baseName)
                .putString("posters", postersDir.getAbsolutePath())
                .apply();

        Log.d(TAG, "Prefs сохранены");
    }

    // ==================== ХЭШ ====================

    public static String calculateFileHash(File file) {
        try {
            // SHA-256 is required on every Java platform, so in practice failures come from
            // reading the file.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff turns the signed byte into 0..255: -1 becomes "ff", and 10
                // becomes "a", padded to "0a". The result is 64 lowercase hex characters.
                String h = Integer.toHexString(0xff & b);
                if (h.length() == 1) hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.e(TAG, "Ошибка вычисления хэша: " + e.getMessage());
            // needsUpdate treats null as "download again".
            return null;
        }
    }

    /**
     * During sync the step is "base", with byte counts and an empty name, or "posters", with
     * success counts and the movie title. onComplete ends a successful run, and onError reports
     * any failure.
     */
    public interface SyncCallback {
        void onProgress(String currentStep, long current, long total, String fileName);
        void onError(String message);
        void onComplete();
    }
}
