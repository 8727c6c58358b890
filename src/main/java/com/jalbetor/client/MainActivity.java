/*
 * Hosts the app's single screen, made of a top bar and a fragment container that switches between
 * the authentication, connections and film list screens. onCreate counts launches, keeps a
 * per-install random ID in the "prefs" preferences, starts the yt-dlp check, and wires the menu,
 * the search field and the genre button. Both the search text and the chosen genre go through
 * applyFilters into the one FilmsViewModel owned by this activity. The stored token from
 * AuthStorage decides whether heartbeats, base refresh, profile reload and the offline notice run.
 * Public methods let other classes switch screens, show or hide the top bar, and toggle immersive
 * mode.
 */
package com.jalbetor.client;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Backend root. Endpoint paths such as "device/status" and "device/offline" are appended
     * straight to it, so it has to end with a slash.
     */
    private static final String BASE_URL = "https://media-backend.example/";

    /**
     * Static, so callers need no activity instance to build backend URLs.
     */
    public static String getBaseUrl() {
        return BASE_URL;
    }

    /**
     * Genre filter. Null means all genres. The genre popup sets it, hideBaseControls clears it,
     * and it is passed with the search text on every filter call.
     */
    private String selectedGenre = null;

    /**
     * Popup menu on the menu button. It is built once in onCreate, and onAuthSuccess,
     * restoreMenuProfile and performLogout push profile changes into it.
     */
    private Menu menu;
    private ImageButton menuBtn, btnRefreshBase, btnSearch, btnGenre;
    private TextView tvBaseName;
    private EditText etSearch;
    /**
     * True while the search field and genre button stand in place of the base name label.
     * toggleSearchMode flips it and hideBaseControls resets it.
     */
    private boolean isSearchMode = false;
    private AuthApi authApi;
    private AuthStorage authStorage;
    /**
     * Set by onAuthSuccess and restoreMenuProfile and cleared by performLogout. Menu.show reads it
     * through getCurrentProfile each time the menu opens.
     */
    private UserProfile currentProfile = null;

    /**
     * Holds launch_count, deviceUicode, base_dir, base_name, host_device_id and connect_id.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        NotificationHelper.init(getApplication());

        // ADJUST_RESIZE lets the layout shrink while the keyboard is open. STATE_HIDDEN keeps the
        // keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        // === ГЕНЕРАЦИЯ И СОХРАНЕНИЕ ID УСТРОЙСТВА ===
        String deviceUicode = prefs.getString("deviceUicode", "");
        // The counter goes up by one on each onCreate. The first call reads the default 0 and
        // stores 1.
        int launchCount = prefs.getInt("launch_count", 0);
        launchCount++;
        prefs.edit().putInt("launch_count", launchCount).apply();
        // An ID is made only when none is stored, so the same value is kept across launches for as
        // long as the preferences survive.
        if (deviceUicode.isEmpty()) {
            deviceUicode = UUID.randomUUID().toString();
            prefs.edit().putString("deviceUicode", deviceUicode).apply();
        }
        // === /ГЕНЕРАЦИЯ И СОХРАНЕНИЕ ID УСТРОЙСТВА ===

        authApi = new AuthApi(this);
        authStorage = new AuthStorage(this);

        // Runs on each onCreate. Its progress, completion and errors are only logged.
        checkYtDlpUpdate();

        // === UI инициализация ===
        menuBtn = findViewById(R.id.btnMenu);
        // The login and register items both open AuthFragment on the back stack; the flag picks
        // which form it shows.
        menu = new Menu(this, menuBtn, new Menu.MenuCallback() {
            @Override
            public void onLoginClicked() {
                showAuthFragment(false); // login
            }

            @Override
            public void onRegisterClicked() {
                showAuthFragment(true); // register
            }

            @Override
            public void onConnectionsClicked() {
                showConnectionsFragment();
            }

            @Override
            public void onLogoutClicked() {
                performLogout();
            }
        });

        tvBaseName = findViewById(R.id.tvBaseName);
        btnRefreshBase = findViewById(R.id.btnRefreshBase);
        btnSearch = findViewById(R.id.btnSearch);
        etSearch = findViewById(R.id.etSearch);
        btnGenre = findViewById(R.id.btnGenre);

        btnSearch.setOnClickListener(v -> toggleSearchMode());

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon sits in the right drawable slot only while there is text. The
                // touch listener below finds it in that slot.
                boolean hasText = s.length() > 0;
                if (hasText) {
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
                } else {
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                String query = s.toString();
                // Each keystroke re-filters at once with the current genre, so typing and genre
                // choice always combine.
                applyFilters(query, selectedGenre);
            }
        });

        etSearch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The drawable array is ordered left, top, right, bottom. The slot is null when
                // the field is empty, so taps then pass through untouched.
                Drawable clearIcon = etSearch.getCompoundDrawables()[2]; // index 2 = right
                if (clearIcon != null) {
                    // Where the icon starts, measured from the field's left edge. For example,
                    // width 600 minus end padding 16 minus an icon 48 wide gives 536, so a release
                    // at x of 536 or more clears the field.
                    int iconStart = etSearch.getWidth() - etSearch.getPaddingEnd() - clearIcon.getIntrinsicWidth();
                    if (event.getX() >= iconStart) {
                        // Setting empty text fires onTextChanged, which removes the icon and
                        // re-filters with an empty query.
                        etSearch.setText("");
                        etSearch.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                        v.performClick(); // для доступности
                        // Returning true consumes the tap, so the field does not also move the
                        // cursor or reopen the keyboard. Returning false lets normal editing go
                        // on.
                        return true;
                    }
                }
            }
            return false;
        });

        btnGenre.setOnClickListener(v -> showGenrePopup());

        // On recreation the FragmentManager restores the earlier fragments, so adding one again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            // Without a stored token this is the login form. It is not added to the back stack, so
            // Back does not return to an empty container.
            showAuthFragmentWithToken(AuthStorage.loadToken(this));
        }

        Log.d("MainActivity", "onCreate called");
    }

    /**
     * Entering search mode shows the field and the genre button, focuses the field and asks for
     * the keyboard. Leaving hides them and the keyboard but keeps the text and genre, so the
     * current filter stays applied.
     */
    public void toggleSearchMode() {
        isSearchMode = !isSearchMode;

        if (isSearchMode) {
            tvBaseName.setVisibility(View.GONE);
            etSearch.setVisibility(View.VISIBLE);
            btnGenre.setVisibility(View.VISIBLE);
            etSearch.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Выходим из режима поиска
            etSearch.setVisibility(View.GONE);
            btnGenre.setVisibility(View.GONE);
            tvBaseName.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    private void showGenrePopup() {

        // Same activity-scoped model instance that applyFilters and loadFilms use.
        FilmsViewModel viewModel = new ViewModelProvider(this).get(FilmsViewModel.class);

        List<String> genres = viewModel.getAllGenres();
        // With no genres loaded there is nothing to pick, so no popup opens.
        if (genres.isEmpty()) {
            return;
        }

        // Добавляем "Все жанры" как первый элемент
        genres.add(0, "Все жанры");

        // Создаём ListView
        ListView listView = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, genres);
        listView.setAdapter(adapter);

        // Фон и расположение
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(0xFF1E2A4A); // тёмный фон
        container.setPadding(0, 8, 0, 8);

        // Высота — 40% экрана
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.4f);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        container.addView(listView);

        // Ширина — 60% экрана
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6f);

        // PopupWindow
        PopupWindow popup = new PopupWindow(container, width, maxHeight, true);
        popup.setElevation(12f);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Фон попапа
        container.setBackground(getDrawable(R.drawable.popup_genre_bg));

        popup.showAsDropDown(btnGenre, 0, 8);

        // Moves focus off the search field while the popup is open.
        etSearch.clearFocus();

        // Клик по жанру
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the all-genres entry and maps to null, meaning no genre filter. The
            // filter is reapplied with whatever text the field holds now.
            if (position == 0) {
                selectedGenre = null; // "Все жанры"
            } else {
                selectedGenre = genres.get(position);
            }
            applyFilters(etSearch.getText().toString(), selectedGenre);
            popup.dismiss();
        });
    }

    /**
     * ViewModelProvider(this) returns the same FilmsViewModel on each call while this activity
     * lives, so filtering and loading work on one shared model.
     */
    private void applyFilters(String query, String genre) {
        FilmsViewModel viewModel = new ViewModelProvider(this)
                .get(FilmsViewModel.class);
        viewModel.filter(query, genre);
    }

    /**
     * Does nothing when no base name is stored. Otherwise the label drops the last extension, for
     * example "films.db" becomes "films", "a.b.json" becomes "a.b", and "films" stays as it is.
     * Each call also replaces the refresh button's listener.
     */
    public void showBaseControls() {
        String baseName = prefs.getString("base_name", "");
        if (baseName.isEmpty()) {
            return;
        }
        String nameWithoutExt = baseName.contains(".") ? baseName.substring(0, baseName.lastIndexOf('.')) : baseName;

        tvBaseName.setText(nameWithoutExt);
        tvBaseName.setVisibility(View.VISIBLE);
        btnSearch.setVisibility(View.VISIBLE);
        btnRefreshBase.setVisibility(View.VISIBLE);

        // Refresh runs in order: stored IDs, token, a host online check, and only then a
        // BaseUpdater sync. The device and connection IDs are read at tap time, while baseName is
        // the value captured when showBaseControls ran.
        btnRefreshBase.setOnClickListener(v -> {
            int deviceId = prefs.getInt("host_device_id", -1);
            int connectId = prefs.getInt("connect_id", -1);
            // -1 means the host device or connection ID was never stored, and the tap does nothing.
            if (deviceId == -1 || connectId == -1) return;

            final String token = AuthStorage.loadToken(this);
            if (token == null) {
                Toast.makeText(this, "Не авторизован", Toast.LENGTH_LONG).show();
                return;
            }

            // Non-cancelable, so the user cannot start another check while one is running. Every
            // path below dismisses it.
            final ProgressDialog checkDialog = new ProgressDialog(this);
            checkDialog.setMessage("Проверка подключения...");
            checkDialog.setCancelable(false);
            checkDialog.show();

            // The device ID travels as a query parameter and the token as the X-Token header.
            String url = BASE_URL + "device/status?device_id=" + deviceId;
            // A new client is built on each tap, with 10 s connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-Token", token)
                    .get()
                    .build();

            // OkHttp calls back on a background thread, so each UI change below goes through
            // runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        checkDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Ошибка проверки подключения", Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // try-with-resources closes the response on every path. A non-2xx status or
                    // missing body leaves isOnline false, which leads to the host-offline toast.
                    try (response) {
                        boolean isOnline = false;
                        if (response.isSuccessful() && response.body() != null) {
                            String body = response.body().string();
                            // Malformed JSON throws here, and the catch below shows its message
                            // instead.
                            JSONObject json = new JSONObject(body);
                            isOnline = json.optBoolean("is_online", false);
                        }

                        // The lambda needs an effectively final copy.
                        boolean finalIsOnline = isOnline;
                        runOnUiThread(() -> {
                            checkDialog.dismiss();
                            if (!finalIsOnline) {
                                Toast.makeText(MainActivity.this, "Хост офлайн. Обновление недоступно", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Opened before the sync starts. onProgress then retitles it per item
                            // type.
                            ProgressPopup progressPopup = new ProgressPopup(MainActivity.this);
                            progressPopup.show("Проверка обновлений...", ProgressPopup.ProgressMode.SIZE);

                            BaseUpdater updater = new BaseUpdater(
                                    MainActivity.this,
                                    deviceId,
                                    baseName,
                                    connectId
                            );
                            updater.sync(new BaseUpdater.SyncCallback() {
                                @Override
                                public void onProgress(String type, long current, long total, String fileName) {
                                    // runOnUiThread runs at once when already on the main thread,
                                    // so this works from whichever thread BaseUpdater reports.
                                    runOnUiThread(() -> {
                                        // Type "base" shows the SIZE mode with current and total.
                                        // Any other type switches to COUNT mode and passes the
                                        // file name as well.
                                        if ("base".equals(type)) {
                                            progressPopup.show("Загрузка базы", ProgressPopup.ProgressMode.SIZE);
                                            progressPopup.updateProgress(current, total);
                                        } else {
                                            progressPopup.show("Загрузка постеров", ProgressPopup.ProgressMode.COUNT);
                                            progressPopup.updateProgress(current, total, fileName);
                                        }
                                    });
                                }

                                @Override
                                public void onComplete() {
                                    runOnUiThread(() -> {
                                        progressPopup.dismiss();
                                        FilmsViewModel viewModel = new ViewModelProvider(MainActivity.this).get(FilmsViewModel.class);
                                        // Reloads the model so the film list reflects the freshly
                                        // synced base.
                                        viewModel.loadFilms();
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    runOnUiThread(() -> {
                                        progressPopup.setStatus("Ошибка: " + error);
                                        // Leaves the error visible for 2 s, then closes the popup.
                                        new Handler().postDelayed(progressPopup::dismiss, 2000);
                                    });
                                }
                            });
                        });
                    } catch (Exception e) {
                        // Covers body reading and JSON parsing errors. The check dialog is still
                        // dismissed.
                        runOnUiThread(() -> {
                            checkDialog.dismiss();
                            Toast.makeText(MainActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                }
            });
        });
    }

    /**
     * Hiding also leaves search mode, clearing the search text and the genre selection. When
     * search mode is off, only the three controls are hidden.
     */
    public void hideBaseControls() {
        tvBaseName.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        btnRefreshBase.setVisibility(View.GONE);
        if (isSearchMode) {
            isSearchMode = false;
            etSearch.setVisibility(View.GONE);
            btnGenre.setVisibility(View.GONE);
            etSearch.setText("");
            selectedGenre = null; // сброс жанра
        }
    }

    /**
     * Goes on the back stack, so Back returns to the screen the menu was opened from.
     * show_register picks the registration form over the login form.
     */
    private void showAuthFragment(boolean showRegister) {
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_register", showRegister);
        fragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Token may be null. The fragment is not added to the back stack, unlike the other screen
     * switches.
     */
    public void showAuthFragmentWithToken(String token) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, AuthFragment.newInstance(token))
                .commit();
    }

    /**
     * Stores the profile and updates the menu, then shows films only when both base_dir and
     * base_name are stored, and connections otherwise.
     */
    public void onAuthSuccess(UserProfile profile) {
        this.currentProfile = profile;

        Menu menu = getMenu();
        if (menu != null) {
            menu.setProfile(profile);
        }

        String baseDir = prefs.getString("base_dir", "");
        String baseName = prefs.getString("base_name", "");
        if (!baseDir.isEmpty() && !baseName.isEmpty()) {
            showFilmsFragment();
        } else {
            showConnectionsFragment();
        }
    }

    /**
     * Reloads the menu profile from the server and starts loading films before the list fragment
     * is attached.
     */
    public void showFilmsFragment() {
        restoreMenuProfile();

        FilmsViewModel viewModel = new ViewModelProvider(MainActivity.this)
                .get(FilmsViewModel.class);
        viewModel.loadFilms(); // ← загружаем данные

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new FilmsListFragment())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Added to the back stack like the other screens, so performLogout's inclusive pop removes it.
     */
    public void showConnectionsFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new ConnectionsFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A heartbeat is sent on each resume, and the schedule is restarted when a token is
        // stored. Without a token nothing is sent.
        String token = AuthStorage.loadToken(this);
        if (token != null) {
            AuthApi.sendHeartbeat(this);
            authApi.restartHeartbeatIfNeeded(token);
        }
    }

    /**
     * Stops the heartbeat schedule, then tells the server this device went offline. The call runs
     * on its own thread, since the platform refuses network calls on the main thread; the 2 s
     * connect, write and read timeouts bound how long it waits. Any failure is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        authApi.stopHeartbeat();
        String token = AuthStorage.loadToken(this);
        if (token != null) {
            new Thread(() -> { try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(2, TimeUnit.SECONDS)
                        .writeTimeout(2, TimeUnit.SECONDS)
                        .build();

                // The POST carries an empty JSON body; the server reads the device from the
                // X-Token header.
                RequestBody body = RequestBody.create("", MediaType.parse("application/json"));

                Request request = new Request.Builder()
                        .url(BASE_URL + "device/offline")
                        .post(body)
                        .addHeader("X-Token", token)
                        .build();

                // Blocks only this worker thread. Closing the response frees its connection.
                client.newCall(request).execute().close();
            } catch (Exception e) {
                Log.w("MainActivity", "Failed to mark offline: " + e.getMessage());
            } }).start();
        }
    }

    public AuthApi getAuthApi() {
        return authApi;
    }

    /**
     * The topBar view is looked up on each call, not cached.
     */
    public void hideTopBar() {
        Toolbar topBar = findViewById(R.id.topBar);
        topBar.setVisibility(View.GONE);
    }

    public void showTopBar() {
        Toolbar topBar = findViewById(R.id.topBar);
        topBar.setVisibility(View.VISIBLE);
    }

    /**
     * From API 30 a WindowInsetsController hides both bars, and a swipe shows them for a moment.
     * Older versions use the sticky immersive UI flags. In both cases the content stops fitting
     * system windows, so it spreads under where the bars were.
     */
    public void enterImmersiveFullScreen() {
        // Полноэкранный флаг окна
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // Контент растягиваем на весь экран
        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        if (content != null) {
            content.setFitsSystemWindows(false);
            content.requestApplyInsets();
        }
    }

    /**
     * Reverses enterImmersiveFullScreen step for step: clears the window flag, shows the bars or
     * resets the UI flags, and restores the content inset.
     */
    public void exitImmersiveFullScreen() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
            getWindow().setDecorFitsSystemWindows(true);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // Возвращаем контентный offset
        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        if (content != null) {
            content.setFitsSystemWindows(true);
            content.requestApplyInsets();
        }
    }

    /**
     * The server logout and heartbeat stop happen only when a token is stored. Local cleanup
     * always runs and does not wait for the server reply.
     */
    public void performLogout() {
        String token = AuthStorage.loadToken(this);
        if (token != null) {
            authApi.stopHeartbeat();

            authApi.logout(token, () ->
                    NotificationHelper.showSnackbarSuccess("Вы вышли из аккаунта")
            );
        }

        // Очищаем данные базы и токен
        prefs.edit()
                .remove("base_dir")
                .remove("base_name")
                .apply();

        // Cleared only after the token has been handed to logout above.
        AuthStorage.clearToken(this);
        currentProfile = null;

        if (menu != null) {
            menu.setProfile(null);
        }

        // Экраны вошедшего пользователя снимаются со стека до первого экрана входа, чтобы «Назад» не
        // вернул к ним без токена.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // Метод для получения Menu из Fragment
    public Menu getMenu() {
        // Null only before onCreate has run.
        return menu;
    }

    // Обновить профиль в меню после перезапуска
    public void restoreMenuProfile() {
        // Asynchronous and skipped without a token. On error nothing changes, so the menu keeps
        // its current profile.
        String token = AuthStorage.loadToken(this);
        if (token == null) return;

        authApi.tryGetProfile(token, new AuthApi.AuthProfileCallback() {
            @Override
            public void onSuccess(JSONObject profileJson) {
                currentProfile = UserProfile.fromJson(profileJson);
                if (menu != null) {
                    menu.setProfile(currentProfile);
                }
            }

            @Override
            public void onError(JSONObject error) {
            }
        });
    }

    private void checkYtDlpUpdate() {
        // A new manager is made on each call. Only logging reacts to its callbacks.
        YtDlpManager manager = new YtDlpManager(this);
        manager.checkAndUpdate(new YtDlpManager.ProgressCallback() {
            @Override
            public void onProgress(int percent, String message) {
                Log.d("YtDlp", message);
            }

            @Override
            public void onDone() {
                Log.d("YtDlp", "yt-dlp готов к работе");
            }

            @Override
            public void onError(String error) {
                Log.e("YtDlp", "Не удалось обновить yt-dlp: " + error);
                // Не показываем ошибку пользователю — тихий фолбэк
            }
        });
    }

    // Текущий профиль для фрагментов
    public UserProfile getCurrentProfile() {
        // Null before login completes and after logout. Menu.show treats null as the guest state.
        return currentProfile;
    }


}
