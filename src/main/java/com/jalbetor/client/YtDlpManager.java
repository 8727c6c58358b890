/*
 * Prepares the yt-dlp runtime on a background thread and reports each stage through a
 * ProgressCallback. checkAndUpdate first initializes YoutubeDL, then asks it to update from the
 * stable channel, and ends with onDone or onError. The callbacks run on that worker thread.
 */
package com.jalbetor.client;

import android.content.Context;
import android.util.Log;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;

public class YtDlpManager {

    private static final String TAG = "YtDlpManager";
    private final Context context;

    public interface ProgressCallback {
        void onProgress(int percent, String message);
        void onDone();
        void onError(String error);
    }

    public YtDlpManager(Context context) {
        // Keeps the application context rather than the one passed in, so holding this manager
        // does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    public void checkAndUpdate(ProgressCallback callback) {
        new Thread(() -> {
            try {
                // -1 is passed for stages that have no percentage; 100 follows once the update
                // call returns.
                callback.onProgress(-1, "Инициализация yt-dlp...");
                YoutubeDL.getInstance().init(context);

                callback.onProgress(-1, "Проверка обновлений yt-dlp...");
                YoutubeDL.UpdateStatus status = YoutubeDL.getInstance().updateYoutubeDL(
                        context,
                        YoutubeDL.UpdateChannel._STABLE
                );

                switch (status) {
                    case DONE:
                        callback.onProgress(100, "yt-dlp обновлён");
                        break;
                    case ALREADY_UP_TO_DATE:
                        callback.onProgress(100, "yt-dlp актуален");
                        break;
                    // Any status other than DONE and ALREADY_UP_TO_DATE still counts as ready and
                    // leads to onDone.
                    default:
                        callback.onProgress(100, "yt-dlp готов");
                }

                callback.onDone();
            } catch (YoutubeDLException e) {
                Log.e(TAG, "Ошибка инициализации yt-dlp", e);
                callback.onError("Ошибка yt-dlp: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Неизвестная ошибка", e);
                callback.onError("Ошибка: " + e.getMessage());
            }
        }).start();
    }
}
