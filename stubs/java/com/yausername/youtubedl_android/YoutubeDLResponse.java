// Заглушка youtubedl-android: вывод одного запуска, как его печатает yt-dlp.
package com.yausername.youtubedl_android;

public class YoutubeDLResponse {
    private final String out;
    private final String err;

    YoutubeDLResponse(String out, String err) {
        this.out = out;
        this.err = err;
    }

    public String getOut() {
        return out;
    }

    public String getErr() {
        return err;
    }
}
