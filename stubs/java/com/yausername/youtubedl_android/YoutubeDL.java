// Заглушка youtubedl-android: настоящая библиотека запускает сборку Python для Android, а чтобы
// получить адрес ролика, нужен настоящий YouTube; здесь нет ни того, ни другого. execute читает
// страницу ролика у замены YouTube в заглушке бэкенда (имя www.youtube.com ведёт туда через
// hosts-файл JVM) и, как yt-dlp с -g, печатает прямые адреса медиа, по одному в строке.
// init и updateYoutubeDL ничего не устанавливают.
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeDL {
    public enum UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    public enum UpdateChannel { _STABLE }

    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static final Pattern MEDIA_URL = Pattern.compile("\"url\":\\s*\"([^\"]+)\"");

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    public void init(Context context) throws YoutubeDLException {
    }

    public UpdateStatus updateYoutubeDL(Context context, UpdateChannel channel) throws YoutubeDLException {
        return UpdateStatus.ALREADY_UP_TO_DATE;
    }

    /**
     * Only requests carrying -g are served, and processId is ignored. The library, by contrast,
     * passes every option on to yt-dlp and tracks the running process by that id.
     */
    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId) throws YoutubeDLException {
        if (!request.options.contains("-g")) throw new YoutubeDLException("Заглушка выполняет только -g");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new YoutubeDLException("ERROR: " + request.url + ": Video unavailable");
            }
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            StringBuilder out = new StringBuilder();
            Matcher m = MEDIA_URL.matcher(page);
            while (m.find()) out.append(m.group(1)).append('\n');
            if (out.length() == 0) throw new YoutubeDLException("ERROR: " + request.url + ": no video formats found");
            // Stderr is always empty here.
            return new YoutubeDLResponse(out.toString(), "");
        } catch (IOException e) {
            throw new YoutubeDLException(e);
        }
    }
}
