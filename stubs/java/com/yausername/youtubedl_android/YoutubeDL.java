// Замена youtubedl-android: настоящая библиотека запускает сборку Python для Android, которая
// здесь не работает. Эта передаёт работу команде yt-dlp из пакетов Debian.
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class YoutubeDL {
    public enum UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    public enum UpdateChannel { _STABLE }

    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static final String COMMAND = "yt-dlp";

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    /** Проверяет, что команда yt-dlp запускается. */
    public void init(Context context) throws YoutubeDLException {
        run(List.of("--version"));
    }

    /** Пакет Debian обновляет apt, поэтому здесь только проверяется, что версия есть. */
    public UpdateStatus updateYoutubeDL(Context context, UpdateChannel channel) throws YoutubeDLException {
        run(List.of("--version"));
        return UpdateStatus.ALREADY_UP_TO_DATE;
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId) throws YoutubeDLException {
        return run(request.buildCommand());
    }

    private YoutubeDLResponse run(List<String> args) throws YoutubeDLException {
        List<String> command = new ArrayList<>();
        command.add(COMMAND);
        command.addAll(args);
        try {
            Process process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            int code = process.waitFor();
            errReader.join();
            String stderr = err.toString(StandardCharsets.UTF_8);
            if (code != 0) {
                throw new YoutubeDLException(stderr.isEmpty() ? COMMAND + " завершился с кодом " + code : stderr.trim());
            }
            return new YoutubeDLResponse(out.toString(StandardCharsets.UTF_8), stderr);
        } catch (IOException e) {
            throw new YoutubeDLException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new YoutubeDLException(e);
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (InputStream stream = in) {
            stream.transferTo(out);
        } catch (IOException ignored) {
        }
    }
}
