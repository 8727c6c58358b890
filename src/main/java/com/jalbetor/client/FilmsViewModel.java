/*
 * Holds the film catalogue for the activity. loadFilms reads every row of the movies table from
 * the SQLite file named by the base_dir and base_name preferences on a background thread, keeps a
 * full copy in allFilms and publishes the list through filmsLiveData. filter and getAllGenres work
 * on that copy, so they see films only after a load has finished; filter publishes into the same
 * LiveData and leaves allFilms untouched. isLoaded goes false when a load starts and true when it
 * ends, even if the file is missing or the query fails.
 */
package com.jalbetor.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FilmsViewModel extends AndroidViewModel {
    private final SharedPreferences prefs;
    private final MutableLiveData<List<BaseAdapter.FilmItem>> filmsLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> isLoaded = new MutableLiveData<>(false);
    /**
     * -1 means no film is expanded.
     */
    private int expandedFilmId = -1;
    private List<BaseAdapter.FilmItem> allFilms = new ArrayList<>();
    // Only the latest filter call publishes, so a slower older one cannot overwrite it.
    private volatile int filterGeneration = 0;

    public LiveData<Boolean> isLoaded() { return isLoaded; }

    public int getExpandedFilmId() { return expandedFilmId; }

    public void setExpandedFilmId(int filmId) { this.expandedFilmId = filmId; }

    public FilmsViewModel(@NonNull Application application) {
        super(application);
        prefs = application.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Loading starts as soon as the model is created, so the first observer gets the list when
        // the thread posts it.
        loadFilms();
    }

    public LiveData<List<BaseAdapter.FilmItem>> getFilms() { return filmsLiveData; }

    public void loadFilms() {
        // Posted before the thread starts, so observers see false while this load runs.
        isLoaded.postValue(false);
        new Thread(() -> {
            // Joins the two preferences with a slash, e.g. "dir" and "films.db" give
            // "dir/films.db"; if no such file exists the empty list is still published.
            String path = prefs.getString("base_dir", "") + "/" + prefs.getString("base_name", "");
            List<BaseAdapter.FilmItem> list = new ArrayList<>();
            if (!path.isEmpty() && new File(path).exists()) {
                SQLiteDatabase db = null;
                Cursor c = null;
                try {
                    db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                    // Titles starting with a digit come first, then those whose upper-cased first
                    // letter lies in the range А to Я, then all others, each group ordered by
                    // title ignoring case: "9 рота", "Брат", "Avatar".
                    c = db.rawQuery("SELECT id, title, orig_title, year, genre, director, actors, country, budget, mpaa, rating, duration, description, awards, poster FROM movies ORDER BY CASE WHEN SUBSTR(title,1,1) BETWEEN '0' AND '9' THEN 0 WHEN UPPER(SUBSTR(title,1,1)) BETWEEN 'А' AND 'Я' THEN 1 ELSE 2 END, title COLLATE NOCASE", null);
                    while (c.moveToNext()) {
                        // Argument order follows the SELECT column order; year (index 3) and
                        // awards (index 13) are read as ints, the rest as strings.
                        list.add(new BaseAdapter.FilmItem(
                                c.getInt(0), c.getString(1), c.getString(2), c.getInt(3),
                                c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                                c.getString(8), c.getString(9), c.getString(10), c.getString(11),
                                c.getString(12), c.getInt(13), c.getString(14)
                        ));
                    }
                } catch (Exception e) {
                    // Films read before the failure are kept and published.
                    Log.e("FilmsViewModel", "Error loading films", e);
                } finally {
                    if (c != null) c.close();
                    if (db != null) db.close();
                }
            }
            // A separate copy, so filtering reads its own list rather than the object handed to
            // observers.
            allFilms = new ArrayList<>(list);
            filmsLiveData.postValue(list);
            isLoaded.postValue(true);
        }).start();
    }

    public void filter(String query, String genre) {
        // Numbered on the caller's thread; the worker compares it with the current value before
        // posting.
        int generation = ++filterGeneration;
        new Thread(() -> {
            // Lowercased once here; contains lowercases each field, so matching ignores case.
            String q = query == null ? "" : query.trim().toLowerCase();
            List<BaseAdapter.FilmItem> titleMatches = new ArrayList<>();
            List<BaseAdapter.FilmItem> otherMatches = new ArrayList<>();
            for (BaseAdapter.FilmItem film : allFilms) {
                // Фильтр по жанру (если задан)
                if (genre != null && !genre.isEmpty() && !containsGenre(film.genre, genre)) {
                    continue;
                }
                // Поисковый фильтр
                if (!q.isEmpty()) {
                    // Title or original-title matches are listed before matches found only in
                    // other fields; each group keeps allFilms order.
                    boolean inTitle = contains(film.title, q) || contains(film.origTitle, q);
                    if (inTitle) {
                        titleMatches.add(film);
                        continue;
                    }
                    boolean inOther = contains(film.director, q) ||
                            contains(film.actors, q) ||
                            contains(film.country, q) ||
                            contains(String.valueOf(film.year), q) ||
                            contains(film.description, q);
                    if (inOther) {
                        otherMatches.add(film);
                    }
                } else {
                    titleMatches.add(film); // если запрос пустой, все подходят
                }
            }
            List<BaseAdapter.FilmItem> result = new ArrayList<>();
            result.addAll(titleMatches);
            result.addAll(otherMatches);
            // A stale result is dropped: after filter("a") then filter("ab"), the first thread
            // holds 1 while the field is 2, so only "ab" posts.
            if (generation == filterGeneration) filmsLiveData.postValue(result);
        }).start();
    }

    /**
     * Genres are a comma-separated list compared trimmed and ignoring case: "Драма, Комедия"
     * matches "комедия". Null or empty never matches.
     */
    private boolean containsGenre(String filmGenre, String selectedGenre) {
        if (filmGenre == null || filmGenre.isEmpty()) return false;
        String[] genres = filmGenre.split(",");
        for (String g : genres) {
            if (g.trim().equalsIgnoreCase(selectedGenre)) return true;
        }
        return false;
    }

    private boolean matchesQuery(BaseAdapter.FilmItem film, String query) {
        return contains(film.title, query) ||
                contains(film.origTitle, query) ||
                contains(String.valueOf(film.year), query) ||
                contains(film.director, query) ||
                contains(film.actors, query) ||
                contains(film.country, query) ||
                contains(film.description, query);
    }

    private boolean contains(String where, String lowerQuery) {
        // A null field never matches; the query must already be lowercase.
        return where != null && where.toLowerCase().contains(lowerQuery);
    }

    public List<String> getAllGenres() {
        // The case-insensitive comparator keeps one entry per genre, the spelling seen first, in
        // alphabetical order: "drama" and "Drama" give one item.
        Set<String> genres = new TreeSet<>((a, b) -> a.compareToIgnoreCase(b));
        for (BaseAdapter.FilmItem film : allFilms) {
            if (film.genre != null && !film.genre.isEmpty()) {
                String[] split = film.genre.split(",");
                for (String g : split) {
                    String trimmed = g.trim();
                    if (!trimmed.isEmpty()) genres.add(trimmed);
                }
            }
        }
        return new ArrayList<>(genres);
    }
}
