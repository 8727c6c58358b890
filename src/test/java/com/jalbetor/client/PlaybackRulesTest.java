/*
 * Checks playback support code without an activity: StreamResolver building stream URLs from the
 * stored token and preferences, MovieProgress entries keyed by host, base, film and file, the
 * PlaylistItem parcel round trip, and the YtDlpManager update check. viewer fills the shared
 * "prefs" file with token, connect_id, host_device_id and base_name as the resolver reads them,
 * and each test then changes single keys to reach one branch. Asynchronous callbacks reach the
 * test thread through CompletableFuture, with a 20-second limit.
 */
package com.jalbetor.client;

import static com.jalbetor.client.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private static SharedPreferences prefs() {
        // Uses the same preferences file name as the app; mode 0 is the private mode.
        return app().getSharedPreferences("prefs", 0);
    }

    /** Токен нового пользователя с подключением к HOST-101 и отправленным heartbeat. */
    private static String viewer() throws Exception {
        String token = newAccount();
        int connectId = ConnectionsTest.connect(token, "HOST-101", "1111");
        // The heartbeat marks the device online before anything is resolved.
        http("POST", AUTH + "device/heartbeat", token, "");
        AuthStorage.saveToken(app(), token);
        // apply updates the in-memory preferences at once, so the resolver sees these values
        // immediately even though the disk write happens later.
        prefs().edit().putInt("connect_id", connectId).putInt("host_device_id", 101)
                .putString("base_name", "films.db").apply();
        return token;
    }

    private static String resolve(int startSeconds) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The callback can arrive on another thread, so its result is handed over through the
        // future. Errors get the "ошибка " prefix so they can be told apart from URLs, and get
        // throws TimeoutException if neither callback fires within 20 seconds.
        new StreamResolver(app(), new okhttp3.OkHttpClient()).resolve(1, 2, "Интерстеллар", startSeconds,
                new StreamResolver.ResolveCallback() {
                    @Override
                    public void onError(String message) {
                        result.complete("ошибка " + message);
                    }

                    @Override
                    public void onResolved(String streamUrl, int hostDeviceId, String basename) {
                        result.complete(streamUrl);
                    }
                });
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void resolverBuildsDirectUrlAndChecksSavedProfile() throws Exception {
        String token = viewer();
        int connectId = prefs().getInt("connect_id", -1);
        // Without a transcode profile the URL carries only the token and movie_title, and the
        // requested start of 30 seconds is left out.
        String plain = "http://127.0.0.1:8765/stream/films.db/2?token=" + token
                + "&movie_title=%D0%98%D0%BD%D1%82%D0%B5%D1%80%D1%81%D1%82%D0%B5%D0%BB%D0%BB%D0%B0%D1%80";
        assertEquals(plain, resolve(30));

        // Profile 2 adds transcode, connect_id and start=30 in that fixed order, so the start
        // offset is sent only when transcoding.
        prefs().edit().putInt("transcode_profile", 2).apply();
        assertEquals("http://127.0.0.1:8765/stream/films.db/2?token=" + token + "&transcode=2&connect_id="
                + connectId + "&movie_title=%D0%98%D0%BD%D1%82%D0%B5%D1%80%D1%81%D1%82%D0%B5%D0%BB%D0%BB%D0%B0%D1%80"
                + "&start=30", resolve(30));

        // An unknown profile such as 99 falls back to the plain URL and is rewritten to 0 in the
        // preferences, so the bad value does not stay saved.
        prefs().edit().putInt("transcode_profile", 99).apply();
        assertEquals(plain, resolve(30));
        assertEquals(0, prefs().getInt("transcode_profile", -1));
    }

    @Test
    public void resolverReportsOfflineHostRateLimitAndMissingData() throws Exception {
        viewer();
        // Ten stream starts sent directly beforehand make the resolver's own start get refused,
        // and the reply reaches onError as the status code, a colon and the backend's message.
        for (int i = 0; i < 10; i++) {
            http("POST", "https://stream-api.example/stream/start", AuthStorage.loadToken(app()),
                    "{\"connect_id\":" + prefs().getInt("connect_id", -1) + "}");
        }
        assertEquals("ошибка 429:Слишком много запусков, подождите минуту", resolve(0));

        // A second, already existing account whose connection 2 leads to host 103 gets the
        // offline-host message instead of a URL.
        AuthStorage.saveToken(app(), signIn("anna@example.com", "anna12345"));
        prefs().edit().putInt("connect_id", 2).putInt("host_device_id", 103).apply();
        assertEquals("ошибка Хост офлайн, воспроизведение недоступно", resolve(0));

        // Removing only base_name gives the missing-data error even though the host is still
        // offline, so that check runs before the host status check.
        prefs().edit().remove("base_name").apply();
        assertEquals("ошибка Ошибка: данные подключения не найдены", resolve(0));
    }

    @Test
    public void progressIsKeptPerHostBaseFilmAndFile() {
        // Progress entries depend on host_device_id and base_name from the preferences, so both
        // are set before saving.
        prefs().edit().putInt("host_device_id", 101).putString("base_name", "films.db").apply();
        MovieProgress.save(app(), 5, 6, 120_000, 40);
        MovieProgress.save(app(), 5, 7, 30_000, 80);
        assertEquals(120_000, MovieProgress.load(app(), 5, 6).optLong("position"));
        assertEquals(40, MovieProgress.load(app(), 5, 6).optInt("volume"));

        // Removing one file's entry leaves the other file of the same film untouched.
        MovieProgress.remove(app(), 5, 6);
        assertNull(MovieProgress.load(app(), 5, 6));
        assertEquals(80, MovieProgress.load(app(), 5, 7).optInt("volume"));

        // Changing only the base name hides the entry saved under the old base.
        prefs().edit().putString("base_name", "cartoons.db").apply();
        assertNull(MovieProgress.load(app(), 5, 7));
    }

    @Test
    public void playlistItemSurvivesParcel() {
        // The name is null here, and the copy must come back with an empty string in its place.
        PlaylistItem item = new PlaylistItem(PlaylistItem.Type.VIDEO_ID, "Intrstllr01", 3, null, "Интерстеллар");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the start; otherwise reading would begin
        // after the written data.
        parcel.setDataPosition(0);
        PlaylistItem copy = PlaylistItem.CREATOR.createFromParcel(parcel);
        assertEquals(PlaylistItem.Type.VIDEO_ID, copy.type);
        assertEquals("Intrstllr01", copy.value);
        assertEquals(3, copy.fileId);
        assertEquals("", copy.name);
        assertEquals("Интерстеллар", copy.movieTitle);
    }

    @Test
    public void ytDlpIsInitialisedAndCheckedForUpdates() throws Exception {
        List<String> messages = new ArrayList<>();
        CompletableFuture<String> done = new CompletableFuture<>();
        // Progress messages must arrive in order, init, then update check, then up to date, before
        // onDone. onError completes the same future with its text, so a failure shows up as the
        // actual value in the assertion.
        new YtDlpManager(app()).checkAndUpdate(new YtDlpManager.ProgressCallback() {
            @Override
            public void onProgress(int percent, String message) {
                messages.add(message);
            }

            @Override
            public void onDone() {
                done.complete("готово");
            }

            @Override
            public void onError(String error) {
                done.complete(error);
            }
        });
        assertEquals("готово", done.get(20, TimeUnit.SECONDS));
        assertEquals(List.of("Инициализация yt-dlp...", "Проверка обновлений yt-dlp...", "yt-dlp актуален"), messages);
    }
}
