/*
 * End-to-end player tests built on the FilmsTest helpers. play expands a film, clicks a file,
 * waits for VideoPlayerFragment to resume, for the play/pause button to show the pause icon and
 * for the transcode profiles to load, and returns the player view for the test to drive. Touches
 * are synthesized with MotionEvent.obtain at computed coordinates. Results are read back from
 * player TextViews, from the backend event log (heartbeat, stream_start, node_stream and the stop
 * events) and from MovieProgress. Each test leaves the player and waits for the list, so late
 * replies do not arrive after the test has finished.
 */
package com.jalbetor.client;

import static com.jalbetor.client.AuthTest.openMenu;
import static com.jalbetor.client.FilmsTest.clickText;
import static com.jalbetor.client.FilmsTest.expand;
import static com.jalbetor.client.FilmsTest.filmList;
import static com.jalbetor.client.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Uses the same tall screen as FilmsTest, so the expanded rows and their files are bound together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PlayerTest {

    static View play(MainActivity activity, String film, String file) {
        View row = expand(activity, film);
        clickText(row, file);
        untilScreen(activity, VideoPlayerFragment.class);
        // The view is taken once, after the fragment has resumed. Later steps reuse it, so playing
        // again needs a new play call to get the new fragment's view.
        View player = screen(activity).getView();
        // The button showing the pause icon is taken as the sign that playback has started.
        until("воспроизведение", () -> shadowOf(((ImageButton) player.findViewById(R.id.btn_play_pause))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_pause);
        untilProfiles(player);
        return player;
    }

    /** Ждёт профили транскодирования: их ответ, пришедший после ухода из плеера, роняет приложение. */
    private static void untilProfiles(View player) {
        // Three entries, no transcoding plus the two profiles checked in the menu test, mean the
        // profile reply has arrived.
        until("профили", () -> ((android.view.ViewGroup) player.findViewById(R.id.transcode_menu)).getChildCount() == 3);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * DOWN and UP at the same point 50 ms apart, well under the long-press timeout, so the player
     * sees a single tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Ползунок перемотки отпущен на середине, как после перетаскивания. */
    private static void seekToMiddle(View player) {
        SeekBar seek = player.findViewById(R.id.seek_bar);
        // setProgress alone does not seek; the listener's onStopTrackingTouch is called as if the
        // user let go. With a maximum of 1000, 500 lands at 0:10 on a 0:20 file.
        seek.setProgress(500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }

    private static void leave(MainActivity activity, View player) {
        // Ejecting goes back to the film list, and the wait makes sure the player is gone before
        // the test continues.
        player.findViewById(R.id.btn_eject).performClick();
        untilScreen(activity, FilmsListFragment.class);
    }

    @Test
    public void hostFileStreamsAfterHeartbeatRetryWithItsPlaylist() throws Exception {
        String token = newAccount();
        MainActivity activity = filmList(token);
        // Marking the device offline first makes the stream start need a heartbeat retry. The
        // counts then show exactly one extra heartbeat and a single recorded start and node
        // stream.
        http("POST", AUTH + "device/offline", token, "");
        int beats = events(token, "heartbeat");

        View player = play(activity, "Интерстеллар", "Interstellar.2014.720p.mp4");
        assertEquals(beats + 1, events(token, "heartbeat"));
        assertEquals(1, events(token, "stream_start"));
        assertEquals(1, events(token, "node_stream"));
        assertEquals("Interstellar.2014.720p.mp4", text(player, R.id.tv_film_title));
        // The top bar is hidden while the player is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.topBar).getVisibility());
        player.findViewById(R.id.btn_playlist).performClick();
        // The playlist holds the film's other files, not just the one being played.
        assertTrue(shows(player.findViewById(R.id.playlist_menu), "Interstellar.2014.1080p.mkv"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        untilScreen(activity, FilmsListFragment.class);
        // Second round: the file is clicked while the device is offline, and the user goes to
        // connections before the retried start has answered. The start still reaches the backend,
        // but a second later the screen must still be connections, so a late reply must not open
        // the player.
        http("POST", AUTH + "device/offline", token, "");
        clickText(expand(activity, "Интерстеллар"), "Interstellar.2014.720p.mp4");
        openMenu(activity).getContentView().findViewById(R.id.btnConnections).performClick();
        untilScreen(activity, ConnectionsFragment.class);
        until("поток после ухода со списка", () -> count(token, "stream_start") == 2);
        pass(1000);
        assertTrue(screen(activity) instanceof ConnectionsFragment);
    }

    @Test
    public void linkFilePlaysDirectly() throws Exception {
        String token = newAccount();
        MainActivity activity = filmList(token);
        View player = play(activity, "Начало", "Inception.2010.mp4");
        assertEquals("Inception.2010.mp4", text(player, R.id.tv_film_title));
        // A link file plays without any stream_start at the backend.
        assertEquals(0, events(token, "stream_start"));
    }

    @Test
    public void controlsToggleAutoHideAndDriveThePlayer() throws Exception {
        MainActivity activity = filmList(newAccount());
        View player = play(activity, "Интерстеллар", "Interstellar.2014.1080p.mkv");
        View controls = player.findViewById(R.id.controls_layout);

        // A centre tap shows the controls at full alpha; after 11 seconds of looper time they must
        // have faded to 0.
        tap(player, player.getWidth() / 2f, player.getHeight() / 2f);
        until("панель видна", () -> controls.getAlpha() == 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0f, controls.getAlpha(), 0f);

        ImageButton playPause = player.findViewById(R.id.btn_play_pause);
        playPause.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        View audio = player.findViewById(R.id.audio_menu);
        player.findViewById(R.id.btn_audio).performClick();
        assertTrue(shows(audio, "Русский (дубляж)"));
        clickText(audio, "English");
        player.findViewById(R.id.btn_audio).performClick();
        // The chosen audio track is drawn red (0xFFFF4444) and the others white. The third
        // btn_audio click closes the menu again.
        assertEquals(0xFFFF4444, textView(audio, "English").getCurrentTextColor());
        assertEquals(0xFFFFFFFF, textView(audio, "Русский (дубляж)").getCurrentTextColor());
        player.findViewById(R.id.btn_audio).performClick();

        seekToMiddle(player);
        // The 1080p file lasts 0:20, so the middle is 0:10.
        until("позиция 0:10", () -> text(player, R.id.tv_current_time).equals("0:10"));

        player.findViewById(R.id.btn_next).performClick();
        // Next switches to the 720p file, which lasts 0:40 and starts under 5 seconds in, so the
        // previous file's position is not carried over.
        until("следующий файл", () -> text(player, R.id.tv_film_title).equals("Interstellar.2014.720p.mp4")
                && text(player, R.id.tv_total_time).equals("0:40") && seconds(player) < 5);
        seekToMiddle(player);
        // Half of 0:40 is 0:20. The wait is released at 10 seconds, and the assertion then
        // requires at least 20.
        until("перемотка", () -> seconds(player) >= 10);
        assertTrue(seconds(player) >= 20);
        player.findViewById(R.id.btn_playlist).performClick();
        clickText(player.findViewById(R.id.playlist_menu), "Interstellar.2014.1080p.mkv");
        until("первый файл", () -> text(player, R.id.tv_film_title).equals("Interstellar.2014.1080p.mkv"));
        player.findViewById(R.id.btn_prev).performClick();
        // Prev on the first playlist item keeps the same file.
        assertEquals("Interstellar.2014.1080p.mkv", text(player, R.id.tv_film_title));

        player.findViewById(R.id.btn_aspect).performClick();
        clickText(player.findViewById(R.id.aspect_menu), "16:9");
        // The aspect and zoom buttons show the option chosen from their menus as their label.
        assertEquals("16:9", text(player, R.id.btn_aspect));
        player.findViewById(R.id.btn_zoom).performClick();
        clickText(player.findViewById(R.id.zoom_menu), "1.5x");
        assertEquals("1.5x", text(player, R.id.btn_zoom));

        long now = SystemClock.uptimeMillis();
        // The drag starts at 10% of the width, on the left side, and moves down by a tenth of the
        // height; the volume must then read 80%.
        float x = player.getWidth() * 0.1f, y = player.getHeight() / 2f;
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y + player.getHeight() / 10f, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y + player.getHeight() / 10f, 0));
        assertEquals("80%", text(player, R.id.tv_volume_percent));
        // The 400 ms idle lets pending layout and animation run before the slider's window
        // position is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View slider = (View) player.findViewById(R.id.volume_seekbar).getParent();
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        float sx = at[0] + slider.getWidth() / 2f, top = at[1], bottom = at[1] + slider.getHeight();
        // Dragging on the slider's parent below its bottom clamps the volume to 0%, and above its
        // top to 100%.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_DOWN, sx, (top + bottom) / 2, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, sx, bottom + 20, 0));
        assertEquals("0%", text(player, R.id.tv_volume_percent));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, sx, top - 20, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, sx, top - 20, 0));
        assertEquals("100%", text(player, R.id.tv_volume_percent));

        activity.getOnBackPressedDispatcher().onBackPressed();
        untilScreen(activity, FilmsListFragment.class);
        // Going back from the player brings the top bar back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topBar).getVisibility());
    }

    /**
     * Expects every direct child of root to be a TextView, and matches the whole text.
     */
    private static TextView textView(View root, String text) {
        for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            TextView row = (TextView) ((android.view.ViewGroup) root).getChildAt(i);
            if (row.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("нет строки " + text);
    }

    /** Секунды из «м:сс». */
    private static int seconds(View player) {
        String[] time = text(player, R.id.tv_current_time).split(":");
        // Turns "m:ss" into seconds, for example "1:05" gives 60 + 5 = 65.
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    @Test
    public void transcodeMenuListsProfilesAndRestartsStreamWithChoice() throws Exception {
        String token = newAccount();
        MainActivity activity = filmList(token);
        View player = play(activity, "Интерстеллар", "Interstellar.2014.1080p.mkv");
        seekToMiddle(player);
        View menu = player.findViewById(R.id.transcode_menu);
        player.findViewById(R.id.btn_transcode).performClick();
        until("профили", () -> shows(menu, "480p"));
        // Each profile line shows video bitrate, resolution, audio bitrate and track rule.
        assertTrue(shows(menu, "Без транскодирования") && shows(menu, "2500 кб/с • 1280x720 • 128 кб/с • все"));
        assertTrue(shows(menu, "1200 кб/с • 854x480 • авто • 1 тр."));

        clickText(menu, "720p");
        // Choosing 720p saves profile 1 at once and restarts the stream: a second node_stream
        // carries transcode 1, and one ffmpeg_stop ends the old session.
        assertEquals(1, activity.getSharedPreferences("prefs", 0).getInt("transcode_profile", -1));
        until("поток с профилем", () -> count(token, "node_stream") == 2);
        until("остановка транскода", () -> count(token, "ffmpeg_stop") == 1);
        assertEquals("1", lastEvent(token, "node_stream").getString("transcode"));
        int at = seconds(player);
        // The restarted stream must advance two seconds and hide the spinner, while the total time
        // stays the file's full 0:20 although the restart came from the middle.
        until("поток с профилем идёт", () -> seconds(player) >= at + 2);
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        assertEquals("0:20", text(player, R.id.tv_total_time));
        leave(activity, player);
        // Leaving saved at least the 10 seconds reached by the seek.
        assertTrue(MovieProgress.load(app(), 1, 1).optLong("position") >= 10000);

        View again = play(activity, "Интерстеллар", "Interstellar.2014.1080p.mkv");
        // Reopening must resume between 10 and 20 seconds, so it continues from the saved position
        // and not from the start.
        until("сохранённая позиция", () -> seconds(again) >= 10);
        assertTrue(seconds(again) < 20);
        View againMenu = again.findViewById(R.id.transcode_menu);
        again.findViewById(R.id.btn_transcode).performClick();
        until("профили", () -> shows(againMenu, "480p"));
        clickText(againMenu, "Без транскодирования");
        // Reopening was the third node_stream and switching back is the fourth. The last one has
        // no transcode, and the saved profile goes back to 0.
        until("поток без профиля", () -> count(token, "node_stream") == 4);
        assertTrue(lastEvent(token, "node_stream").isNull("transcode"));
        assertEquals(0, activity.getSharedPreferences("prefs", 0).getInt("transcode_profile", -1));
    }

    /** Последнее событие заглушки с этим именем. */
    static org.json.JSONObject lastEvent(String token, String event) throws Exception {
        org.json.JSONArray all = eventList(token);
        org.json.JSONObject found = null;
        for (int i = 0; i < all.length(); i++) {
            if (event.equals(all.getJSONObject(i).getString("event"))) found = all.getJSONObject(i);
        }
        return found;
    }

    @Test
    public void reopenedFileResumesPositionAndVolume() throws Exception {
        MainActivity activity = filmList(newAccount());
        View player = play(activity, "Интерстеллар", "Interstellar.2014.1080p.mkv");
        SeekBar volume = player.findViewById(R.id.volume_seekbar);
        // fromUser true followed by onStopTrackingTouch mirrors a real drag to 30 and its release.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        seekToMiddle(player);
        leave(activity, player);

        View again = play(activity, "Интерстеллар", "Interstellar.2014.1080p.mkv");
        until("громкость", () -> text(again, R.id.tv_volume_percent).equals("30%"));
        // compareTo on "m:ss" strings gives numeric order only while both sides have one-digit
        // minutes.
        until("позиция", () -> text(again, R.id.tv_current_time).compareTo("0:10") >= 0);
        // Pausing and stopping through the controller sends the activity to the background; after
        // restart and resume, time must advance two more seconds.
        started.pause().stop();
        started.restart().resume();
        int back = seconds(again);
        until("время идёт после возврата из фона", () -> seconds(again) >= back + 2);

        // The saved position is read before switching files. Going back must continue just past
        // it, within a 3-second tolerance.
        int saved = (int) (MovieProgress.load(app(), 1, 1).optLong("position") / 1000);
        again.findViewById(R.id.btn_next).performClick();
        until("следующий файл", () -> text(again, R.id.tv_film_title).equals("Interstellar.2014.720p.mp4"));
        again.findViewById(R.id.btn_prev).performClick();
        until("позиция из плейлиста", () -> text(again, R.id.tv_film_title).equals("Interstellar.2014.1080p.mkv")
                && seconds(again) > saved);
        assertTrue(seconds(again) <= saved + 3);
    }

    @Test
    public void endOfFileAutoplaysNextOrClosesAndBrokenStreamRetries() throws Exception {
        String token = newAccount();
        MainActivity activity = filmList(token);
        View row = expand(activity, "Шерлок");
        // The season is opened first so the episode row is bound before play looks for it.
        clickText(row, "Сезон 1");
        until("серии", () -> shows(FilmsTest.film(activity, "Шерлок"), "Sherlock.S01E01.mkv"));
        View player = play(activity, "Шерлок", "Sherlock.S01E01.mkv");
        ((SwitchCompat) player.findViewById(R.id.switch_autoplay)).setChecked(true);
        // With autoplay on, the end of episode 1 runs into episode 2 with a second node_stream.
        until("следующая серия", () -> text(player, R.id.tv_film_title).equals("Sherlock.S01E02.mkv")
                && count(token, "node_stream") == 2);

        // Stopping the stream on the node breaks playback: the spinner shows, then exactly one new
        // node_stream follows and the spinner hides again.
        http("GET", "http://127.0.0.1:8765/stream/stop?token=" + token, null, null);
        until("спиннер", () -> player.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        int streams = events(token, "node_stream");
        until("повтор", () -> count(token, "node_stream") == streams + 1
                && player.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        ((SwitchCompat) player.findViewById(R.id.switch_autoplay)).setChecked(false);
        // With autoplay switched off, the end of the file closes the player back to the list, and
        // the progress entry for key 5, 7 must be gone.
        untilScreen(activity, FilmsListFragment.class);
        assertNull(MovieProgress.load(app(), 5, 7));
    }

    @Test
    public void leavingPlayerStopsStreamSession() throws Exception {
        String token = newAccount();
        MainActivity activity = filmList(token);
        leave(activity, play(activity, "Интерстеллар", "Interstellar.2014.1080p.mkv"));
        // Leaving must stop the session both at the server (stream_stop) and at the node
        // (node_stop).
        until("остановка на сервере и ноде", () -> count(token, "stream_stop") == 1 && count(token, "node_stop") == 1);
    }

    @Test
    public void trailerPlaysItsPlaylistOrReportsMissingTrailer() throws Exception {
        MainActivity activity = filmList(newAccount());
        // Autoplay is stored before the click so the trailer player moves on to the next trailer
        // by itself.
        activity.getSharedPreferences("prefs", 0).edit().putBoolean("autoplay", true).apply();
        expand(activity, "Интерстеллар").findViewById(R.id.trailerBtn).performClick();
        // A dialog naming the film shows while the trailer is found, and it is dismissed once the
        // player opens.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "Интерстеллар"));
        untilScreen(activity, VideoPlayerFragment.class);
        assertFalse(dialog.isShowing());
        View player = screen(activity).getView();
        assertEquals("Трейлер 1", text(player, R.id.tv_film_title));
        player.findViewById(R.id.btn_playlist).performClick();
        assertTrue(shows(player.findViewById(R.id.playlist_menu), "Трейлер 2"));
        // With autoplay on, the first trailer ends into the second, and the end of the last
        // trailer returns to the list.
        until("второй трейлер", () -> text(player, R.id.tv_film_title).equals("Трейлер 2")
                && player.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        untilScreen(activity, FilmsListFragment.class);

        expand(activity, "1+1").findViewById(R.id.trailerBtn).performClick();
        // A film without a trailer reports it with a toast.
        until("не найден", () -> "Трейлер не найден".equals(ShadowToast.getTextOfLatestToast()));

        // With autoplay off, next is pressed and the player is left at once without waiting.
        // pass(1000) then lets any late reply arrive, and crashes must still be empty.
        activity.getSharedPreferences("prefs", 0).edit().putBoolean("autoplay", false).apply();
        expand(activity, "Интерстеллар").findViewById(R.id.trailerBtn).performClick();
        untilScreen(activity, VideoPlayerFragment.class);
        untilProfiles(screen(activity).getView());
        screen(activity).getView().findViewById(R.id.btn_next).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        untilScreen(activity, FilmsListFragment.class);
        pass(1000);
        assertEquals("[]", crashes.toString());
    }
}
