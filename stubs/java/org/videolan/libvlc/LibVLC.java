// Заглушка LibVLC: настоящая библиотека рисует видео через нативные библиотеки Android,
// которые здесь не загружаются. Хранит только параметры запуска.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {
    }
}
