/*
 * Shows the film catalogue in a RecyclerView fed by FilmsViewModel's LiveData, and turns taps on a
 * film's file or trailer into a VideoPlayerFragment pushed onto the back stack. onCreate builds
 * the shared pieces once: preferences, the activity-scoped view model, an HTTP/1.1 OkHttpClient
 * and a StreamResolver. onCreateView must then set up the adapter before observing. A file tap
 * builds a playlist of all the film's files, then either plays a direct link at once or first asks
 * StreamResolver for a stream URL. Background replies are posted to the main thread before any UI
 * work, and MainActivity's bars are switched while the view exists.
 */
package com.jalbetor.client;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONObject;

/**
 * UI-фрагмент, отображающий список фильмов (RecyclerView).
 */
public class FilmsListFragment extends Fragment {

    private static final String TAG = "FilmsListFragment";
    private static final String SERVER_URL = "https://files.media-host.example";

    private RecyclerView recyclerView;
    /**
     * Recreated in setupRecyclerView on every onCreateView, so it always belongs to the current
     * view; the observer in observeViewModel relies on it being non-null.
     */
    private BaseAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Scoped to the activity, so the film list and the expanded film id outlive this fragment's
     * view, for example when coming back from the player.
     */
    private FilmsViewModel viewModel;
    private OkHttpClient client;
    private StreamResolver streamResolver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same "prefs" file that FilmsViewModel reads; posters, base_dir and base_name come from
        // here.
        prefs = requireActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        viewModel = new ViewModelProvider(requireActivity()).get(FilmsViewModel.class);
        // The read timeout is six times the connect and write timeouts; in this class the client
        // is only handed to StreamResolver.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
        // Needs a Context, which requireContext only provides once the fragment is attached, as it
        // is in onCreate.
        streamResolver = new StreamResolver(requireContext(), client);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.base_form, container, false);
        recyclerView = v.findViewById(R.id.recycler_base);
        // Must run before observeViewModel: a new observer receives the current LiveData value and
        // calls adapter.submitList, which needs the adapter to exist.
        setupRecyclerView();
        observeViewModel();
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here and in onDestroyView.
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) requireActivity()).showBaseControls();
    }

    /**
     * Unset preferences fall back to empty strings.
     */
    private void setupRecyclerView() {
        String posters = prefs.getString("posters", "");
        String baseDir = prefs.getString("base_dir", "");
        String baseName = prefs.getString("base_name", "");

        adapter = new BaseAdapter(requireContext(), posters);
        adapter.setBasePath(baseDir, baseName);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // Restores which film was open, -1 meaning none, so returning from the player shows the
        // same item expanded.
        adapter.setExpandedFilmId(viewModel.getExpandedFilmId());

        // Every expand or collapse is written back, keeping the view model's copy current for the
        // next view.
        adapter.setOnExpandChangedListener(filmId -> {
            viewModel.setExpandedFilmId(filmId);
        });

        // The playlist holds every file of the film in the order loadFilesFromDb returns, not only
        // the tapped one.
        adapter.setOnFileClickListener((film, file) -> {
            List<BaseAdapter.FileItem> files = adapter.loadFilesFromDb(film.id);
            ArrayList<PlaylistItem> playlist = new ArrayList<>();
            int selectedIndex = 0;
            for (BaseAdapter.FileItem f : files) {
                // Read before the add, so it equals the index the tapped file is about to get: ids
                // 7, 9, 12 with 9 tapped give 1. If the tapped id is not in the list, it stays 0.
                if (f.id == file.id) selectedIndex = playlist.size();
                // Files with a non-empty link become URL items carrying that link; the rest become
                // FILE_ID items carrying their id as text.
                if (f.link != null && !f.link.isEmpty()) {
                    playlist.add(new PlaylistItem(PlaylistItem.Type.URL, f.link,
                            f.id, f.filename, film.title));
                } else {
                    playlist.add(new PlaylistItem(PlaylistItem.Type.FILE_ID, String.valueOf(f.id),
                            f.id, f.filename, film.title));
                }
            }
            // Загружаем сохранённый прогресс
            JSONObject progress = MovieProgress.load(requireContext(), film.id, file.id);
            // The stored position is in milliseconds and the division truncates: 95500 gives 95
            // seconds. No saved progress or no "position" key gives 0.
            int startSeconds = progress != null ? (int) (progress.optLong("position", 0) / 1000) : 0;

            // A direct link skips the resolver and plays at once, with host device id 0 and
            // basename "remote".
            if (file.link != null && !file.link.isEmpty()) {
                VideoPlayerFragment playerFragment = VideoPlayerFragment.newInstanceFiles(
                        file.link, film.id, film.title, playlist, selectedIndex, startSeconds, 0, "remote", file.durationSec);
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, playerFragment)
                        .addToBackStack(null)
                        .commit();
                // Without this return the resolver path below would also run and open a second
                // player.
                return;
            }
            Log.d("VideoPlayer", "startSeconds=" + startSeconds);
            // selectedIndex is reassigned in the loop, so the callbacks need this effectively
            // final copy.
            int finalIndex = selectedIndex;
            streamResolver.resolve(film.id, file.id, film.title, startSeconds,
                    new StreamResolver.ResolveCallback() {
                        @Override
                        public void onResolved(String streamUrl, int hostDeviceId, String basename) {
                            // A reply after the user has left this screen opens nothing.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (getView() == null) return;
                                // Uses the resolver's stream URL, host device id and basename,
                                // with the same playlist, index and start position as the direct
                                // path.
                                VideoPlayerFragment playerFragment = VideoPlayerFragment.newInstanceFiles(
                                        streamUrl, film.id, film.title, playlist, finalIndex, startSeconds, hostDeviceId, basename, file.durationSec);
                                requireActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.container, playerFragment)
                                        .addToBackStack(null)
                                        .commit();
                            });
                        }
                        @Override
                        public void onError(String error) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (getView() == null) return;
                                // Ошибку 429 показываем как предупреждение с текстом после префикса
                                if (error.startsWith("429:")) {
                                    // Drops the four-character prefix: "429:Too many" shows "Too
                                    // many".
                                    String message = error.substring(4);
                                    NotificationHelper.showSnackbarWarning(message);
                                } else {
                                    NotificationHelper.showSnackbarError(error);
                                }
                            });
                        }
                    });
        });

        // Each trailer tap shows a loading dialog, searches with a new TrailerManager and opens
        // the first result.
        adapter.setOnTrailerClickListener(film -> {
            Dialog loadingDialog = new Dialog(requireContext());
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the user cannot close it; every callback path below dismisses it
            // on the UI thread.
            loadingDialog.setCancelable(false);
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_trailer_search, null);
            TextView tvTitle = dialogView.findViewById(R.id.tv_film_title);
            tvTitle.setText(film.title);
            loadingDialog.setContentView(dialogView);
            if (loadingDialog.getWindow() != null) {
                // Replaces the default window background with a transparent one so only the
                // inflated layout is visible.
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            loadingDialog.show();
            TrailerManager manager = new TrailerManager();
            manager.findAndPlay(film.title, film.year, new TrailerManager.TrailerCallback() {
                @Override
                public void onSuccess(List<String> allVideoIds) {
                    ArrayList<PlaylistItem> trailerPlaylist = new ArrayList<>();
                    for (int i = 0; i < allVideoIds.size(); i++) {
                        String id = allVideoIds.get(i);
                        // Items are named "Трейлер 1", "Трейлер 2" and so on, all with film id 0.
                        trailerPlaylist.add(new PlaylistItem(PlaylistItem.Type.VIDEO_ID, id, 0, "Трейлер " + (i + 1), film.title));
                    }
                    // Only the id at this index is resolved now; the others stay as VIDEO_ID items
                    // in the playlist for the player.
                    int startIndex = 0;
                    // resolveVideoId runs off the main thread; its result is handed back through
                    // runOnUiThread.
                    new Thread(() -> {
                        String firstId = allVideoIds.get(startIndex);
                        String resolvedUrl = manager.resolveVideoId(firstId);
                        requireActivity().runOnUiThread(() -> {
                            loadingDialog.dismiss();
                            // A null or empty URL and the "AGE_RESTRICTED" marker each end with a
                            // toast instead of a player; the dialog is dismissed first in every
                            // case.
                            if (resolvedUrl == null || resolvedUrl.isEmpty()) {
                                Toast.makeText(requireContext(), "Не удалось загрузить трейлер", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if ("AGE_RESTRICTED".equals(resolvedUrl)) {
                                Toast.makeText(requireContext(), "Трейлер имеет возрастные ограничения", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            VideoPlayerFragment playerFragment = VideoPlayerFragment.newInstanceTrailer(
                                    resolvedUrl, film.id, trailerPlaylist, startIndex);
                            requireActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, playerFragment)
                                    .addToBackStack(null)
                                    .commit();
                        });
                    }).start();
                }

                @Override
                public void onAgeRestricted(String message) {
                    requireActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        // The message argument is ignored; a fixed text is shown.
                        Toast.makeText(requireContext(), "Трейлер имеет возрастные ограничения", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onError(String message) {
                    requireActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
    }

    private void observeViewModel() {
        // Tied to the view's lifecycle, so the observer is removed in onDestroyView and a
        // recreated view never gets a second one.
        viewModel.getFilms().observe(getViewLifecycleOwner(), list -> {
            adapter.submitList(list);
            // The warning waits until a load has finished, so the value before loading is silent,
            // while an empty filter result afterwards does show it.
            boolean isLoaded = Boolean.TRUE.equals(viewModel.isLoaded().getValue());
            if (isLoaded && (list == null || list.isEmpty())) {
                NotificationHelper.showSnackbarWarning("Нет фильмов");
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Undoes onViewCreated: the top bar comes back and the base controls are hidden.
        super.onDestroyView();
        ((MainActivity) requireActivity()).showTopBar();
        ((MainActivity) requireActivity()).hideBaseControls();
    }
}
