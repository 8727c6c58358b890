/*
 * Lists the signed-in user's connections to remote hosts and lets the user expand one to see its
 * bases, open a base, add a connection by host UID and PIN, or delete one. Each server call sends
 * the saved token in an X-Token header. OkHttp callbacks and a worker thread hand their UI work to
 * runOnUiThread, which drops it once the fragment has no activity. refreshConnectsList fetches the
 * list, deletes local bases/posters folders of hosts no longer listed, keeps rows expanded across
 * the reload and re-fetches their bases. Tapping a base checks the host's status: offline opens a
 * local copy if one exists, online syncs through BaseUpdater behind a progress popup, and every
 * path ends on the films screen.
 */
package com.jalbetor.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Expansion is tracked per connect_id in expandedStates, and the last fetched bases in
 * savedBasesMap. savedBasesMap is a synchronized map because loadBasesForConnect writes it
 * straight from OkHttp callback threads.
 */
public class ConnectionsFragment extends Fragment {

    private static final String TAG = "ConnectionsFragment";

    // UI элементы
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton addConnectBtn;
    private RecyclerView recyclerConnects;

    // Адаптер
    private ConnectsAdapter adapter;
    /**
     * The app-wide "prefs" file. The base-click handler stores the chosen base's location and host
     * here before it switches to the films screen.
     */
    private SharedPreferences prefs;

    // Для сохранения состояния разворота
    private final Map<Integer, Boolean> expandedStates = new HashMap<>();

    // Сохранённые данные о базах для каждого подключения
    private final Map<Integer, List<ConnectsAdapter.BaseItem>> savedBasesMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Replaced on each online base tap, inside a posted UI task. The sync callbacks that follow
     * use whichever popup was created last.
     */
    private ProgressPopup progressPopup;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in onCreate, before any view exists, so it is ready by the time a click handler
        // needs it.
        prefs = requireActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.connects_form, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The three setup calls need the views found above, so those lookups must run first.
        super.onViewCreated(view, savedInstanceState);

        // Находим элементы
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        addConnectBtn = view.findViewById(R.id.add_connect);
        recyclerConnects = view.findViewById(R.id.recycler_connects);
        // ✅ Устанавливаем SOFT_INPUT_ADJUST_PAN для этого фрагмента
        requireActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        // Настраиваем интерфейс
        setupAddButton();
        // The adapter must exist before refreshConnectsList runs, because that method's reply
        // handler reads and replaces the adapter's list.
        setupRecyclerView();
        // setupSwipeRefresh turns the spinner on, and the first load's callbacks turn it off. It
        // therefore has to run before the load starts.
        setupSwipeRefresh();

