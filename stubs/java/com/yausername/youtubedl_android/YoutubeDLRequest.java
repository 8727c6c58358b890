// Заглушка youtubedl-android: адрес и параметры одного запуска.
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

/**
 * Options form one flat list in call order, each argument right after its option.
 */
public class YoutubeDLRequest {
    final String url;
    final List<String> options = new ArrayList<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addOption(String option) {
        options.add(option);
        return this;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        options.add(option);
        options.add(argument);
        return this;
    }
}
