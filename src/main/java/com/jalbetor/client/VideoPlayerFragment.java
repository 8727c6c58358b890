/*
 * Plays one video or a playlist full screen through LibVLC, with overlay controls for seeking,
 * zoom, aspect ratio, audio track, transcode profile, volume and autoplay. onCreate reads the
 * arguments and builds LibVLC, the player and an HTTP client. onViewCreated wires the views,
 * starts the first URL and starts two main-thread loops: one refreshes the seek bar and network
 * speed every second, the other saves the position every ten seconds. mediaEventListener handles
 * player events: it restores the saved position and volume on LengthChanged, retries plain streams
 * on error and moves through the playlist on end. For a URL containing "transcode=", the stream
 * starts at transcodeOffsetMs, and that offset is added to the player's time wherever time is
 * shown, sought or saved. Back and eject set isClosing, so onStop stops the server and host
 * stream.
 */
package com.jalbetor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class VideoPlayerFragment extends Fragment {


    /**
     * Bundle keys shared by the two factory methods and onCreate. Only newInstanceTrailer writes
     * ARG_IS_TRAILER. Only newInstanceFiles writes ARG_FILM_TITLE, ARG_DURATION and
     * ARG_START_SECONDS.
     */
    private static final String ARG_VIDEO_URL        = "video_url";
    private static final String ARG_MOVIE_ID         = "movie_id";
    private static final String ARG_HOST_DEVICE_ID   = "host_device_id";
    private static final String ARG_BASE_NAME        = "base_name";
    private static final String ARG_FILM_TITLE       = "film_title";
    private static final String ARG_PLAYLIST         = "playlist";
    private static final String ARG_CURRENT_INDEX    = "current_index";
    private static final String ARG_IS_TRAILER       = "is_trailer";
    private static final String ARG_DURATION         = "duration";
    private static final String ARG_START_SECONDS    = "start_seconds";

    /**
     * Movement in pixels below which a touch counts as a tap. The volume swipe allows twice this
     * much sideways drift.
     */
    private static final int TOUCH_SLOP = 10;
    private static final String TAG = "VideoPlayer";
    private static final long PROGRESS_SAVE_INTERVAL_MS = 10_000L;  // 10 сек — сохраняем часто
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 1_000L; // 1 сек — обновляем UI часто
    private static final long CONTROLS_HIDE_DELAY_MS = 10_000L;
    /**
     * Share of the player's length at which saveCurrentPosition deletes the saved progress instead
     * of writing it. For example, 5,700 s of a 6,000 s file is exactly 0.95, so that file counts
     * as watched.
     */
    private static final float WATCHED_THRESHOLD = 0.95f; // 95% считается просмотренным

    /**
     * Multipliers paired by index with ZOOM_LABELS. Index 0 is handled in applyZoom as
     * setScale(0), which is the player's own fit, so its 1.0 value is never multiplied.
     */
    private static final float[] ZOOM_STEPS  = { 1.0f, 1.1f, 1.2f, 1.3f, 1.5f, 2.0f };
    private static final String[] ZOOM_LABELS = { "1.0x", "1.1x", "1.2x", "1.3x", "1.5x", "2.0x" };
    /**
     * URL now loaded in the player. playNext, applyTranscodeProfile and the transcoded seek
     * replace it. Whether it contains "transcode=" decides how offsets, seeks, retries and saves
     * behave.
     */
    private String videoUrl;
    private int movieId;
    private int hostDeviceId;
    private String baseName;
    private String filmTitle = "";
    private ArrayList<PlaylistItem> playlist;
    private int currentIndex;
    private boolean isTrailer;
    /**
     * Set by back, eject or onVideoEnded's back call. It lets onStop stop the player and the
     * stream session, and keeps onDestroy from stopping the session a second time.
     */
    private boolean isClosing = false;

    /**
     * Position in ms at which the current transcoded stream begins. The player's time starts near
     * zero for each such stream, so the real position is getTime() plus this value. It is 0 after
     * playNext or the no-transcode switch on a plain URL.
     */
    private long transcodeOffsetMs = 0;

    /**
     * Measured once by the title layout listener. Show and hide slide the title bar by exactly
     * this many pixels above its place.
     */
    private int titleHeight = 0;

    private int zoomIndex = 0;
    /**
     * Scale at which the video just fits videoLayout, set by computeBaseScale. Zero means not
     * known yet, and applyZoom then tries to compute it before using it.
     */
    private float baseScale = 0f;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Tracks whether the volume panel is slid in. The show and hide methods check it so the same
     * animation is not restarted.
     */
    private boolean volumePanelVisible = false;
    /**
     * Panel width measured after the first layout. The hidden panel sits at minus this width,
     * fully off the left edge.
     */
    private int volumePanelWidth = 0;

    private VLCVideoLayout videoLayout;
    private ImageButton btnPlayPause, btnPrev, btnEject, btnNext;
    private TextView btnTranscode;
    private TextView tvFilmTitle;
    private TextView tvSpeed;
    private TextView btnAspect;
    private TextView btnZoom;
    private TextView btnPlaylist;
    private TextView btnAudio;

    private ScrollView playlistScroll;
    private LinearLayout playlistMenu;
    private ScrollView audioScroll;
    private LinearLayout audioMenu;
    private LinearLayout aspectMenu;
    private LinearLayout zoomMenu;

    private SeekBar seekBar;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private ProgressBar progressBar;
    private View controlsLayout;
    private LinearLayout titleLayout;
    private SwitchCompat switchAutoplay;
    private ScrollView transcodeScroll;
    private LinearLayout transcodeMenu;

    private StreamResolver streamResolver;

    private View volumePanel;
    private VerticalSeekBar volumeSeekBar;
    private TextView tvVolumePercent;
    /**
     * Main-thread handler that runs the reconnect attempts posted by startRetry and cancelled by
     * stopRetry.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Attempts run 5 s apart. startRetry gives up once more than 180,000 ms have passed since the
     * loop began.
     */
    private static final int RETRY_INTERVAL_MS = 5000;
    private static final int MAX_RETRY_DURATION_MS = 180000; // 3 минуты
    private long retryStartTime = 0;
    private boolean isRetrying = false;
    private Runnable retryRunnable;

    /**
     * True from showControls until hideControls actually runs. toggleControls relies on it, and so
     * do the early returns in both methods.
     */
    private boolean controlsVisible = false;
    /**
     * Height measured once after layout. The hidden controls sit translated down by this amount.
     */
    private int controlsHeight = 0;
    /**
     * While true, updateProgressUI leaves the seek bar and time label alone. It is set while the
     * user drags, and during the no-transcode switch until the new stream reaches Playing.
     */
    private boolean userSeekingActive = false;
    /**
     * False until the first LengthChanged of the current media restores the saved position and
     * volume. playNext and each retry attempt reset it so the next media restores again.
     */
    private boolean positionRestored = false;
    /**
     * Set before a playlist switch starts. onVideoEnded returns early while it is set, so an
     * EndReached from the old media cannot start a second switch. playNext and failed resolves
     * clear it.
     */
    private boolean autoplayInProgress = false;
    private long lastRxBytes = 0; // байт полученных в прошлой секунде

    private MediaPlayer mediaPlayer;
    private LibVLC libVLC;
    private OkHttpClient httpClient;

    /**
     * Resolves VIDEO_ID playlist items to playable URLs. playItem calls it only from a background
     * thread.
     */
    private final TrailerManager trailerManager = new TrailerManager();
    /**
     * Schedules hideVolumeRunnable five seconds after the last volume interaction.
     */
    private final Handler volumeAutoHideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideVolumeRunnable = this::hideVolumePanel;
    private final Runnable hideControlsRunnable = this::hideControls;

    /**
     * Down position of the current touch. ACTION_UP uses it to tell a tap from a drag, and
     * ACTION_MOVE uses it to limit sideways drift.
     */
    private float touchStartX, touchStartY;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs once a second. It refreshes the seek bar and time, then shows the bytes this app's uid
     * received since the previous tick as a per-second speed.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressUI();
            long currentRx = TrafficStats.getUidRxBytes(
                    android.os.Process.myUid()
            );
            // The first tick compares against the baseline taken in onViewCreated, so only bytes
            // received after the view was made count.
            long delta = currentRx - lastRxBytes;
            lastRxBytes = currentRx;

            // More than 1 MiB shows one decimal in MB/s. For example, 3,145,728 bytes shows 3.0
            // MB/s. Smaller amounts show whole KB rounded down: 524,288 bytes shows 512 KB/s, and
            // anything under 1,024 bytes shows 0 KB/s.
            if (delta > 1024 * 1024) {
                double mbPerSec = delta / 1024.0 / 1024.0;
                tvSpeed.setText(String.format(Locale.US, "%.1f MB/s", mbPerSec));
            } else {
                tvSpeed.setText(String.format(Locale.US, "%d KB/s", delta / 1024));
            }

            // Re-posts itself. onStop removes it, and onResume removes it before posting again so
            // only one loop runs.
            progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS);
        }
    };
    private final Handler saveHandler = new Handler(Looper.getMainLooper());
    /**
     * Saves the position every 10 s while the fragment is started. saveCurrentPosition itself
     * skips trailers and positions at zero.
     */
    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveCurrentPosition();
            saveHandler.postDelayed(this, PROGRESS_SAVE_INTERVAL_MS);
        }
    };

    /**
     * Length in ms taken from the duration argument; it belongs to the file first opened, and
     * playNext drops it. It is the fallback whenever the player reports no length.
     */
    private long videoDuration = 0;
    /**
     * Duration argument in seconds. videoDuration holds the same value in ms.
     */
    private int durationSec;
    /**
     * Start argument in seconds. For a transcoded first URL, onViewCreated turns it into
     * transcodeOffsetMs, because that stream already begins there.
     */
    private int startSeconds;

    /**
     * Replays videoUrl in a loop until a Playing event calls stopRetry or 180 s pass. After that
     * it stops and asks whether the host is online to choose the message shown.
     */
    private void startRetry() {
        // Several errors in a row start only one loop. The start time counts from this first call,
        // not from the latest attempt.
        if (isRetrying) return;
        isRetrying = true;
        retryStartTime = System.currentTimeMillis();

        Log.d(TAG, "startRetry: начинаем попытки переподключения");

        int delay = (videoUrl != null && videoUrl.contains("transcode=")) ?
                10_000 : RETRY_INTERVAL_MS;

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                // stopRetry may run between the post and the run. This check ends the loop in that
                // case.
                if (!isRetrying) return;

                if (System.currentTimeMillis() - retryStartTime > MAX_RETRY_DURATION_MS) {
                    Log.d(TAG, "startRetry: 3 минуты истекли, сдаёмся");
                    stopRetry();
                    checkHostOnline();
                    return;
                }

                Log.d(TAG, "startRetry: пробуем переиграть url=" + redactToken(videoUrl));

                if (videoUrl != null) {
                    // Cleared so the LengthChanged of the replayed media restores the saved
                    // position and volume again.
                    positionRestored = false;
                    Media media = new Media(libVLC, Uri.parse(videoUrl));
                    mediaPlayer.setMedia(media);
                    // The local reference is released right after setMedia. Every media change in
                    // this class follows the same order.
                    media.release();
                    mediaPlayer.play();
                }

                // Later attempts are always RETRY_INTERVAL_MS apart, whatever the first delay was.
                retryHandler.postDelayed(this, RETRY_INTERVAL_MS);
            }
        };

        retryHandler.postDelayed(retryRunnable, delay);
    }

    /**
     * Clears the flag and removes any pending attempt. When no loop runs, it only resets the flag.
     */
    private void stopRetry() {
        isRetrying = false;
        if (retryRunnable != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * Runs when retries give up. It reads the host id from preferences rather than the field. With
     * no stored id, it reports the lost connection at once; otherwise StreamResolver answers
     * asynchronously and the message is shown on the UI thread.
     */
    private void checkHostOnline() {
        SharedPreferences prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int hostId = prefs.getInt("host_device_id", -1);

        if (hostId < 0) {
            showConnectionLost("Соединение с хостом потеряно");
            return;
        }

        // The callback thread is not known here, so the toast and progress bar are moved to the UI
        // thread.
        streamResolver.checkHostOnline(hostId, isOnline -> {
            requireActivity().runOnUiThread(() -> {
                if (isOnline) {
                    showConnectionLost("Соединение прервано");
                } else {
                    showConnectionLost("Хост недоступен (оффлайн)");
                }
            });
        });
    }

    /**
     * Hides the spinner and shows a long toast. Playback is not stopped here.
     */
    private void showConnectionLost(String message) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Arguments for playing a host file. startSeconds and durationSec are in seconds. The trailer
     * flag is not written, so onCreate reads false.
     */
    public static VideoPlayerFragment newInstanceFiles(String videoUrl, int movieId,
                                                       String filmTitle, ArrayList<PlaylistItem> playlist,
                                                       int currentIndex, int startSeconds,
                                                       int hostDeviceId, String baseName,
                                                       int durationSec) {
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putInt(ARG_MOVIE_ID, movieId);
        args.putString(ARG_FILM_TITLE, filmTitle);
        args.putInt(ARG_HOST_DEVICE_ID, hostDeviceId);
        args.putString(ARG_BASE_NAME, baseName);
        args.putParcelableArrayList(ARG_PLAYLIST, playlist);
        args.putInt(ARG_CURRENT_INDEX, currentIndex);
        args.putInt(ARG_START_SECONDS, startSeconds);
        args.putInt(ARG_DURATION, durationSec);
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arguments for a trailer: host id 0, base name "remote" and the trailer flag set. Title,
     * duration and start are not stored, so onCreate falls back to "", 0 and 0.
     */
    public static VideoPlayerFragment newInstanceTrailer(String videoUrl, int movieId,
                                                         ArrayList<PlaylistItem> playlist,
                                                         int currentIndex) {
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putInt(ARG_MOVIE_ID, movieId);
        args.putInt(ARG_HOST_DEVICE_ID, 0);
        args.putString(ARG_BASE_NAME, "remote");
        args.putBoolean(ARG_IS_TRAILER, true);
        args.putParcelableArrayList(ARG_PLAYLIST, playlist);
        args.putInt(ARG_CURRENT_INDEX, currentIndex);
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before any view exists. It reads the arguments, locks sensor landscape, and builds the
     * player objects that onViewCreated and every later callback use.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoUrl      = getArguments().getString(ARG_VIDEO_URL);
            movieId       = getArguments().getInt(ARG_MOVIE_ID, -1);
            hostDeviceId  = getArguments().getInt(ARG_HOST_DEVICE_ID, 0);
            baseName      = getArguments().getString(ARG_BASE_NAME, "");
            filmTitle    = getArguments().getString(ARG_FILM_TITLE, "");
            playlist      = getArguments().getParcelableArrayList(ARG_PLAYLIST);
            currentIndex  = getArguments().getInt(ARG_CURRENT_INDEX, 0);
            isTrailer     = getArguments().getBoolean(ARG_IS_TRAILER, false);
            durationSec = getArguments().getInt(ARG_DURATION, 0);
            // Seconds to ms. For example, 5,400 s becomes 5,400,000 ms. The 1000L literal makes
            // the product a long.
            videoDuration = durationSec * 1000L;
            startSeconds = getArguments().getInt(ARG_START_SECONDS, 0);
        }
        // onDestroy sets the orientation back to unspecified.
        requireActivity().setRequestedOrientation(
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        );
        // LibVLC options: 10,000 ms caching for network, file and live input, and decoding forced
        // through avcodec with the listed settings passed as they stand.
        ArrayList<String> options = new ArrayList<>();
        options.add("--network-caching=10000");
        options.add("--file-caching=10000");
        options.add("--live-caching=10000");
        options.add("--codec=avcodec");
        options.add("--avcodec-error-resilience=3");
        options.add("--avcodec-workaround-bugs=1");
        options.add("--avcodec-skip-frame=0");
        options.add("--avcodec-skiploopfilter=4");
        libVLC = new LibVLC(requireContext(), options);
        mediaPlayer = new MediaPlayer(libVLC);
        // HTTP/1.1 only, with 10 s connect, read and write timeouts. This client serves
        // StreamResolver and the profile request. The two stop requests build their own clients.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
        streamResolver = new StreamResolver(requireContext(), httpClient);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen stays on while this view exists. onDestroyView switches it off.
        view.setKeepScreenOn(true);
        videoLayout = view.findViewById(R.id.vlcVideoLayout);
        tvSpeed = view.findViewById(R.id.tv_speed);
        titleLayout = view.findViewById(R.id.title_layout);
        tvFilmTitle = view.findViewById(R.id.tv_film_title);
        // Baseline for the first speed tick.
        lastRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        progressBar = view.findViewById(R.id.progressBar);
        controlsLayout = view.findViewById(R.id.controls_layout);
        btnPlayPause = controlsLayout.findViewById(R.id.btn_play_pause);
        btnPrev = controlsLayout.findViewById(R.id.btn_prev);
        btnNext = controlsLayout.findViewById(R.id.btn_next);
        btnTranscode = controlsLayout.findViewById(R.id.btn_transcode);
        btnAspect = controlsLayout.findViewById(R.id.btn_aspect);
        btnZoom = controlsLayout.findViewById(R.id.btn_zoom);
        btnPlaylist = controlsLayout.findViewById(R.id.btn_playlist);
        btnAudio  = controlsLayout.findViewById(R.id.btn_audio);
        seekBar = controlsLayout.findViewById(R.id.seek_bar);
        tvCurrentTime = controlsLayout.findViewById(R.id.tv_current_time);
        tvTotalTime   = controlsLayout.findViewById(R.id.tv_total_time);
        switchAutoplay = controlsLayout.findViewById(R.id.switch_autoplay);
        volumePanel = view.findViewById(R.id.volume_panel);
        volumeSeekBar = view.findViewById(R.id.volume_seekbar);
        tvVolumePercent  = view.findViewById(R.id.tv_volume_percent);
        transcodeScroll = view.findViewById(R.id.transcode_scroll);
        transcodeMenu = view.findViewById(R.id.transcode_menu);

        aspectMenu = view.findViewById(R.id.aspect_menu);
        zoomMenu = view.findViewById(R.id.zoom_menu);
        playlistScroll = view.findViewById(R.id.playlist_scroll);
        playlistMenu = view.findViewById(R.id.playlist_menu);
        audioScroll = view.findViewById(R.id.audio_scroll);
        audioMenu = view.findViewById(R.id.audio_menu);

        // Pill-shaped outline with a white 2 px stroke. The playlist, audio, transcode and aspect
        // buttons get the same background, each built separately.
        GradientDrawable zoomBg = new GradientDrawable();
        zoomBg.setShape(GradientDrawable.RECTANGLE);
        zoomBg.setCornerRadius(100f);
        zoomBg.setColor(Color.TRANSPARENT);
        zoomBg.setStroke(2, Color.WHITE);
        btnZoom.setBackground(zoomBg);

        // One row per zoom step. Each click handler captures its own index, applies it, closes the
        // menu and restarts the hide timer.
        for (int z = 0; z < ZOOM_STEPS.length; z++) {
            final int zoomStep = z;
            TextView item = new TextView(requireContext());
            item.setText(ZOOM_LABELS[z]);
            item.setTextColor(Color.WHITE);
            item.setTextSize(15f);
            item.setPadding(48, 0, 48, 0);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinHeight(120);
            TypedValue outValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true);
            item.setBackgroundResource(outValue.resourceId);
            item.setOnClickListener(v -> {
                applyZoom(zoomStep);
                zoomMenu.setVisibility(View.GONE);
                resetAutoHideTimer();
            });
            zoomMenu.addView(item);
        }

        // Opening the zoom menu closes only the aspect menu. The other menus may stay open.
        btnZoom.setOnClickListener(v -> {
            if (zoomMenu.getVisibility() == View.VISIBLE) {
                zoomMenu.setVisibility(View.GONE);
            } else {
                aspectMenu.setVisibility(View.GONE);
                zoomMenu.setVisibility(View.VISIBLE);
            }
            resetAutoHideTimer();
        });

        GradientDrawable plBg = new GradientDrawable();
        plBg.setShape(GradientDrawable.RECTANGLE);
        plBg.setCornerRadius(100f);
        plBg.setColor(Color.TRANSPARENT);
        plBg.setStroke(2, Color.WHITE);
        btnPlaylist.setBackground(plBg);

        // With no playlist, this hides the playlist button and builds no rows.
        buildPlaylistMenu();

        btnPlaylist.setOnClickListener(v -> {
            if (playlistScroll.getVisibility() == View.VISIBLE) {
                playlistScroll.setVisibility(View.GONE);
            } else {
                aspectMenu.setVisibility(View.GONE);
                audioScroll.setVisibility(View.GONE);
                playlistScroll.setVisibility(View.VISIBLE);
            }
            resetAutoHideTimer();
        });

        GradientDrawable audioBg = new GradientDrawable();
        audioBg.setShape(GradientDrawable.RECTANGLE);
        audioBg.setCornerRadius(100f);
        audioBg.setColor(Color.TRANSPARENT);
        audioBg.setStroke(2, Color.WHITE);
        btnAudio.setBackground(audioBg);

        // The audio menu is rebuilt on every opening, so it lists the tracks and marks the current
        // one as they are at that moment.
        btnAudio.setOnClickListener(v -> {
            if (audioScroll.getVisibility() == View.VISIBLE) {
                audioScroll.setVisibility(View.GONE);
            } else {
                aspectMenu.setVisibility(View.GONE);
                playlistScroll.setVisibility(View.GONE);
                buildAudioMenu();
                audioScroll.setVisibility(View.VISIBLE);
            }
            resetAutoHideTimer();
        });

        GradientDrawable tscBg = new GradientDrawable();
        tscBg.setShape(GradientDrawable.RECTANGLE);
        tscBg.setCornerRadius(100f);
        tscBg.setColor(Color.TRANSPARENT);
        tscBg.setStroke(2, Color.WHITE);
        btnTranscode.setBackground(tscBg);

        // Opening the transcode menu closes all four other menus first.
        btnTranscode.setOnClickListener(v -> {
            if (transcodeScroll.getVisibility() == View.VISIBLE) {
                transcodeScroll.setVisibility(View.GONE);
            } else {
                aspectMenu.setVisibility(View.GONE);
                zoomMenu.setVisibility(View.GONE);
                audioScroll.setVisibility(View.GONE);
                playlistScroll.setVisibility(View.GONE);
                transcodeScroll.setVisibility(View.VISIBLE);
            }
            resetAutoHideTimer();
        });

        // Runs in the background. If the connect id or token is missing, or the request fails, the
        // menu keeps its inflated content.
        loadTranscodeProfiles();

        GradientDrawable aspBg = new GradientDrawable();
        aspBg.setShape(GradientDrawable.RECTANGLE);
        aspBg.setCornerRadius(100f);
        aspBg.setColor(Color.TRANSPARENT);
        aspBg.setStroke(2, Color.WHITE);
        btnAspect.setBackground(aspBg);

        // Waits for the first layout to learn the controls' height. It then parks them below their
        // place, transparent but VISIBLE, so showControls only needs to animate. The listener
        // removes itself after one call.
        controlsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        controlsHeight = controlsLayout.getHeight();
                        controlsLayout.setTranslationY(controlsHeight);
                        controlsLayout.setAlpha(0f);
                        controlsLayout.setVisibility(View.VISIBLE);
                        controlsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Same one-shot measure for the volume panel. It is parked left by its own width and fully
        // opaque, so only translation animates later.
        volumePanel.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        volumePanelWidth = volumePanel.getWidth();
                        volumePanel.setTranslationX(-volumePanelWidth);
                        volumePanel.setAlpha(1f);
                        volumePanel.setVisibility(View.VISIBLE);
                        volumePanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // The autoplay switch reflects and writes the shared "autoplay" preference, which
        // onVideoEnded reads when a video ends.
        SharedPreferences prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean autoplayEnabled = prefs.getBoolean("autoplay", false);
        switchAutoplay.setChecked(autoplayEnabled);

        switchAutoplay.setOnCheckedChangeListener((btn, isChecked) -> {
            requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("autoplay", isChecked)
                    .apply();
        });

        // Starts the slider and label from the player's current volume. A saved volume replaces it
        // on the first LengthChanged.
        int initialVolume = mediaPlayer.getVolume();
        volumeSeekBar.setProgress(initialVolume);
        tvVolumePercent.setText(initialVolume + "%");

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Only user drags change the player here. setProgress calls from the swipe gesture
                // or the restore code pass fromUser false and are ignored.
                if (fromUser) {
                    mediaPlayer.setVolume(progress);
                    tvVolumePercent.setText(progress + "%");
                    resetVolumeAutoHideTimer();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Holding the thumb cancels auto-hide. Releasing it schedules the hide again and
                // saves the volume.
                volumeAutoHideHandler.removeCallbacks(hideVolumeRunnable);
            }
            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                resetVolumeAutoHideTimer();
                saveCurrentVolume();
            }
        });

        // Handles taps and the volume swipe on the whole view. A tap closes the first open menu in
        // the order aspect, zoom, audio, playlist, transcode. If no menu is open, it toggles the
        // controls. A vertical drag that starts in the left fifth changes the volume.
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startY;
            private int startVolume;
            private boolean isAdjustingVolume = false;
            private boolean isInVolumeZone = false;
            private static final int VOLUME_SENSITIVITY = 200;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        startY = event.getY();
                        startVolume = mediaPlayer.getVolume();
                        isAdjustingVolume = false;
                        // Volume zone is the left 20% of the width. For example, on a 1,920 px
                        // wide view, a touch must start left of x = 384.
                        isInVolumeZone = event.getX() < v.getWidth() * 0.20f;
                        break;
                    case MotionEvent.ACTION_UP:
                        // After a volume swipe, the up only schedules the panel hide. It never
                        // counts as a tap, however small the final move.
                        if (isAdjustingVolume) {
                            resetVolumeAutoHideTimer();
                            isAdjustingVolume = false;
                        } else if (Math.abs(event.getX() - touchStartX) < TOUCH_SLOP
                                && Math.abs(event.getY() - touchStartY) < TOUCH_SLOP) {
                            if (aspectMenu.getVisibility() == View.VISIBLE) {
                                aspectMenu.setVisibility(View.GONE);
                                resetAutoHideTimer();
                            } else if (zoomMenu.getVisibility() == View.VISIBLE) {
                                zoomMenu.setVisibility(View.GONE);
                                resetAutoHideTimer();
                            } else if (audioScroll.getVisibility() == View.VISIBLE) {
                                audioScroll.setVisibility(View.GONE);
                                resetAutoHideTimer();
                            } else if (playlistScroll.getVisibility() == View.VISIBLE) {
                                playlistScroll.setVisibility(View.GONE);
                                resetAutoHideTimer();
                            } else if (transcodeScroll.getVisibility() == View.VISIBLE) {
                                transcodeScroll.setVisibility(View.GONE);
                                resetAutoHideTimer();
                            } else {
                                toggleControls();
                            }
                        }
                        // Reported as a click on every up, tap or not.
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isInVolumeZone) {
                            float deltaY = event.getY() - startY;
                            // A volume step needs more than 10 px vertical movement since the last
                            // step and less than 20 px horizontal drift from the touch start.
                            if (Math.abs(deltaY) > TOUCH_SLOP
                                    && Math.abs(event.getX() - touchStartX) < TOUCH_SLOP * 2) {
                                isAdjustingVolume = true;
                                showVolumePanel();
                                // Upward drags raise the volume, and the full view height maps to
                                // 200 points. For example, on a 1,080 px high view, a drag of -108
                                // px from 50 gives 50 - (int)(-0.1 × 200) = 70, which is then
                                // clamped to 0..100.
                                int newVolume = startVolume - (int) (deltaY / v.getHeight() * VOLUME_SENSITIVITY);
                                newVolume = Math.max(0, Math.min(100, newVolume));
                                mediaPlayer.setVolume(newVolume);
                                volumeSeekBar.setProgress(newVolume);
                                tvVolumePercent.setText(newVolume + "%");
                                // Writes on every step. The entry also gets the current position,
                                // even for trailers.
                                saveCurrentVolume();
                                // The start point moves to this event, so the next step measures
                                // from the value just applied.
                                startY = event.getY();
                                startVolume = newVolume;
                            }
                        }
                        break;
                }
                // Returning true for every action keeps the rest of the gesture coming to this
                // listener.
                return true;
            }
        });

        // Reports a click on up but returns false, so the panel does not consume the touch itself.
        volumePanel.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        });

        // The icon shows the action the next press will take. The Playing event also sets the
        // pause icon.
        btnPlayPause.setOnClickListener(v -> {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayPause.setImageResource(R.drawable.ic_play);
            } else {
                mediaPlayer.play();
                btnPlayPause.setImageResource(R.drawable.ic_pause);
            }
            resetAutoHideTimer();
        });

        // Prev and next set autoplayInProgress before switching, so onVideoEnded ignores an
        // EndReached that arrives during the switch. Presses at either end of the list do nothing
        // but restart the hide timer.
        btnPrev.setOnClickListener(v -> {
            int prevIndex = currentIndex - 1;
            if (prevIndex >= 0 && playlist != null) {
                autoplayInProgress = true;
                playItem(playlist.get(prevIndex), prevIndex);
            }
            resetAutoHideTimer();
        });

        btnNext.setOnClickListener(v -> {
            int nextIndex = currentIndex + 1;
            int total = (playlist != null) ? playlist.size() : 0;
            if (nextIndex < total) {
                autoplayInProgress = true;
                playItem(playlist.get(nextIndex), nextIndex);
            }
            resetAutoHideTimer();
        });

        // Labels and VLC ratio strings paired by index, with ratios written as whole numbers. For
        // example, 1.85:1 is 37:20. Index 0 clears both ratio and scale. Index 6 uses the layout's
        // pixel size, such as 2400:1080.
        String[] aspectLabels = { "авто", "16:9", "4:3", "1.85:1", "2.35:1", "2.39:1", "экран" };
        String[] aspectValues = { null, "16:9", "4:3", "37:20", "47:20", "239:100", null };

        for (int i = 0; i < aspectLabels.length; i++) {
            final String ratio = aspectValues[i];
            final String label = aspectLabels[i];
            final boolean isAuto = (i == 0);
            final boolean isScreen = (i == 6);

            TextView item = new TextView(requireContext());
            item.setText(label);
            item.setTextColor(Color.WHITE);
            item.setTextSize(15f);
            item.setPadding(48, 0, 48, 0);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinHeight(120);
            TypedValue outValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true);
            item.setBackgroundResource(outValue.resourceId);
            item.setOnClickListener(v -> {
                // Auto clears the ratio and returns the scale to fit. The zoom button label is
                // left as it was.
                if (isAuto) {
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0);
                } else if (isScreen) {
                    mediaPlayer.setAspectRatio(
                            videoLayout.getWidth() + ":" + videoLayout.getHeight());
                } else {
                    mediaPlayer.setAspectRatio(ratio);
                }
                btnAspect.setText(label);
                aspectMenu.setVisibility(View.GONE);
                resetAutoHideTimer();
            });
            aspectMenu.addView(item);
        }

        btnAspect.setOnClickListener(v -> {
            if (aspectMenu.getVisibility() == View.VISIBLE) {
                aspectMenu.setVisibility(View.GONE);
            } else {
                aspectMenu.setVisibility(View.VISIBLE);
            }
            resetAutoHideTimer();
        });
        // Seek bar progress is in thousandths of the length. While the user drags, only the time
        // label follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser) {
                    long total = mediaPlayer.getLength();
                    if (total > 0) {
                        // For example, progress 250 of a 7,200,000 ms length previews 1,800,000
                        // ms, shown as 30:00.
                        float ratio = progress / 1000f;
                        long seekTo = (long)(total * ratio);
                        tvCurrentTime.setText(formatTime(seekTo));
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
                userSeekingActive = true;
                // Stops the pending controls hide while the thumb is held.
                controlsLayout.removeCallbacks(hideControlsRunnable);
            }
            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                userSeekingActive = false;
                // Here the first file's length from the arguments takes precedence over the
                // player's value; after playNext only the player's is left.
                // With neither known, no seek happens.
                long total = (videoDuration > 0) ? videoDuration : mediaPlayer.getLength();
                if (total <= 0) {
                    resetAutoHideTimer();
                    return;
                }
                // For example, progress 500 with a 5,400,000 ms total seeks to 2,700,000 ms.
                float ratio = sb.getProgress() / 1000f;
                long seekTo = (long)(total * ratio);

                // A transcoded stream cannot jump with setTime, so a new stream is requested that
                // starts at the target second.
                if (videoUrl != null && videoUrl.contains("transcode=")) {
                    // Пересоздаём стрим с нового offset через параметр start
                    int seekToSec = (int) (seekTo / 1000);
                    // Removes an existing start parameter with its leading & or ?, then appends
                    // the new one. For example, a URL ending "&transcode=2&start=600" dropped at
                    // 900 s ends "&transcode=2&start=900".
                    String cleanUrl = videoUrl.replaceAll("[&?]start=\\d+", "");
                    String separator = cleanUrl.contains("?") ? "&" : "?";
                    String newUrl = cleanUrl + separator + "start=" + seekToSec;

                    mediaPlayer.stop();
                    Media m = new Media(libVLC, Uri.parse(newUrl));
                    mediaPlayer.setMedia(m);
                    m.release();

                    transcodeOffsetMs = seekTo; // сохраняем смещение ДО play()
                    mediaPlayer.play();
                    // One-shot listener. Events before the new stream plays, including its
                    // LengthChanged, reach only this listener, which hands control back to
                    // mediaEventListener once Playing arrives.
                    mediaPlayer.setEventListener(ev -> {
                        if (ev.type == MediaPlayer.Event.Playing) {
                            mediaPlayer.setEventListener(mediaEventListener);
                        }
                    });
                } else {
                    // Обычное видео
                    mediaPlayer.setTime(seekTo);
                }

                // Writes the new position now instead of waiting for the 10 s save loop.
                saveCurrentPosition();
                resetAutoHideTimer();
            }
        });

        // The listener is attached before play, so the first events of this media are handled.
        mediaPlayer.setEventListener(mediaEventListener);
        mediaPlayer.attachViews(videoLayout, null, false, true);
        Media media = new Media(libVLC, Uri.parse(videoUrl));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();

        // Both periodic loops start here, onStop removes them and onResume starts them again.
        progressHandler.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL_MS);
        saveHandler.postDelayed(saveRunnable, PROGRESS_SAVE_INTERVAL_MS);

        // Bound to the view lifecycle. Back sets isClosing before popping, so onStop tears the
        // stream down.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        isClosing = true;
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }
                }
        );

        // Shows the argument length before the player reports one.
        if (videoDuration > 0) tvTotalTime.setText(formatTime(videoDuration));

        if (videoUrl != null && videoUrl.contains("transcode=")) {
            // offset известен сразу из аргументов
            transcodeOffsetMs = startSeconds * 1000L;
        }

        // Eject closes the player exactly as back does.
        btnEject = controlsLayout.findViewById(R.id.btn_eject);
        btnEject.setOnClickListener(v -> {
            isClosing = true;
            requireActivity().getSupportFragmentManager().popBackStack();
        });
        // Same one-shot measure for the title bar, parked above its place by its own height.
        titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        titleHeight = titleLayout.getHeight();
                        titleLayout.setTranslationY(-titleHeight);
                        titleLayout.setAlpha(0f);
                        titleLayout.setVisibility(View.VISIBLE);
                        titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        updateTitleBar();
    }

    /**
     * Shows the current playlist item's name. It falls back to filmTitle, which is empty for
     * trailers, when there is no playlist, the index is past its end or the name is empty.
     */
    private void updateTitleBar() {
        String displayTitle = filmTitle;
        if (playlist != null && currentIndex < playlist.size()) {
            PlaylistItem item = playlist.get(currentIndex);
            if (item.name != null && !item.name.isEmpty()) {
                displayTitle = item.name;
            }
        }
        tvFilmTitle.setText(displayTitle);
    }

    /**
     * Position is the player's time plus transcodeOffsetMs. Length is the player's value, or
     * videoDuration when the player reports none. Progress is in thousandths, so 3,600,000 ms of
     * 7,200,000 gives 500.
     */
    private void updateProgressUI() {
        if (mediaPlayer == null) return;
        long time = mediaPlayer.getTime() + transcodeOffsetMs;
        long len = (mediaPlayer.getLength() > 0) ? mediaPlayer.getLength() : videoDuration;
        // With no known length, the bar goes to 0 but the time label still advances.
        int progress = (len > 0) ? (int)((time * 1000f) / len) : 0;
        // Queued on the seek bar and skipped while the user drags, so the thumb does not jump
        // under the finger.
        seekBar.post(() -> {
            if (!userSeekingActive) {
                seekBar.setProgress(progress);
                tvCurrentTime.setText(formatTime(time));
            }
        });
        // The total label is only changed when a length is known. Otherwise it keeps its last
        // text.
        if (len > 0) tvTotalTime.setText(formatTime(len));
    }

    /**
     * Needs a stored connect id and token. It fetches the profile list on a background thread and
     * rebuilds the menu on the UI thread: first a no-transcode row with id 0, then one row per
     * profile. The saved profile id decides which row starts highlighted.
     */
    private void loadTranscodeProfiles() {
        SharedPreferences prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        int connectId = prefs.getInt("connect_id", -1);
        String token = AuthStorage.loadToken(requireContext());
        if (connectId == -1 || token == null) return;

        // Read before the thread starts, so every row compares against the value saved at this
        // moment.
        int savedProfile = prefs.getInt("transcode_profile", 0);

        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://media-api.example/transcode/profiles/available/" + connectId)
                        .addHeader("X-Token", token)
                        .build();
                Response response = httpClient.newCall(request).execute();
                String body = response.body().string();
                JSONObject data = new JSONObject(body);
                JSONArray profiles = data.getJSONArray("profiles");

                // The rows are views, so building them moves to the UI thread. The old rows are
                // removed first so repeated loads do not add up.
                requireActivity().runOnUiThread(() -> {
                    transcodeMenu.removeAllViews();

                    addTranscodeMenuItem(
                            "Без транскодирования",
                            "Оригинальное качество",
                            0,
                            savedProfile == 0
                    );

                    // A profile with a missing or mistyped field is logged and skipped. The others
                    // still appear.
                    for (int i = 0; i < profiles.length(); i++) {
                        try {
                            JSONObject p = profiles.getJSONObject(i);
                            String name = p.getString("name");
                            int bitrate = p.getInt("bitrate");
                            int profileId = p.getInt("id");
                            String resolution = p.getString("resolution");
                            int audioBitrate = p.getInt("audio_bitrate");
                            int audioTracks = p.getInt("audio_tracks");

                            // Label for the track count: 0 means all, 1 to 3 use fixed labels, and
                            // other counts fall back to the number followed by "тр.".
                            Map<Integer, String> audioMap = Map.of(
                                    0, "все",
                                    1, "1 тр.",
                                    2, "2 тр.",
                                    3, "3 тр."
                            );

                            // For example, bitrate 2000, resolution 1280x720, audio bitrate 0 and
                            // tracks 0 give "2000 кб/с • 1280x720 • авто • все".
                            String subtitle = bitrate + " кб/с • " + resolution +
                                    " • " + (audioBitrate == 0 ? "авто" : audioBitrate + " кб/с") +
                                    " • " + audioMap.getOrDefault(audioTracks, audioTracks + " тр.");

                            addTranscodeMenuItem(name, subtitle, profileId, savedProfile == profileId);
                        } catch (Exception e) {
                            Log.e(TAG, "Ошибка парсинга профиля", e);
                        }
                    }
                });
            } catch (Exception e) {
                // Network, HTTP body and JSON failures are only logged. In that case no rows are
                // built.
                Log.e(TAG, "Ошибка загрузки профилей транскодирования", e);
            }
        }).start();
    }

    /**
     * Builds one two-line row with 8 dp padding, margin and corner radius. Selected rows get a
     * filled background. Clicking a row applies its profile id, where 0 means no transcoding.
     */
    private void addTranscodeMenuItem(String title, String subtitle, int profileId, boolean selected) {
        LinearLayout item = new LinearLayout(requireContext());
        item.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to px, truncated. For example, 8 dp at density 2.625 is 21 px.
        int padding = (int)(8 * requireContext().getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding, padding, padding);

        float radius = 8 * requireContext().getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        if (selected) {
            drawable.setColor(Color.parseColor("#FF024F72"));
        } else {
            drawable.setColor(Color.TRANSPARENT);
        }
        item.setBackground(drawable);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int margin = (int)(8 * requireContext().getResources().getDisplayMetrics().density);
        lp.setMargins(margin, 2, margin, 2);
        item.setLayoutParams(lp);

        TextView tvTitle = new TextView(requireContext());
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(14f);
        tvTitle.setTypeface(null, Typeface.BOLD);

        TextView tvSub = new TextView(requireContext());
        tvSub.setText(subtitle);
        tvSub.setTextColor(0xFF4EC9AE);
        tvSub.setTextSize(12f);

        item.addView(tvTitle);
        item.addView(tvSub);

        // Applies the profile, then repaints every row transparent and this one filled, so only
        // the chosen row stays highlighted. Each row gets its own new drawable.
        item.setOnClickListener(v -> {
            applyTranscodeProfile(profileId);

            // Сброс фона для всех элементов
            for (int i = 0; i < transcodeMenu.getChildCount(); i++) {
                View child = transcodeMenu.getChildAt(i);
                GradientDrawable d = new GradientDrawable();
                d.setCornerRadius(radius);
                d.setColor(Color.TRANSPARENT);
                child.setBackground(d);
            }

            // Подсветка выбранного
            GradientDrawable selectedDrawable = new GradientDrawable();
            selectedDrawable.setCornerRadius(radius);
            selectedDrawable.setColor(Color.parseColor("#FF024F72"));
            item.setBackground(selectedDrawable);

            transcodeScroll.setVisibility(View.GONE);
            resetAutoHideTimer();
        });

        transcodeMenu.addView(item);
    }

    /**
     * Stores the chosen profile. For a host stream that is not a trailer, it restarts playback at
     * the same position, either untranscoded or through the profile. It also asks the node to stop
     * its current transcode. Trailers and other URLs only get the preference saved.
     */
    private void applyTranscodeProfile(int profileId) {
        SharedPreferences prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("transcode_profile", profileId).apply();

        if (videoUrl == null || isTrailer) return;
        // Requires a host stream URL containing both "/stream/" and "token=". baseUrl and the node
        // root are cut from it.
        if (!videoUrl.contains("/stream/") || !videoUrl.contains("token=")) return;

        // Сохраняем текущие значения
        JSONObject progress = MovieProgress.load(requireContext(), movieId, getCurrentFileId());
        // Volume comes from the saved progress for this file, not from the player. It defaults to
        // 100 when nothing is saved.
        int savedVolume = progress != null ? progress.optInt("volume", 100) : 100;
        // Real position. The offset is added only when the current URL is transcoded.
        long currentTimeMs = mediaPlayer.getTime() + (videoUrl.contains("transcode=") ? transcodeOffsetMs : 0);
        int currentTimeSec = (int)(currentTimeMs / 1000);

        // Отрезаем параметры транскода от текущего URL
        // The base URL is everything before "&transcode=", or else everything before
        // "&connect_id=", or else the whole URL.
        boolean hadTranscode = videoUrl.contains("&transcode=");
        String baseUrl;

        // For example, "…/stream/5?token=t&transcode=3&connect_id=9&start=120" becomes
        // "…/stream/5?token=t".
        if (hadTranscode) {
            int idx = videoUrl.indexOf("&transcode=");
            baseUrl = videoUrl.substring(0, idx);
        } else {
            // For example, "…/stream/5?token=t&connect_id=9" becomes "…/stream/5?token=t". A URL
            // with neither parameter stays whole.
            int idx = videoUrl.contains("&connect_id=") ? videoUrl.indexOf("&connect_id=") : videoUrl.length();
            baseUrl = videoUrl.substring(0, idx);
        }
        // Очищаем от предыдущего start параметра
        baseUrl = baseUrl.replaceAll("[&?]start=\\d+", "");
        // Defaults to 0 here, while loadTranscodeProfiles treats a missing id as -1.
        int connectId = prefs.getInt("connect_id", 0);
        // Node root: the part of baseUrl before "/stream/". The stop request is built on it.
        String stopUrl = baseUrl.substring(0, baseUrl.indexOf("/stream/"));
        String token = AuthStorage.loadToken(requireContext());

        // Останавливаем текущий транскод
        new Thread(() -> {
            // Runs on its own thread with a fresh client. The new media below is set without
            // waiting for this request.
            try {
                OkHttpClient client = new OkHttpClient();
                Request stopRequest = new Request.Builder()
                        .url(stopUrl + "/stream/ffmpeg-stop?token=" + token)
                        .get()
                        .build();
                client.newCall(stopRequest).execute().close();
            } catch (Exception e) {
                Log.w(TAG, "Ошибка остановки транскода: " + e.getMessage());
            }
        }).start();

        // Untranscoded: the offset becomes 0 and the old position is applied with setTime once
        // Playing arrives.
        if (profileId == 0) {
            // Режим без транскодирования
            videoUrl = baseUrl;
            transcodeOffsetMs = 0;

            // Places the thumb at the target at once. For example, 1,800,000 ms of 7,200,000 gives
            // 250. userSeekingActive keeps the progress loop from moving it back before the seek.
            long total = mediaPlayer.getLength() > 0 ? mediaPlayer.getLength() : videoDuration;
            int targetProgress = total > 0 ? (int)((currentTimeMs * 1000f) / total) : 0;
            userSeekingActive = true;
            seekBar.setProgress(targetProgress);
            tvCurrentTime.setText(formatTime(currentTimeMs));

            mediaPlayer.stop();
            Media m = new Media(libVLC, Uri.parse(videoUrl));
            mediaPlayer.setMedia(m);
            m.release();

            // One-shot listener. After Playing it seeks, restores the volume, releases the seek
            // bar and reinstalls mediaEventListener. positionRestored is left as it was.
            mediaPlayer.setEventListener(ev -> {
                if (ev.type == MediaPlayer.Event.Playing) {
                    mediaPlayer.setEventListener(null);
                    mediaPlayer.setTime(currentTimeMs);
                    mediaPlayer.setVolume(savedVolume);
                    requireActivity().runOnUiThread(() -> {
                        volumeSeekBar.setProgress(savedVolume);
                        tvVolumePercent.setText(savedVolume + "%");
                        userSeekingActive = false;
                    });
                    mediaPlayer.setEventListener(mediaEventListener);
                }
            });
            mediaPlayer.play();
        } else {
            // Appends the profile, connect id and whole current second. For example, at 1,234,567
            // ms the URL gets start=1234, while transcodeOffsetMs keeps 1,234,567.
            videoUrl = baseUrl + "&transcode=" + profileId + "&connect_id=" + connectId + "&start=" + currentTimeSec;
            transcodeOffsetMs = currentTimeMs;

            mediaPlayer.stop();
            Media m = new Media(libVLC, Uri.parse(videoUrl));
            mediaPlayer.setMedia(m);
            m.release();

            // Same one-shot pattern without a seek, since the stream already starts at the
            // requested second.
            mediaPlayer.setEventListener(ev -> {
                if (ev.type == MediaPlayer.Event.Playing) {
                    mediaPlayer.setEventListener(null);
                    mediaPlayer.setVolume(savedVolume);
                    requireActivity().runOnUiThread(() -> {
                        volumeSeekBar.setProgress(savedVolume);
                        tvVolumePercent.setText(savedVolume + "%");
                    });
                    mediaPlayer.setEventListener(mediaEventListener);
                }
            });
            mediaPlayer.play();
        }
    }

    /**
     * Main player event handler. Each case moves its view work to the UI thread, through
     * runOnUiThread or a main-looper Handler.
     */
    private final MediaPlayer.EventListener mediaEventListener = event -> {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                // The spinner shows while buffering is under 100% and hides at 100%.
                float buffering = event.getBuffering();
                requireActivity().runOnUiThread(() ->
                        progressBar.setVisibility(buffering < 100f ? View.VISIBLE : View.GONE));
                break;

            // Playing ends any retry loop, sets the pause icon and computes the fit scale that
            // applyZoom multiplies.
            case MediaPlayer.Event.Playing:
                Log.d(TAG, "Playing: воспроизведение началось");
                requireActivity().runOnUiThread(() -> {
                    stopRetry();
                    progressBar.setVisibility(View.GONE);
                    btnPlayPause.setImageResource(R.drawable.ic_pause);
                    computeBaseScale();
                });
                break;

            case MediaPlayer.Event.EncounteredError:
                Log.d(TAG, "EncounteredError получен");
                // Checks getActivity after the post, so an error that arrives after the fragment
                // has left changes nothing.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getActivity() == null) return;
                    progressBar.setVisibility(View.VISIBLE);
                    // Transcoded streams are not retried. The spinner is shown and stays until the
                    // next Playing or LengthChanged.
                    if (videoUrl != null && videoUrl.contains("transcode=")) {
                        Log.d(TAG, "EncounteredError: транскодирование — ждём без retry");
                    } else {
                        Log.d(TAG, "EncounteredError: запускаем retry");
                        startRetry();
                    }
                });
                break;

            // Ending goes through onVideoEnded, which decides between the next item and leaving.
            case MediaPlayer.Event.EndReached:
                requireActivity().runOnUiThread(this::onVideoEnded);
                break;

            case MediaPlayer.Event.LengthChanged:
                // Length is read when the event arrives. Zero or less falls back to videoDuration
                // for the label.
                long len = mediaPlayer.getLength();
                requireActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    long duration = len > 0 ? len : videoDuration;
                    if (duration > 0) tvTotalTime.setText(formatTime(duration));

                    int fileId = getCurrentFileId();
                    JSONObject p = MovieProgress.load(requireContext(), movieId, fileId);

                    // Runs once per media. It seeks to the saved position for non-trailers and
                    // applies the saved volume, defaulting to 100. Without saved progress it only
                    // sets the flag.
                    if (!positionRestored) {
                        positionRestored = true;
                        if (p != null) {
                            if (!isTrailer) {
                                long savedTime = p.optLong("position", 0);
                                // A saved position of 0 means play from the beginning. A transcoded
                                // stream already starts at it, so it is not seeked again.
                                if (savedTime > 0 && !videoUrl.contains("transcode=")) mediaPlayer.setTime(savedTime);
                            }
                            // Trailers get their saved volume back too.
                            int savedVolume = p.optInt("volume", 100);
                            mediaPlayer.setVolume(savedVolume);
                            volumeSeekBar.setProgress(savedVolume);
                            tvVolumePercent.setText(savedVolume + "%");
                        }
                    }
                });
                break;
        }
    };

    /**
     * Plays the next item when autoplay is on and one exists. Otherwise it leaves through the
     * activity's back handling. It returns early while a switch is pending or retries run.
     */
    private void onVideoEnded() {
        if (autoplayInProgress || isRetrying) return;

        SharedPreferences prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean autoplayEnabled = prefs.getBoolean("autoplay", false);

        // Есть ли следующий файл?
        int nextIndex = currentIndex + 1;
        boolean hasNext = playlist != null
                && !playlist.isEmpty()
                && nextIndex < playlist.size();

        // Sets the pending flag before playItem, as the prev and next buttons do.
        if (autoplayEnabled && hasNext) {
            autoplayInProgress = true;
            playItem(playlist.get(nextIndex), nextIndex);
        } else {
            // onBackPressed reaches the callback registered in onViewCreated, which sets isClosing
            // and pops this fragment.
            Log.d(TAG, "Видео закончилось — возвращаемся назад");
            // Просто возвращаемся назад в UI
            requireActivity().onBackPressed();
        }
    }

    /**
     * Key for saved progress. It returns -1 when there is no playlist or the index is past its
     * end.
     */
    private int getCurrentFileId() {
        if (playlist == null || currentIndex >= playlist.size()) return -1;
        return playlist.get(currentIndex).fileId;
    }

    /**
     * URL items play from 0. VIDEO_ID items are resolved by TrailerManager on a new thread.
     * FILE_ID items are resolved by StreamResolver from the saved position. Every path ends in
     * playNext or, on failure, clears autoplayInProgress.
     */
    private void playItem(PlaylistItem item, int index) {
        switch (item.type) {
            case URL:
                // Для URL всегда с нуля
                playNext(item.value, index, 0);
                break;

            case VIDEO_ID:
                progressBar.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    // Blocking call, made off the main thread.
                    String resolvedUrl = trailerManager.resolveVideoId(item.value);
                    // After the player has left, the resolved id plays nowhere.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // When the player has already left, the resolved URL is dropped.
                        if (getActivity() == null) return;
                        progressBar.setVisibility(View.GONE);
                        // A null, empty or "AGE_RESTRICTED" result skips this item. The index
                        // moves to it and onVideoEnded decides whether to try the one after or
                        // leave.
                        if (resolvedUrl == null || resolvedUrl.isEmpty() || "AGE_RESTRICTED".equals(resolvedUrl)) {
                            autoplayInProgress = false;
                            currentIndex = index;
                            onVideoEnded();
                            return;
                        }
                        playNext(resolvedUrl, index, 0);
                    });
                }).start();
                break;

            case FILE_ID:
                progressBar.setVisibility(View.VISIBLE);
                // Получаем сохранённый прогресс для этого файла
                JSONObject savedProgress = MovieProgress.load(
                        requireContext(), movieId, Integer.parseInt(item.value)
                );
                // Resume time in whole seconds is passed to the resolver and then to playNext.
                int resumeTime = 0;
                if (savedProgress != null) {
                    long pos = savedProgress.optLong("position", 0);
                    // Converts ms to whole seconds. For example, 754,900 ms gives 754.
                    resumeTime = (int)(pos / 1000);
                }
                final int finalResumeTime = resumeTime;
                // item.value holds the file id as decimal text. parseInt throws a
                // NumberFormatException on any other text.
                streamResolver.resolve(movieId, Integer.parseInt(item.value), item.movieTitle,
                        finalResumeTime, new StreamResolver.ResolveCallback() {
                    @Override
                    public void onResolved(String url, int deviceId, String name) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (getActivity() == null) return;
                            progressBar.setVisibility(View.GONE);
                            // Host id and base name are taken from the resolver for the new file.
                            hostDeviceId = deviceId;
                            baseName = name;
                            playNext(url, index, finalResumeTime);
                        });
                    }

                    @Override
                    public void onError(String error) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (getActivity() == null) return;
                            progressBar.setVisibility(View.GONE);
                            // Clears the pending flag so later EndReached events are handled
                            // again. The current media is left as it is.
                            autoplayInProgress = false;
                            Log.e(TAG, "Ошибка автовоспроизведения: " + error);
                        });
                    }
                });
                break;
        }
    }

    /**
     * Switches to a new URL. The listener is removed before stop(), so events from stopping the
     * old media do not reach mediaEventListener. Views are re-attached, zoom returns to fit, and
     * the title and highlight are refreshed. For a transcoded URL startSeconds becomes
     * transcodeOffsetMs; a plain stream seeks to the saved position on LengthChanged.
     */
    private void playNext(String url, int index, int startSeconds) {
        // Called on the main thread by every playlist path. All state tied to the old media is
        // reset before the new one starts.
        currentIndex = index;
        videoUrl = url;
        // Zeroing videoDuration means the new file's length comes only from the player, and the
        // seek bar stop uses getLength.
        positionRestored = false;
        videoDuration = 0;
        // For example, startSeconds 754 on a transcoded URL gives 754,000 ms. Plain URLs get 0 and
        // seek later on LengthChanged.
        transcodeOffsetMs = url.contains("transcode=") ? startSeconds * 1000L : 0;
        Log.d(TAG, "playNext: startSeconds=" + startSeconds + " transcodeOffsetMs=" + transcodeOffsetMs);
        mediaPlayer.setEventListener(null);
        mediaPlayer.stop();
        mediaPlayer.detachViews();
        mediaPlayer.setEventListener(mediaEventListener);
        mediaPlayer.attachViews(videoLayout, null, false, true);
        Media media = new Media(libVLC, Uri.parse(url));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();

        // Cleared only after play, so the switch counts as pending until the new media has been
        // started.
        autoplayInProgress = false;
        refreshPlaylistHighlight();
        // The old fit scale does not apply to new video. The next Playing recomputes it, and
        // applyZoom(0) resets the label to 1.0x.
        baseScale = 0f;
        videoWidth = 0;
        videoHeight = 0;
        requireActivity().runOnUiThread(() -> applyZoom(0));
        updateTitleBar();

        Log.d(TAG, "Играем: индекс=" + index + " url=" + redactToken(url));
    }

    // Скрывает токен в URL перед выводом в лог
    private static String redactToken(String url) {
        if (url == null) return null;
        // Masks each token value up to the next & or the end. For example, "?token=abc&x=1"
        // becomes "?token=***&x=1".
        return url.replaceAll("token=[^&]*", "token=***");
    }

    /**
     * Runs on every return to the foreground: hides the activity bars, resumes playback and its
     * periodic loops.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The cast fails with a ClassCastException if the host activity is not a MainActivity.
        MainActivity activity = (MainActivity) requireActivity();
        activity.hideTopBar();
        activity.enterImmersiveFullScreen();
        // Also runs on the first resume, right after onViewCreated has already called play.
        if (mediaPlayer != null) mediaPlayer.play();
        // The loops that onStop removed start again; removing first keeps a single loop of each.
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL_MS);
        saveHandler.removeCallbacks(saveRunnable);
        saveHandler.postDelayed(saveRunnable, PROGRESS_SAVE_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the player keeps the position, so onResume continues from the same point.
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    /**
     * Stops the retry loop, both periodic loops and the volume hide, then saves the position. The
     * player and the stream session are stopped only when isClosing is set.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopRetry();
        progressHandler.removeCallbacks(progressRunnable);
        saveHandler.removeCallbacks(saveRunnable);
        volumeAutoHideHandler.removeCallbacks(hideVolumeRunnable);
        // Saved before any stop, while the player still reports the position.
        saveCurrentPosition();
        if (isClosing) {
            mediaPlayer.stop();
            mediaPlayer.detachViews();
            stopStreamSession();
        }
    }

    /**
     * Sends two stop calls on one background thread: a JSON POST with the stored host id to the
     * API, then a GET on the node's stop path with the token. Both the stored host id and the
     * token are needed.
     */
    private void stopStreamSession() {
        SharedPreferences prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The local variable shadows the field, so the stored preference value is sent, not the id
        // the resolver set.
        int hostDeviceId = prefs.getInt("host_device_id", -1);
        if (hostDeviceId == -1) return;
        String token = AuthStorage.loadToken(requireContext());
        if (token == null) return;
        new Thread(() -> {
            try {
                // Останавливаем стрим на сервере
                JSONObject body = new JSONObject();
                body.put("host_device_id", hostDeviceId);
                RequestBody requestBody = RequestBody.create(body.toString(),
                        MediaType.parse("application/json; charset=utf-8"));
                Request stopRequest = new Request.Builder()
                        .url("https://media-api.example/stream/stop")
                        .post(requestBody)
                        .addHeader("X-Token", token)
                        .build();
                new OkHttpClient().newCall(stopRequest).execute().close();

                // Останавливаем стрим на ноде хоста
                if (videoUrl != null) {
                    // Node root cut at "/stream/", the same way applyTranscodeProfile builds it.
                    String stopUrl = videoUrl.substring(0, videoUrl.indexOf("/stream/"));
                    String nodeStopUrl = stopUrl + "/stream/stop?token=" + token;
                    OkHttpClient client = new OkHttpClient();
                    Request nodeStop = new Request.Builder()
                            .url(nodeStopUrl)
                            .get()
                            .build();
                    client.newCall(nodeStop).execute().close();
                }

            } catch (Exception e) {
                // A failure in either call is only logged. If the POST throws, the node call is
                // skipped.
                Log.w(TAG, "Failed to stop stream: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Cancels the pending controls hide, the volume animation and the volume timer, turns
     * keep-screen-on off and brings the activity bars back.
     */
    @Override
    public void onDestroyView() {
        if (controlsLayout != null) controlsLayout.removeCallbacks(hideControlsRunnable);
        if (volumePanel != null) volumePanel.animate().cancel();
        volumeAutoHideHandler.removeCallbacks(hideVolumeRunnable);
        if (getView() != null) getView().setKeepScreenOn(false);
        MainActivity activity = (MainActivity) requireActivity();
        activity.showTopBar();
        activity.exitImmersiveFullScreen();
        super.onDestroyView();
    }

    /**
     * Stops the stream session when no close was chosen, for example when the activity itself is
     * destroyed. It then unlocks the orientation and releases the player before LibVLC.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isClosing) {
            isClosing = true;
            stopStreamSession();
        }
        requireActivity().setRequestedOrientation(
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        );
        // Releases the player first, then LibVLC.
        mediaPlayer.release();
        libVLC.release();
    }

    /**
     * Fit scale is the smaller of the two axis ratios. For example, a 1920x800 video in a
     * 2400x1080 view gives min(1.25, 1.35) = 1.25. The last known video size is kept when the
     * track reports none, and the scale is 0 when either size is unknown.
     */
    private void computeBaseScale() {
        IMedia.VideoTrack vt = mediaPlayer.getCurrentVideoTrack();
        if (vt != null && vt.width > 0 && vt.height > 0) {
            videoWidth  = vt.width;
            videoHeight = vt.height;
        }
        int viewW = videoLayout.getWidth();
        int viewH = videoLayout.getHeight();
        if (videoWidth > 0 && videoHeight > 0 && viewW > 0 && viewH > 0) {
            float scaleX = (float) viewW / videoWidth;
            float scaleY = (float) viewH / videoHeight;
            baseScale = Math.min(scaleX, scaleY);
            Log.d(TAG, "computeBaseScale: "
                    + videoWidth + "x" + videoHeight
                    + " view=" + viewW + "x" + viewH
                    + " base=" + baseScale);
        } else {
            baseScale = 0f;
        }
    }

    /**
     * Index 0 returns to the player's fit with scale 0. Other steps multiply the fit scale, for
     * example 1.25 × 1.5 = 1.875. With no fit scale, the raw step is used, which is relative to
     * the video's own pixels.
     */
    private void applyZoom(int index) {
        zoomIndex = index;
        if (index == 0) {
            mediaPlayer.setScale(0);
        } else {
            if (baseScale <= 0) {
                computeBaseScale();
                if (baseScale > 0) {
                    mediaPlayer.setScale(baseScale * ZOOM_STEPS[index]);
                } else {
                    mediaPlayer.setScale(ZOOM_STEPS[index]);
                }
            } else {
                mediaPlayer.setScale(baseScale * ZOOM_STEPS[index]);
            }
        }
        btnZoom.setText(ZOOM_LABELS[index]);
    }

    /**
     * Lists the player's audio tracks. When there are none, it shows one grey line. The current
     * track is red and bold. A click switches track, closes the menu and restarts the hide timer.
     */
    private void buildAudioMenu() {
        audioMenu.removeAllViews();

        MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();
        if (tracks == null || tracks.length == 0) {
            TextView empty = new TextView(requireContext());
            empty.setText("Нет дорожек");
            empty.setTextColor(0xFFAAAAAA);
            empty.setTextSize(15f);
            empty.setPadding(48, 0, 48, 0);
            empty.setGravity(Gravity.CENTER_VERTICAL);
            empty.setMinHeight(120);
            audioMenu.addView(empty);
            return;
        }

        // Read once, so the highlight shows the track that was current when the menu opened.
        int currentTrack = mediaPlayer.getAudioTrack();

        for (MediaPlayer.TrackDescription track : tracks) {
            // id=-1 означает "Disable audio" — пропускаем
            if (track.id == -1) continue;

            TextView item = new TextView(requireContext());
            String name = track.name != null && !track.name.isEmpty()
                    ? track.name
                    : "Дорожка " + track.id;
            item.setText(name);
            item.setTextSize(15f);
            int vPad = (int)(7 * requireContext().getResources().getDisplayMetrics().density);
            item.setPadding(48, vPad, 48, vPad);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setSingleLine(true);
            item.setEllipsize(TextUtils.TruncateAt.END);

            TypedValue outValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true);
            item.setBackgroundResource(outValue.resourceId);

            // Подсвечиваем текущую дорожку
            if (track.id == currentTrack) {
                item.setTextColor(0xFFFF4444);
                item.setTypeface(null, Typeface.BOLD);
            } else {
                item.setTextColor(Color.WHITE);
                item.setTypeface(null, Typeface.NORMAL);
            }

            // Captured per row, so each click selects its own track.
            final int trackId = track.id;
            item.setOnClickListener(v -> {
                mediaPlayer.setAudioTrack(trackId);
                audioScroll.setVisibility(View.GONE);
                resetAutoHideTimer();
            });

            audioMenu.addView(item);
        }
    }

    /**
     * Builds one row per item, tagged with its index. A click on another row starts a switch; a
     * click on the current row only closes the menu.
     */
    private void buildPlaylistMenu() {
        if (playlist == null || playlist.isEmpty()) {
            btnPlaylist.setVisibility(View.GONE);
            return;
        }
        playlistMenu.removeAllViews();
        for (int i = 0; i < playlist.size(); i++) {
            final int index = i;
            PlaylistItem item = playlist.get(i);

            TextView tv = new TextView(requireContext());
            tv.setTag(index);
            tv.setText(getItemLabel(item, i));
            tv.setTextSize(15f);
            int vPad = (int)(7 * requireContext().getResources().getDisplayMetrics().density);
            tv.setPadding(48, vPad, 48, vPad);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            TypedValue outValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true);
            tv.setBackgroundResource(outValue.resourceId);

            // Only the row for currentIndex is highlighted. playNext later moves the highlight
            // through refreshPlaylistHighlight.
            applyRowStyle(tv, index == currentIndex);

            tv.setOnClickListener(v -> {
                playlistScroll.setVisibility(View.GONE);
                if (index != currentIndex) {
                    autoplayInProgress = true;
                    playItem(playlist.get(index), index);
                }
            });
            playlistMenu.addView(tv);
        }
    }

    /**
     * Relies on row i being playlist item i, which holds because buildPlaylistMenu adds the rows
     * in order.
     */
    private void refreshPlaylistHighlight() {
        for (int i = 0; i < playlistMenu.getChildCount(); i++) {
            View child = playlistMenu.getChildAt(i);
            if (child instanceof TextView) {
                applyRowStyle((TextView) child, i == currentIndex);
            }
        }
    }

    private void applyRowStyle(TextView tv, boolean highlight) {
        if (highlight) {
            tv.setTextColor(0xFFFF4444);
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Unnamed items get a 1-based number. For example, index 2 gives "Файл 3", or "Трейлер 3" for
     * trailers.
     */
    private String getItemLabel(PlaylistItem item, int index) {
        if (item.name != null && !item.name.isEmpty()) return item.name;
        return (isTrailer ? "Трейлер " : "Файл ") + (index + 1);
    }

    private void toggleControls() {
        if (controlsVisible) hideControls(); else showControls();
    }

    /**
     * Cancels a running hide and restarts from the hidden pose, so both bars slide in over 300 ms
     * from a known place. It also schedules the 10 s auto-hide.
     */
    private void showControls() {
        if (controlsVisible) return;
        controlsVisible = true;

        controlsLayout.animate().cancel();
        controlsLayout.setTranslationY(controlsHeight);
        controlsLayout.setAlpha(0f);
        controlsLayout.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(300)
                .start();

        titleLayout.animate().cancel();
        titleLayout.setTranslationY(-titleHeight);
        titleLayout.setAlpha(0f);
        titleLayout.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(300)
                .start();

        resetAutoHideTimer();
    }


    /**
     * Does nothing while any menu is open, so the timer never hides controls under a menu. Closing
     * a menu through the taps or rows calls resetAutoHideTimer again.
     */
    private void hideControls() {
        if (!controlsVisible) return;
        if (aspectMenu.getVisibility() == View.VISIBLE
                || zoomMenu.getVisibility() == View.VISIBLE
                || audioScroll.getVisibility() == View.VISIBLE
                || playlistScroll.getVisibility() == View.VISIBLE
                || transcodeScroll.getVisibility() == View.VISIBLE) return;
        controlsVisible = false;
        // Drops a pending hide, since the hide is happening now.
        controlsLayout.removeCallbacks(hideControlsRunnable);

        controlsLayout.animate().cancel();
        controlsLayout.animate()
                .translationY(controlsHeight)
                .alpha(0f)
                .setDuration(300)
                .start();

        titleLayout.animate().cancel();
        titleLayout.animate()
                .translationY(-titleHeight)
                .alpha(0f)
                .setDuration(300)
                .start();
    }

    /**
     * Restarts the 10 s hide. It is scheduled only when no menu is open, so an open menu keeps the
     * controls up until it closes.
     */
    private void resetAutoHideTimer() {
        controlsLayout.removeCallbacks(hideControlsRunnable);
        if (aspectMenu.getVisibility() != View.VISIBLE
                && zoomMenu.getVisibility() != View.VISIBLE
                && audioScroll.getVisibility() != View.VISIBLE
                && playlistScroll.getVisibility() != View.VISIBLE
                && transcodeScroll.getVisibility() != View.VISIBLE) {
            controlsLayout.postDelayed(hideControlsRunnable, CONTROLS_HIDE_DELAY_MS);
        }
    }

    /**
     * Slides the panel in once and restarts its 5 s hide. Repeated swipe steps only reset the
     * timer.
     */
    private void showVolumePanel() {
        if (volumePanelVisible) return;
        volumePanelVisible = true;
        volumePanel.animate()
                .translationX(0f)
                .setDuration(300)
                .start();
        resetVolumeAutoHideTimer();
    }

    /**
     * Slides the panel back out by its measured width.
     */
    private void hideVolumePanel() {
        if (!volumePanelVisible) return;
        volumePanelVisible = false;
        volumePanel.animate()
                .translationX(-volumePanelWidth)
                .setDuration(300)
                .start();
    }

    /**
     * Each volume interaction pushes the hide back to 5 s after that interaction.
     */
    private void resetVolumeAutoHideTimer() {
        volumeAutoHideHandler.removeCallbacks(hideVolumeRunnable);
        volumeAutoHideHandler.postDelayed(hideVolumeRunnable, 5000);
    }

    /**
     * Writes the volume together with the real current position. Unlike saveCurrentPosition, it
     * also runs for trailers and at position 0, and it does not apply the 95% rule.
     */
    private void saveCurrentVolume() {
        if (movieId < 0 || mediaPlayer == null) return;
        boolean isTranscoding = videoUrl != null && videoUrl.contains("transcode=");
        long currentTime = mediaPlayer.getTime() + (isTranscoding ? transcodeOffsetMs : 0);
        int volume = mediaPlayer.getVolume();
        int fileId = getCurrentFileId();
        MovieProgress.save(requireContext(), movieId, fileId, currentTime, volume);
    }

    /**
     * Skips trailers, a missing movie id and positions at or before 0. At 95% of the player's
     * length or more, the entry is removed so the next play starts from the beginning. When the
     * length is unknown, it always saves.
     */
    private void saveCurrentPosition() {
        if (isTrailer || movieId < 0 || mediaPlayer == null) return;
        boolean isTranscoding = videoUrl != null && videoUrl.contains("transcode=");
        long currentTime = mediaPlayer.getTime() + (isTranscoding ? transcodeOffsetMs : 0);
        long duration = mediaPlayer.getLength();
        if (currentTime <= 0) return;

        int fileId = getCurrentFileId();

        // For example, 6,840,000 ms of 7,200,000 is 0.95, so the entry is removed.
        if (duration > 0 && (float) currentTime / duration >= WATCHED_THRESHOLD) {
            MovieProgress.remove(requireContext(), movieId, fileId);
            return;
        }
        MovieProgress.save(requireContext(), movieId, fileId, currentTime, mediaPlayer.getVolume());
    }

    /**
     * Negative input becomes 0. Hours appear only when nonzero: 3,725,000 ms gives 1:02:05 and
     * 65,000 ms gives 1:05.
     */
    private String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long sec    = ms / 1000;
        long hours  = sec / 3600;
        long minutes = (sec % 3600) / 60;
        long seconds = sec % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        }
    }
}
