// Заглушка LibVLC: плеер не декодирует и не показывает видео. Он хранит то, что задаёт код
// (медиа, громкость, время, масштаб, соотношение сторон, аудиодорожку), читает поток по адресу
// медиа в фоновом потоке и сообщает события Playing, LengthChanged, EncounteredError и
// EndReached в главном потоке. Длину, размер кадра и имена аудиодорожек, которые настоящий
// плеер узнал бы из медиа, он берёт из заголовков X-Media-* ответа стрим-ноды заглушки бэкенда.
// LengthChanged приходит, только если длина известна: у живого транскода её нет.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Buffering = 0x103;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int LengthChanged = 0x111;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        /**
         * Always 100 here, unlike LibVLC, where Buffering events carry the percentage buffered so
         * far; this stub never posts a Buffering event at all.
         */
        public float getBuffering() {
            return 100f;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public int id;
        public String name;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private EventListener listener;
    private Media media;
    private int volume = 100;
    private float scale;
    private String aspectRatio;
    private int audioTrack = -1;
    private long length = -1;
    private IMedia.VideoTrack videoTrack;
    private TrackDescription[] audioTracks;

    private Thread reader;
    private boolean playing;
    private long baseTime;
    private long playingSince;

    /**
     * The LibVLC argument is ignored, so its options have no effect on playback.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        synchronized (lock) {
            this.media = media;
            length = -1;
            videoTrack = null;
            audioTracks = null;
            audioTrack = -1;
        }
    }

    /**
     * Does nothing, unlike LibVLC, which renders frames and subtitles into the given layout.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void play() {
        synchronized (lock) {
            if (playing || media == null) return;
            if (reader != null) {
                resume();
                return;
            }
            String url = media.uri.toString();
            reader = new Thread(() -> read(url), "vlc-stub-reader");
            reader.start();
        }
    }

    private void read(String url) {
        Thread self = Thread.currentThread();
        try {
            URLConnection connection = new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                long expected = connection.getContentLengthLong();
                long received = 0;
                synchronized (lock) {
                    if (reader != self) return;
                    describe(connection);
                    resume();
                }
                post(Event.Playing);
                if (connection.getHeaderField("X-Media-Length") != null) post(Event.LengthChanged);
                byte[] buffer = new byte[8192];
                while (true) {
                    synchronized (lock) {
                        while (reader == self && !playing) lock.wait();
                        if (reader != self) return;
                    }
                    int n = in.read(buffer);
                    if (n < 0) break;
                    received += n;
                }
                if (expected >= 0 && received < expected) throw new IOException("поток оборвался");
            }
            synchronized (lock) {
                if (reader != self) return;
                halt();
            }
            post(Event.EndReached);
        } catch (IOException e) {
            synchronized (lock) {
                if (reader != self) return;
                halt();
            }
            post(Event.EncounteredError);
        } catch (InterruptedException ignored) {
        }
    }

    /** Длина, размер кадра и аудиодорожки из заголовков ответа; первая дорожка выбрана. */
    private void describe(URLConnection connection) {
        String value = connection.getHeaderField("X-Media-Length");
        if (value != null) length = Long.parseLong(value);
        value = connection.getHeaderField("X-Media-Size");
        if (value != null) {
            String[] size = value.split("x");
            videoTrack = new IMedia.VideoTrack();
            videoTrack.width = Integer.parseInt(size[0]);
            videoTrack.height = Integer.parseInt(size[1]);
        }
        value = connection.getHeaderField("X-Media-Audio");
        if (value != null) {
            String[] names = value.split(",");
            audioTracks = new TrackDescription[names.length];
            for (int i = 0; i < names.length; i++) {
                audioTracks[i] = new TrackDescription();
                audioTracks[i].id = i + 1;
                audioTracks[i].name = URLDecoder.decode(names[i], StandardCharsets.UTF_8);
            }
            audioTrack = audioTracks[0].id;
        }
    }

    private void resume() {
        playing = true;
        playingSince = SystemClock.elapsedRealtime();
        lock.notifyAll();
    }

    private void halt() {
        if (playing) baseTime += SystemClock.elapsedRealtime() - playingSince;
        playing = false;
        reader = null;
        lock.notifyAll();
    }

    private void post(int type) {
        Event event = new Event(type);
        main.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(event);
        });
    }

    public void pause() {
        synchronized (lock) {
            if (!playing) return;
            baseTime += SystemClock.elapsedRealtime() - playingSince;
            playing = false;
        }
    }

    public void stop() {
        synchronized (lock) {
            halt();
            baseTime = 0;
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return playing;
        }
    }

    /**
     * Wall-clock time from SystemClock while playing, plus time accumulated in earlier runs. It
     * does not follow the bytes read, unlike LibVLC, which reports the media's actual position.
     */
    public long getTime() {
        synchronized (lock) {
            return baseTime + (playing ? SystemClock.elapsedRealtime() - playingSince : 0);
        }
    }

    /**
     * Only moves the clock: the reader keeps reading from its current byte, unlike LibVLC, which
     * seeks within the media.
     */
    public void setTime(long time) {
        synchronized (lock) {
            baseTime = time;
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    /** Длина медиа в мс; -1, пока поток не ответил. */
    public long getLength() {
        synchronized (lock) {
            return length;
        }
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Always returns 0, whereas LibVLC returns -1 when the volume cannot be set; the stored value
     * changes no sound.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        synchronized (lock) {
            return videoTrack;
        }
    }

    public TrackDescription[] getAudioTracks() {
        synchronized (lock) {
            return audioTracks;
        }
    }

    public int getAudioTrack() {
        synchronized (lock) {
            return audioTrack;
        }
    }

    public boolean setAudioTrack(int index) {
        synchronized (lock) {
            if (audioTracks == null) return false;
            for (TrackDescription track : audioTracks) {
                if (track.id == index) {
                    audioTrack = index;
                    return true;
                }
            }
            return false;
        }
    }
}