        // Загружаем данные
        refreshConnectsList();
    }

    @Override
    public void onDestroyView() {
        // The soft-input mode belongs to the whole activity window, not to this view. Without this
        // reset, other screens would keep the pan mode that onViewCreated set.
        super.onDestroyView();

        // Возвращаем поведение клавиатуры SOFT_INPUT_ADJUST_RESIZE
        requireActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
    }

    /**
     * Replies from network threads come back here. One that arrives after the user has left this
     * screen has nothing to update, so it is skipped.
     */
    private void runOnUiThread(Runnable action) {
        // Each call posts to the main looper. getActivity is checked when the task runs, not when
        // it is posted, so a reply that arrives while attached but runs after detach is still
        // skipped.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getActivity() != null) action.run();
        });
    }

    private void setupAddButton() {
        addConnectBtn.setOnClickListener(v -> showConnectPopup());
    }

    private void setupRecyclerView() {
        // The adapter gets the activity as its context. The listener below routes row taps, base
        // taps and delete taps back into this fragment.
        adapter = new ConnectsAdapter(requireActivity());
        adapter.setOnConnectClickListener(new ConnectsAdapter.OnConnectClickListener() {
            @Override
            public void onConnectClicked(ConnectsAdapter.ConnectItem connect, int position) {
                // Разворачивание/сворачивание
                handleConnectClick(connect, position);
            }
            @Override
            public void onBaseClicked(ConnectsAdapter.ConnectItem connect, ConnectsAdapter.BaseItem base) {
                // Обработка клика по базе
                new Thread(() -> {
                    // Everything in this handler runs on a plain thread, because getHostDeviceId
                    // and the status request below block while they wait on the network.
                    try {
                        // Throws IOException when there is no token or host-info is not 2xx. A
                        // missing host_device_id throws too. All of these end in the catch at the
                        // bottom, which shows a toast and opens the films screen.
                        int hostDeviceId = getHostDeviceId(requireContext(), connect.connect_id);
                        String token = AuthStorage.loadToken(requireContext());
                        // Without a token, the user gets a toast and is sent to the films screen
                        // instead of seeing the base.
                        if (token == null) {
                            runOnUiThread(() -> {
                                Toast.makeText(requireActivity(), "Не авторизован", Toast.LENGTH_LONG).show();
                                ((MainActivity) requireActivity()).showFilmsFragment();
                            });
                            return;
                        }

                        // The host is looked up by the host_device_id that host-info returned, not
                        // by connect_id.
                        String statusUrl = "https://api.backend.example/device/status?device_id=" + hostDeviceId;
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(10, TimeUnit.SECONDS)
                                .build();

                        Request statusRequest = new Request.Builder()
                                .url(statusUrl)
                                .addHeader("X-Token", token)
                                .get()
                                .build();

                        // isOnline stays false on a non-2xx reply, an empty body or a missing
                        // is_online field, and each of these leads to the offline branch. A body
                        // that is not JSON throws instead and goes to the outer catch.
                        boolean isOnline = false;
                        try (Response statusResp = client.newCall(statusRequest).execute()) {
                            if (statusResp.isSuccessful() && statusResp.body() != null) {
                                JSONObject obj = new JSONObject(statusResp.body().string());
                                isOnline = obj.optBoolean("is_online", false);
                            }
                        }

                        // Хост офлайн — открываем локальную копию базы, если она есть
                        if (!isOnline) {
                            runOnUiThread(() -> {
                                // For host 42 and base "films.db", the file checked is
                                // <filesDir>/bases/42/films.db. This is the same bases/<hostId>
                                // layout that cleanupFolder and deleteHostFolders remove.
                                String localDir = requireContext().getFilesDir() + "/bases/" + hostDeviceId;
                                File localFile = new File(localDir, base.basename);
                                // Only an existing file counts as a local copy, so a host that was
                                // never synced can't be opened offline.
                                if (localFile.exists()) {
                                    // The chosen base location and its host's settings, as
                                    // BaseUpdater saves them after a sync, go to prefs before
                                    // switching to the films screen.
                                    prefs.edit()
                                            .putInt("connect_id", connect.connect_id)
                                            .putInt("host_device_id", hostDeviceId)
                                            .putString("base_dir", localDir)
                                            .putString("base_name", base.basename)
                                            .putString("posters", requireContext().getFilesDir() + "/posters/" + hostDeviceId)
                                            .apply();
                                    ((MainActivity) requireActivity()).showFilmsFragment();
                                } else {
                                    // The user stays on this screen in this case, unlike the other
                                    // outcomes, which all go to the films screen.
                                    NotificationHelper.showSnackbarWarning("Хост офлайн, локальная копия базы не найдена");
                                }
                            });
                            // Returning here keeps the sync below from starting when the host is
                            // offline.
                            return;
                        }

                        runOnUiThread(() -> {
                            // This task is posted before sync() is called. Progress tasks posted
                            // later to the same main looper run after it and find progressPopup
                            // set.
                            progressPopup = new ProgressPopup(requireActivity());
                            progressPopup.show("Подготовка...", ProgressPopup.ProgressMode.SIZE);
                        });

                        // Each SyncCallback method posts its UI work through runOnUiThread, so the
                        // popup and navigation are only touched on the main thread.
                        new BaseUpdater(requireContext(), hostDeviceId, base.basename, connect.connect_id)
                                .sync(new BaseUpdater.SyncCallback() {
                                    @Override
                                    public void onProgress(String stage, long currentBytes, long totalBytes, String downloadingPoster) {
                                        runOnUiThread(() -> {
                                            // The "base" stage shows byte progress in SIZE mode.
                                            // Any other stage is treated as posters and shows a
                                            // count together with the poster being fetched.
                                            if ("base".equals(stage)) {
                                                progressPopup.show("Загрузка базы", ProgressPopup.ProgressMode.SIZE);
                                                progressPopup.updateProgress(currentBytes, totalBytes);
                                            } else {
                                                progressPopup.show("Загрузка постеров", ProgressPopup.ProgressMode.COUNT);
                                                progressPopup.updateProgress(currentBytes, totalBytes, downloadingPoster);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onComplete() {
                                        runOnUiThread(() -> {
                                            progressPopup.dismiss();
                                            ((MainActivity) requireActivity()).showFilmsFragment();
                                        });
                                    }

                                    @Override
                                    public void onError(String message) {
                                        runOnUiThread(() -> {
                                            progressPopup.setStatus("Ошибка: " + message);
                                            // The Handler is created inside a main-thread task, so
                                            // it uses the main looper. The error text stays
                                            // visible for 2000 ms before the popup closes and the
                                            // films screen opens.
                                            new Handler().postDelayed(() -> {
                                                progressPopup.dismiss();
                                                ((MainActivity) requireActivity()).showFilmsFragment();
                                            }, 2000);
                                        });
                                    }
                                });
                    } catch (Exception e) {
                        // Catches every failure in this thread's steps before the sync starts,
                        // including host-info and status errors. The message is shown and the user
                        // is sent to the films screen.
                        runOnUiThread(() -> {
                            Toast.makeText(requireActivity(), "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            ((MainActivity) requireActivity()).showFilmsFragment();
                        });
                    }
                }).start();
            }

            @Override
            public void onDeleteClicked(ConnectsAdapter.ConnectItem connect, int position) {
                // Обработчик для кнопки удаления
                handleDeleteClick(connect, position);
            }
        });

        // Attached here, before the first load, so the first updateData has a list to fill.
        recyclerConnects.setAdapter(adapter);
        recyclerConnects.setLayoutManager(new LinearLayoutManager(requireActivity()));

    }

    /**
     * The spinner is set refreshing at the end so the initial load started in onViewCreated shows
     * progress.
     */
    private void setupSwipeRefresh() {
        // Настраиваем цвета индикатора обновления
        swipeRefreshLayout.setColorSchemeColors(
                Color.parseColor("#FF5722"), // оранжевый
                Color.parseColor("#4CAF50"), // зеленый
                Color.parseColor("#2196F3")  // синий
        );

        // Устанавливаем обработчик свайпа
        swipeRefreshLayout.setOnRefreshListener(this::refreshConnectsList);

        // Показываем начальный индикатор загрузки
        swipeRefreshLayout.setRefreshing(true);
    }

    private void refreshConnectsList() {
        // Without a token, only the spinner is stopped and the current list stays on screen
        // unchanged.
        String token = AuthStorage.loadToken(requireActivity());
        if (token == null) {
            // Если не авторизован, не обновляем
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url("https://api.backend.example/connects/my")
                .get()
                .addHeader("X-Token", token)
                .build();

        // enqueue runs the request off the main thread. Both callbacks run on an OkHttp thread and
        // post any view changes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(requireActivity(),
                            "Ошибка загрузки: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the success branch parses the body. The else branch reads and drops the
                // body and reports just the status code.
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    Log.d(TAG, "Received JSON: " + json);

                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<ConnectsAdapter.ConnectItem>>(){}.getType();
                    List<ConnectsAdapter.ConnectItem> newConnects = gson.fromJson(json, listType);

                    // Gson gives null for an empty body, which becomes an empty list here. With an
                    // empty list, the cleanup below finds no active hosts and deletes every host
                    // folder under bases and posters.
                    if (newConnects == null) {
                        newConnects = new ArrayList<>();
                    }

                    // ✅ Получаем текущий список БЕЗОПАСНО через адаптер

                    if (getActivity() != null) cleanupOrphanedFolders(newConnects);
                    // The adapter's list is read on this callback thread. Items are keyed by
                    // connect_id, so if an id appears twice the later item wins.
                    List<ConnectsAdapter.ConnectItem> currentList = adapter.getCurrentList();

                    Map<Integer, ConnectsAdapter.ConnectItem> currentMap = new HashMap<>();
                    for (ConnectsAdapter.ConnectItem item : currentList) {
                        currentMap.put(item.connect_id, item);
                    }

                    List<Integer> positionsToExpand = new ArrayList<>();

                    // Each new item whose old counterpart with the same connect_id was expanded
                    // takes over its expansion and bases, with loading and error cleared. Its
                    // index in the new list is recorded. Example: old [7 expanded, 9] and new [9,
                    // 7] give positionsToExpand [1].
                    for (int i = 0; i < newConnects.size(); i++) {
                        ConnectsAdapter.ConnectItem newItem = newConnects.get(i);
                        ConnectsAdapter.ConnectItem oldItem = currentMap.get(newItem.connect_id);

                        if (oldItem != null && oldItem.isExpanded) {
                            newItem.isExpanded = true;
                            newItem.bases = oldItem.bases;
                            newItem.basesLoaded = oldItem.basesLoaded;
                            newItem.isLoading = false;
                            newItem.hasError = false;

                            positionsToExpand.add(i);
                            Log.d(TAG, "Copied UI state for connect_id: " + newItem.connect_id);
                        }
                    }

                    // ✅ Используем final переменную для lambda
                    final List<ConnectsAdapter.ConnectItem> finalConnects = newConnects;

                    // The list swap and the follow-up reloads happen on the main thread, so the
                    // positions recorded above refer to the list just installed.
                    runOnUiThread(() -> {
                        adapter.updateData(finalConnects);
                        swipeRefreshLayout.setRefreshing(false);

                        if (finalConnects.isEmpty()) {
                            Toast.makeText(requireActivity(),
                                    "Нет активных подключений",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // ✅ Тихая перезагрузка баз для развёрнутых элементов
                            for (int position : positionsToExpand) {
                                // A guard for each recorded index. Every recorded index comes from
                                // finalConnects, so it is in range when this runs.
                                if (position < finalConnects.size()) {
                                    ConnectsAdapter.ConnectItem item = finalConnects.get(position);
                                    // basesLoaded is cleared, and loadBasesForConnect then fetches
                                    // a fresh bases list for the same row. The bases copied from
                                    // the old item remain on it until that reply is applied.
                                    item.basesLoaded = false;
                                    Log.d(TAG, "Silently reloading bases for position: " + position);
                                    loadBasesForConnect(item.connect_id, position);
                                }
                            }
                        }
                    });
                } else {
                    // The body is read and dropped, and only the code reaches the user, e.g.
                    // "Ошибка сервера: 500".
                    response.body().string();
                    runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(requireActivity(),
                                "Ошибка сервера: " + response.code(),
                                Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }
    /**
     * Host ids are kept as strings because they are compared with folder names. It is called from
     * the OkHttp thread, and only after getActivity was found non-null, since cleanupFolder needs
     * requireActivity.
     */
    private void cleanupOrphanedFolders(List<ConnectsAdapter.ConnectItem> connects) {
        // Получаем актуальные host_device_id из подключений
        Set<String> activeHostIds = new HashSet<>();
        for (ConnectsAdapter.ConnectItem item : connects) {
            activeHostIds.add(String.valueOf(item.host_device_id));
        }

        Log.d(TAG, "[CLEANUP] Активные host_device_id: " + activeHostIds);

        // Проверяем и очищаем bases и posters
        cleanupFolder("bases", activeHostIds);
        cleanupFolder("posters", activeHostIds);
    }

    /**
     * Works on <filesDir>/<folderName>/<hostId> folders. Plain files at that level are skipped,
     * and every directory whose name is not an active host id is deleted recursively.
     */
    private void cleanupFolder(String folderName, Set<String> activeHostIds) {
        File parentDir = new File(requireActivity().getFilesDir(), folderName);

        if (!parentDir.exists()) {
            Log.d(TAG, "[CLEANUP] Папка не существует: " + parentDir.getAbsolutePath());
            return;
        }

        File[] hostFolders = parentDir.listFiles();
        if (hostFolders == null || hostFolders.length == 0) {
            Log.d(TAG, "[CLEANUP] [" + folderName + "] Папка пуста");
            return;
        }

        for (File hostFolder : hostFolders) {
            if (!hostFolder.isDirectory()) continue;

            String hostIdStr = hostFolder.getName();

            if (!activeHostIds.contains(hostIdStr)) {
                boolean deleted = deleteDirectory(hostFolder);
                Log.d(TAG, "[CLEANUP] [" + folderName + "] "
                        + hostIdStr + (deleted ? " ✅ удалена" : " ❌ не удалена")
                        + " (нет подключения)");
            } else {
                Log.d(TAG, "[CLEANUP] [" + folderName + "] "
                        + hostIdStr + " ✅ оставлена");
            }
        }
    }

    // Классы для парсинга
    private static class FindHostRequest {
        /**
         * Gson serializes these field names unchanged, so they are the JSON keys of the
         * request-host body.
         */
        String host_uid;
        String host_pin;
        String app_version;

        FindHostRequest(String host_uid, String host_pin, String app_version) {
            this.host_uid = host_uid;
            this.host_pin = host_pin;
            this.app_version = app_version;
        }
    }

    private static class HostConnectResponse {
        /**
         * Filled by Gson from the request-host reply. Of its fields, only connect_id is read, for
         * the approval toast.
         */
        int connect_id;
        int host_device_id;
        String status;


        int getConnectId() { return connect_id; }
        int getHostDeviceId() { return host_device_id; }
        String getStatus() { return status; }
    }

    /**
     * Toggles the item held in the adapter's own list at this position, not the connect object
     * passed in. The flag flipped is the one the adapter keeps and draws from.
     */
    private void handleConnectClick(ConnectsAdapter.ConnectItem connect, int position) {
        Log.d(TAG, "Connect clicked at position: " + position);

        if (connect == null) return;

        // Получаем актуальный список из адаптера
        List<ConnectsAdapter.ConnectItem> currentList = adapter.getCurrentList();
        // An out-of-range position is ignored, so nothing is toggled.
        if (position < 0 || position >= currentList.size()) return;

        ConnectsAdapter.ConnectItem item = currentList.get(position);
        // The state is flipped both in expandedStates under connect_id and on the item itself.
        boolean newExpandedState = !item.isExpanded;

        // Сохраняем состояние
        expandedStates.put(item.connect_id, newExpandedState);
        item.isExpanded = newExpandedState;

        // Сохраняем существующие данные о базах
        if (newExpandedState && item.bases != null && !item.bases.isEmpty()) {
            // Only an expand with a non-empty bases list stores the bases. Collapsing leaves
            // savedBasesMap as it was.
            savedBasesMap.put(item.connect_id, item.bases);
        }

        // Если разворачиваем и базы еще не загружены
        if (newExpandedState && !item.basesLoaded && !item.isLoading) {
            // A fetch starts only on expand, and only when bases are neither loaded nor loading.
            // Every other case, including collapse, just redraws this row.
            Log.d(TAG, "Loading bases for connect_id: " + item.connect_id);
            loadBasesForConnect(item.connect_id, position);
        } else {
            // Обновляем только этот элемент
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * With no token, this returns before the loading indicator is set, so the row keeps its
     * current state. Replies are applied by the position captured here, not by connect_id.
     */
    private void loadBasesForConnect(int connectId, int position) {
        String token = AuthStorage.loadToken(requireActivity());
        if (token == null) return;

        Log.d(TAG, "Loading bases for connect_id: " + connectId + ", position: " + position);

        // Показываем индикатор загрузки
        adapter.setItemLoading(position, true);

        // The read timeout is 30 s here, longer than the 10 s used by the other list calls.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        String url = "https://api.backend.example/client/available-bases?connect_id=" + connectId;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("X-Token", token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Failed to load bases for connect " + connectId, e);
                runOnUiThread(() -> {
                    adapter.setItemError(position, e.getMessage());
                    // Очищаем из savedBasesMap при ошибке
                    savedBasesMap.remove(connectId);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status is checked, so error replies can include it
                // in the row's error text.
                String responseBody = response.body().string();
                Log.d(TAG, "Bases response for " + connectId +
                        ": code=" + response.code() + ", body=" + responseBody);

                if (response.isSuccessful()) {
                    try {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<ConnectsAdapter.ClientBaseInfo>>() {
                        }.getType();
                        List<ConnectsAdapter.ClientBaseInfo> apiBases =
                                gson.fromJson(responseBody, listType);

                        if (apiBases == null) {
                            apiBases = new ArrayList<>();
                        }

                        // Конвертируем ClientBaseInfo в BaseItem
                        List<ConnectsAdapter.BaseItem> baseItems = new ArrayList<>();
                        // Each ClientBaseInfo maps onto a BaseItem field by field: basename,
                        // size_kb to sizeKb, movies_count to moviesCount and updated_at to
                        // updatedAt.
                        for (ConnectsAdapter.ClientBaseInfo apiBase : apiBases) {
                            ConnectsAdapter.BaseItem item = new ConnectsAdapter.BaseItem();
                            item.basename = apiBase.basename;
                            item.sizeKb = apiBase.size_kb;
                            item.moviesCount = apiBase.movies_count;
                            item.updatedAt = apiBase.updated_at;
                            baseItems.add(item);
                        }

                        // ✅ Сохраняем базы в savedBasesMap (ТОЛЬКО если они есть)
                        if (!baseItems.isEmpty()) {
                            // This write runs on the OkHttp thread, which the synchronized map
                            // allows for. An empty result removes the entry instead of storing an
                            // empty list.
                            savedBasesMap.put(connectId, baseItems);
                        } else {
                            // Если баз нет, удаляем из savedBasesMap
                            savedBasesMap.remove(connectId);
                        }

                        // Передаем базы в адаптер
                        runOnUiThread(() -> {
                            // The list is handed to the adapter on the main thread for the row at
                            // the captured position.
                            adapter.setItemBases(position, baseItems);
                        });

                    } catch (Exception e) {
                        // Any Gson or conversion failure marks the row with a fixed parse-error
                        // text and clears its saved bases.
                        Log.e(TAG, "Error parsing bases JSON", e);
                        runOnUiThread(() -> {
                            adapter.setItemError(position, "Ошибка разбора данных");
                            savedBasesMap.remove(connectId);
                        });
                    }
                } else {
                    // The row's error text holds both the code and the raw body, e.g. "HTTP 404:
                    // {...}".
                    String error = "HTTP " + response.code() + ": " + responseBody;
                    Log.e(TAG, "Server error loading bases: " + error);
                    runOnUiThread(() -> {
                        adapter.setItemError(position, error);
                        savedBasesMap.remove(connectId);
                    });
                }
            }
        });
    }

    /**
     * The "+" button is hidden while the popup is open. The dismiss listener brings it back
     * whether the popup closes through Connect or through an outside tap.
     */
    private void showConnectPopup() {
        // Скрываем кнопку "+"
        addConnectBtn.setVisibility(View.GONE);

        View popupView = getLayoutInflater().inflate(R.layout.popup_connect, null);

        // The last argument makes the popup focusable, so its text fields can take input and the
        // keyboard.
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // При закрытии показываем кнопку "+" обратно
        popupWindow.setOnDismissListener(() -> addConnectBtn.setVisibility(View.VISIBLE));

        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setOutsideTouchable(true);
        // Set together with setOutsideTouchable, so a tap outside the popup closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAtLocation(
                requireActivity().<View>findViewById(android.R.id.content),
                Gravity.CENTER,
                0,
                0
        );

        // Код для кнопки подключения
        Button connectBtn = popupView.findViewById(R.id.btn_connect);
        EditText uidInput = popupView.findViewById(R.id.et_host_uid);
        EditText pinInput = popupView.findViewById(R.id.et_host_pin);

        connectBtn.setOnClickListener(v -> {
            String uid = uidInput.getText().toString().trim();
            String pin = pinInput.getText().toString().trim();
            // Both fields must be non-empty after trimming. Otherwise a toast asks for them and
            // the popup stays open.
            if (!uid.isEmpty() && !pin.isEmpty()) {
                // Отправка запроса
                connectToHost(uid, pin);
                popupWindow.dismiss();
            } else {
                Toast.makeText(requireActivity(), "Заполните все поля", Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Called on the main thread from the popup. The request is sent asynchronously and the result
     * is reported only through toasts and a list refresh.
     */
    private void connectToHost(String hostUid, String hostPin) {
        try {
            String token = AuthStorage.loadToken(requireActivity());
            if (token == null) {
                runOnUiThread(() ->
                        Toast.makeText(requireActivity(), "Вы не авторизованы", Toast.LENGTH_SHORT).show());
                return;
            }

            String appVersion;
            try {
                PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (Exception e) {
                // If the installed version can't be read, "1.0.0" is sent as app_version instead.
                appVersion = "1.0.0";
            }

            FindHostRequest requestData = new FindHostRequest(hostUid, hostPin, appVersion);

            // Используем Gson
            String json = new Gson().toJson(requestData);

            // The read timeout is 70 s, far above the 10–30 s used by the other calls, so a slow
            // reply from request-host is still awaited.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(70, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();

            RequestBody body = RequestBody.create(
                    json,
                    MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url("https://api.backend.example/connect/request-host")
                    .post(body)
                    .addHeader("X-Token", token)
                    .build();

            runOnUiThread(() ->
                    Toast.makeText(requireActivity(), "Отправка запроса хосту...", Toast.LENGTH_SHORT).show());

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() ->
                            Toast.makeText(requireActivity(), "Ошибка подключения: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    Log.d("ConnectResponse", "Response code: " + response.code() + ", body: " + responseBody);

                    if (response.isSuccessful()) {
                        try {
                            Gson gson = new Gson();
                            // On success the reply's connect_id is shown, and the list is reloaded
                            // with the spinner on so the new connection appears.
                            HostConnectResponse connectResponse = gson.fromJson(responseBody, HostConnectResponse.class);
                            int connectId = connectResponse.getConnectId();
                            runOnUiThread(() -> {
                                Toast.makeText(requireActivity(),
                                        "Подключение одобрено! ID: " + connectId,
                                        Toast.LENGTH_SHORT).show();
                                swipeRefreshLayout.setRefreshing(true);
                                refreshConnectsList();
                            });

                        } catch (JsonSyntaxException e) {
                            runOnUiThread(() ->
                                    Toast.makeText(requireActivity(),
                                            "Ошибка парсинга JSON: " + e.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    } else {
                        String errorMessage;
                        // Codes 408, 503, 403 and 404 get fixed messages. Any other failing code
                        // shows the raw response body.
                        switch (response.code()) {
                            case 408:
                                errorMessage = "Время ожидания истекло. Хост не ответил";
                                break;
                            case 503:
                                errorMessage = "Хост не готов принимать подключения";
                                break;
                            case 403:
                                errorMessage = "Подключение отклонено хостом";
                                break;
                            case 404:
                                errorMessage = "Хост не найден или оффлайн";
                                break;
                            default:
                                errorMessage = "Ошибка: " + responseBody;
                        }

                        runOnUiThread(() ->
                                Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_SHORT).show());
                    }
                }
            });

        } catch (Exception e) {
            // Catches anything thrown while the request is being built, before it is enqueued.
            runOnUiThread(() ->
                    Toast.makeText(requireActivity(), "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

/**
 * Builds a confirm dialog from a custom layout. For example, on a 1080 px wide screen the width is
 * (int)(1080 × 0.85) = 918 px.
 */
private void handleDeleteClick(ConnectsAdapter.ConnectItem connect, int position) {
        Log.d(TAG, "Delete clicked for connect_id: " + connect.connect_id + " at position: " + position);

        // Создаем кастомный диалог
        View dialogView = LayoutInflater.from(requireActivity())
                .inflate(R.layout.dialog_confirm_delete, null);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnDelete = dialogView.findViewById(R.id.btn_delete);

        dialogTitle.setText("Удаление подключения");
        dialogMessage.setText("Удалить подключение с " + connect.getDisplayName() + "?");

        // Создаём диалог с фиксированной шириной
        int desiredWidth = (int) (requireActivity().getResources().getDisplayMetrics().widthPixels * 0.85);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.CustomDialogTheme);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Background, dim, width and animation are all set on the window before show(). The width
        // is set through setLayout so it overrides the default dialog width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // Настройка затемнения фона
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.dimAmount = 0.6f;
            dialog.getWindow().setAttributes(layoutParams);

            // Установка фиксированной ширины
            dialog.getWindow().setLayout(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Анимация диалога
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnDelete.setOnClickListener(v -> {
            // The delete request is sent and the dialog closes at once. Its outcome is reported
            // later by toast.
            deleteConnection(connect.connect_id, connect.getDisplayName());
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Runs on the main thread, which is why the toasts here are shown directly without
     * runOnUiThread.
     */
    private void deleteConnection(int connectId, String hostName) {
        String token = AuthStorage.loadToken(requireActivity());
        if (token == null) {
            Toast.makeText(requireActivity(), "Ошибка авторизации", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Deleting connection: " + connectId + " (" + hostName + ")");
        Toast.makeText(requireActivity(), "Удаление подключения...", Toast.LENGTH_SHORT).show();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        // The connection id is part of the path and the request uses the DELETE method.
        String url = "https://api.backend.example/connect/delete/" + connectId;

        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-Token", token)
                .delete()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Delete connection failed: " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(requireActivity(),
                            "Ошибка удаления: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once here. The error branch uses it for the server's detail
                // text.
                String responseBody = response.body().string();
                Log.d(TAG, "Delete response: " + response.code() + " - " + responseBody);

                if (response.isSuccessful()) {

                    // ✅ Получаем host_device_id и удаляем папки
                    try {
                        // getHostDeviceId blocks, which is allowed on this callback thread. A
                        // failure is only logged. The refresh still runs, and its orphan cleanup
                        // removes the folders later if no remaining connection uses that host.
                        int hostDeviceId = getHostDeviceId(requireActivity(), connectId);
                        Log.d(TAG, "[DELETE] host_device_id=" + hostDeviceId + " для connect_id=" + connectId);
                        deleteHostFolders(connectId, hostDeviceId);
                    } catch (Exception e) {
                        Log.e(TAG, "[DELETE] Не удалось получить host_device_id: " + e.getMessage());
                    }

                    runOnUiThread(() -> {
                        Toast.makeText(requireActivity(), "Подключение удалено", Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setRefreshing(true);
                        refreshConnectsList();
                    });

                } else {
                    runOnUiThread(() -> {
                        // The message defaults to the status code. A "detail" field in a JSON
                        // error body replaces it, and if parsing fails the default is kept.
                        String errorMsg = "Ошибка: " + response.code();
                        try {
                            JsonObject errorJson = new Gson().fromJson(responseBody, JsonObject.class);
                            if (errorJson.has("detail")) {
                                errorMsg = errorJson.get("detail").getAsString();
                            }
                        } catch (Exception ignored) {}

                        Toast.makeText(requireActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }
    /**
     * Removes <filesDir>/bases/<hostId> and <filesDir>/posters/<hostId>, e.g. bases/42 and
     * posters/42 for host 42. A folder that is not there is only logged.
     */
    private void deleteHostFolders(int connectId, int hostDeviceId) {
        File basesDir = new File(requireActivity().getFilesDir(), "bases/" + hostDeviceId);
        File postersDir = new File(requireActivity().getFilesDir(), "posters/" + hostDeviceId);

        Log.d(TAG, "[DELETE] ======= Удаление папок =======");
        Log.d(TAG, "[DELETE] connect_id=" + connectId + ", host_device_id=" + hostDeviceId);

        if (basesDir.exists()) {
            boolean deleted = deleteDirectory(basesDir);
            Log.d(TAG, "[DELETE] Папка баз " + (deleted ? "✅ удалена" : "❌ не удалена") + ": " + basesDir.getAbsolutePath());
        } else {
            Log.w(TAG, "[DELETE] Папка баз не найдена: " + basesDir.getAbsolutePath());
        }

        if (postersDir.exists()) {
            boolean deleted = deleteDirectory(postersDir);
            Log.d(TAG, "[DELETE] Папка постеров " + (deleted ? "✅ удалена" : "❌ не удалена") + ": " + postersDir.getAbsolutePath());
        } else {
            Log.w(TAG, "[DELETE] Папка постеров не найдена: " + postersDir.getAbsolutePath());
        }

        Log.d(TAG, "[DELETE] ===================================");
    }
    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Child results are
     * ignored, so false means the top entry itself remained. A plain file passed in is simply
     * deleted.
     */
    private boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        return dir.delete();
    }

    /**
     * Blocking network call that must run off the main thread. It is called from the worker thread
     * in onBaseClicked and from an OkHttp callback. It throws IOException when there is no token
     * or the response is not 2xx. The path is appended without a leading slash, so getBaseUrl()
     * has to end with one.
     */
    public static int getHostDeviceId(Context ctx, int connectId) throws IOException {
        String token = AuthStorage.loadToken(ctx);
        if (token == null) throw new IOException("Не авторизованы");

        // The base URL comes from MainActivity here, while the other requests in this class use
        // fixed URLs.
        String url = MainActivity.getBaseUrl() + "client/connects/" + connectId + "/host-info";

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        try (Response response = client.newCall(
                new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("X-Token", token)
                        .build()
        ).execute()) {

            if (!response.isSuccessful()) {
                throw new IOException("Ошибка получения хоста: " + response.code());
            }

            // The reply must be a JSON object holding host_device_id. If that field is absent,
            // this line throws, and both callers catch the error as Exception.
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            return json.get("host_device_id").getAsInt();
        }
    }

}
