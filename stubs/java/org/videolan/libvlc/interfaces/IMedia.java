// Заглушка LibVLC: описание видеодорожки (размер кадра из ответа стрим-ноды).
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class VideoTrack {
        public int width;
        public int height;
    }
}
