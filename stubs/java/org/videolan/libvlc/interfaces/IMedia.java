// Заглушка LibVLC: описание видеодорожки; заглушка дорожек не сообщает.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class VideoTrack {
        public int width;
        public int height;
    }
}
