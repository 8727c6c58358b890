/*
 * Shared plumbing for the Robolectric tests. start launches MainActivity after resetting static
 * snackbar state and optionally storing a token. until and pass run the paused main looper
 * alongside wall-clock time so replies from background threads can land. shows and untilShows
 * search the visible view tree for text, and http, newAccount, signIn, events and eventList reach
 * the test backend over real HTTP. The static crashes list and the started controller are shared
 * within a test: start clears crashes and replaces started. Tests usually call newAccount, then
 * start, then untilScreen before touching any views.
 */
package com.jalbetor.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Запуск экранов как у хоста, ожидание ответов заглушки бэкенда и запросы к ней. */
final class Harness {
    /**
     * Ends in a slash, so endpoint paths are appended to it directly.
     */
    static final String AUTH = "https://auth-server.example/";

    /** Необработанные исключения фоновых потоков: на устройстве каждое из них роняет приложение. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** Контроллер MainActivity из последнего start(token): им тест уводит её в фон и закрывает. */
    static ActivityController<MainActivity> started;

    static {
        // Set once when the class loads, and process-wide, so exceptions from any thread,
        // including ones left over from an earlier test, end up in crashes; start clears the list
        // for that reason.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    private Harness() {
    }

    /** MainActivity, как её запускает хост; с токеном — как после прошлого входа. */
    static MainActivity start(String token) {
        // Snackbar state is reset and the token saved before setup, so MainActivity already finds
        // the token while it is being created.
        resetSnackbars();
        crashes.clear();
        if (token != null) AuthStorage.saveToken(RuntimeEnvironment.getApplication(), token);
        // setup runs the activity through create, start, resume and visible, so the returned
        // activity is already resumed.
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return started.get();
    }

    /**
     * Unlike start(String), this overload does not clear crashes, store a token or update started,
     * so a test using it cannot pause or restart the activity through started.
     */
    static MainActivity start(Intent intent) {
        resetSnackbars();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Очередь снекбаров статическая и переживает тест; её показ ждёт закрытия снекбара прошлого теста. */
    private static void resetSnackbars() {
        try {
            // Both fields are static, so null is passed as the instance. A renamed field fails the
            // test with AssertionError instead of quietly skipping the reset.
            Field showing = NotificationHelper.class.getDeclaredField("isSnackbarShowing");
            showing.setAccessible(true);
            showing.setBoolean(null, false);
            Field queue = NotificationHelper.class.getDeclaredField("snackbarQueue");
            queue.setAccessible(true);
            ((Collection<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Крутит главный цикл, двигая часы вместе с настоящим временем, пока условие не выполнится. */
    static void until(String what, BooleanSupplier condition) {
        // The 20-second limit is measured in wall-clock time, independent of how far the looper's
        // paused clock has moved.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round advances the looper clock by 20 ms and runs the tasks that fall due, then
            // sleeps 20 ms of real time so threads outside the looper can post their results.
            // Because the check comes after idling, even a condition that is already true costs
            // one 20 ms step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Не дождались: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Крутит главный цикл столько миллисекунд, чтобы фоновые ответы успели прийти. */
    static void pass(long millis) {
        // With little work per round, pass(1000) takes about 50 rounds of a 20 ms sleep each,
        // which moves the looper clock roughly 1000 ms alongside real time.
        long end = System.currentTimeMillis() + millis;
        until("прошло " + millis + " мс", () -> System.currentTimeMillis() > end);
    }

    static Fragment screen(MainActivity activity) {
        // findFragmentById returns null before the first fragment transaction, so callers such as
        // untilScreen test it with isInstance.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Экран подключений ждёт и ответа со списком: иначе он может прийти уже при подготовке следующего теста. */
    static void untilScreen(MainActivity activity, Class<? extends Fragment> type) {
        // For ConnectionsFragment it also waits until the SwipeRefreshLayout has stopped
        // refreshing, meaning the list reply has arrived. Other screens only need to be the
        // resumed instance of type.
        until(type.getSimpleName(), () -> type.isInstance(screen(activity)) && screen(activity).isResumed()
                && !(type == ConnectionsFragment.class
                && ((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing()));
    }

    /** Видимый текст где-то в окне активности (снекбары тоже там). */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        // A view that is not shown ends the search for its whole subtree, so text under a GONE or
        // INVISIBLE ancestor never counts.
        if (!view.isShown()) return false;
        // Matches a substring, so a fragment of a longer line is enough.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static void untilShows(Activity activity, String text) {
        until("текст «" + text + "»", () -> shows(activity, text));
    }

    static String http(String method, String url, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Redirects are not followed: a 3xx reply returns only its Location header, so callers get
        // the target URL and not a body.
        conn.setInstanceFollowRedirects(false);
        // The token travels in the X-Token header and only when it is given.
        if (token != null) conn.setRequestProperty("X-Token", token);
        // An empty string still opens the output stream and sends an empty body, while null sends
        // no body at all.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (conn.getResponseCode() / 100 == 3) return conn.getHeaderField("Location");
        // Statuses of 400 and above are read from the error stream, so failures still return their
        // body instead of throwing from getInputStream.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // The result is the status code, a space and the body, for example "200 {...}"; callers
        // drop the first four characters with substring(4), which assumes a three-digit code.
        return conn.getResponseCode() + " " + out.toString(StandardCharsets.UTF_8.name());
    }

    /** Новая учётная запись на заглушке; возвращает её токен. */
    static String newAccount() throws Exception {
        // The random UUID makes every email unique, so each call registers a new account and its
        // backend events are never shared with another test.
        String email = "user-" + UUID.randomUUID() + "@example.com";
        String reply = http("POST", AUTH + "register", null,
                "{\"email\":\"" + email + "\",\"password\":\"password1\",\"username\":\"Тестер\"}");
        return new JSONObject(reply.substring(4)).getString("token");
    }

    /** Вход на заглушке напрямую, как с другого устройства; возвращает токен. */
    static String signIn(String email, String password) throws Exception {
        String reply = http("POST", AUTH + "login", null,
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        return new JSONObject(reply.substring(4)).getString("token");
    }

    /** Сколько раз заглушка записала событие для этого токена; "file:имя" — выдачу этого файла. */
    static int events(String token, String event) throws Exception {
        JSONArray events = eventList(token);
        int count = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // A record counts when its event equals the query, or when event:name does, so
            // file:name counts deliveries of one named file.
            if (event.equals(e.getString("event")) || event.equals(e.getString("event") + ":" + e.optString("name"))) {
                count++;
            }
        }
        return count;
    }

    /** То же, что events, для условий ожидания. */
    static int count(String token, String event) {
        // Any failure, network errors included, becomes -1, which never equals an expected count,
        // so an until condition keeps retrying instead of throwing.
        try {
            return events(token, event);
        } catch (Exception e) {
            return -1;
        }
    }

    static JSONArray eventList(String token) throws Exception {
        // The backend filters the event log by the token passed in the query string.
        return new JSONObject(http("GET", AUTH + "_stub/events?token=" + token, null, null)
                .substring(4)).getJSONArray("events");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
