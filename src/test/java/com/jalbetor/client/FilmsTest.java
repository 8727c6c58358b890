/*
 * Robolectric UI tests for the film list screen. Each test registers a fresh account, connects it
 * to a host, syncs a base and opens MainActivity through filmList, then works the RecyclerView
 * rows through the static helpers list, titles, film and expand. Rows are always looked up again
 * among the currently bound children, never kept across clicks. PlayerTest reuses filmList, film,
 * expand and clickText for its own scenarios. All waiting goes through Harness.until, which runs
 * the main looper until a condition holds.
 */
package com.jalbetor.client;

import static com.jalbetor.client.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen lets all five rows, an expanded row and its file list be laid out at once,
 * because titles and film only see children the RecyclerView has actually bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FilmsTest {

    /** Новый пользователь с синхронизированной базой films.db, вошедший по сохранённому токену. */
    static MainActivity filmList(String token) throws Exception {
        // The connection id returned here is what the sync call needs, and the sync has to report
        // ok before the activity starts so the first screen finds the base already present.
        int connectId = ConnectionsTest.connect(token, "HOST-101", "1111");
        assertEquals("ok", BaseUpdaterTest.sync(token, 101, "films.db", connectId));
        MainActivity activity = start(token);
        // A resumed fragment is not enough, because rows are bound later; the helper also waits
        // for exactly five titles, which the tests treat as the full base.
        untilScreen(activity, FilmsListFragment.class);
        until("фильмы", () -> titles(activity).size() == 5);
        return activity;
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_base);
    }

    /**
     * Collects titleTv from every bound child in layout order. A missing RecyclerView gives an
     * empty list instead of an exception, so until can keep polling before the screen exists.
     */
    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleTv)).getText().toString());
        }
        return titles;
    }

    /**
     * Compares the whole title, not a substring as shows does. Unlike titles, it expects the list
     * to exist, and it throws AssertionError when no bound row carries the title.
     */
    static View film(MainActivity activity, String title) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.titleTv)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("нет фильма " + title);
    }

    /**
     * Returns without clicking when film_container is already shown, so calling it on an expanded
     * row leaves that row as it is. After the header click it waits for the details and then looks
     * the row up again rather than reusing the earlier view.
     */
    static View expand(MainActivity activity, String title) {
        if (film(activity, title).findViewById(R.id.film_container).isShown()) return film(activity, title);
        film(activity, title).findViewById(R.id.header_layout).performClick();
        until("детали " + title, () -> film(activity, title).findViewById(R.id.film_container).isShown());
        return film(activity, title);
    }

    @Test
    public void filmListShowsBaseInOrderWithDetailsFilesAndSeasons() throws Exception {
        MainActivity activity = filmList(newAccount());
        // The base must be listed in title order, with the title that starts with a digit first.
        assertEquals(List.of("1+1", "Интерстеллар", "Начало", "Тёмный рыцарь", "Шерлок"), titles(activity));
        assertEquals("films", ((TextView) activity.findViewById(R.id.tvBaseName)).getText().toString());
        ImageView noPoster = film(activity, "Тёмный рыцарь").findViewById(R.id.posterIv);
        // A film without a poster must fall back to the noimg resource, checked through the
        // resource id the drawable was created from.
        assertEquals(R.drawable.noimg, shadowOf(noPoster.getDrawable()).getCreatedFromResId());

        View interstellar = expand(activity, "Интерстеллар");
        for (String text : new String[]{"Interstellar", "2014 · США, Великобритания · 169 мин", "★ 8.6", "PG-13",
                "Кристофер Нолан", "Энн Хэтэуэй", "$165 000 000", "🏆 5", "червоточину", "Трейлер",
                "Interstellar.2014.1080p.mkv", "Interstellar.2014.720p.mp4"}) {
            // shows matches substrings of visible TextViews, so short fragments such as a single
            // plot word or the trophy count are enough to prove each detail is rendered.
            assertTrue(text, shows(interstellar, text));
        }

        View sherlock = expand(activity, "Шерлок");
        // Expanding a second film must collapse the first, so at most one row shows details at a
        // time.
        until("первый фильм свёрнут", () -> !film(activity, "Интерстеллар").findViewById(R.id.film_container).isShown());
        // A series row lists seasons with file counts instead of files, and episodes stay hidden
        // until their season is clicked.
        assertTrue(shows(sherlock, "Сезон 1") && shows(sherlock, "2 файла") && shows(sherlock, "1 файл"));
        assertFalse(shows(sherlock, "Sherlock.S01E01.mkv"));
        clickText(sherlock, "Сезон 1");
        until("серии сезона", () -> shows(film(activity, "Шерлок"), "Sherlock.S01E01.mkv"));
        // Only the clicked season opens; episodes of the second season must still be hidden.
        assertFalse(shows(film(activity, "Шерлок"), "Sherlock.S02E01.mkv"));

        // A round trip through the connections screen replaces the list fragment, and after
        // popping back Шерлок must still be expanded, so the expanded state outlives the
        // fragment's view.
        activity.showConnectionsFragment();
        untilScreen(activity, ConnectionsFragment.class);
        activity.getSupportFragmentManager().popBackStackImmediate();
        untilScreen(activity, FilmsListFragment.class);
        until("фильмы", () -> titles(activity).size() == 5);
        assertTrue(film(activity, "Шерлок").findViewById(R.id.film_container).isShown());
    }

    /**
     * Depth-first search for TextViews whose whole text equals text. From a match it climbs
     * parents to the first view that has a click listener and clicks it, because a label is
     * usually inside a clickable row. The loop keeps visiting siblings after a match, so every
     * equal label in the tree gets clicked.
     */
    static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View target = root;
            while (!target.hasOnClickListeners()) target = (View) target.getParent();
            target.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) clickText(group.getChildAt(i), text);
        }
    }

    @Test
    public void searchFiltersByTitleFirstClearsAndCombinesWithGenre() throws Exception {
        MainActivity activity = filmList(newAccount());
        activity.findViewById(R.id.btnSearch).performClick();
        EditText search = activity.findViewById(R.id.etSearch);
        // Opening search must show both the query field and the genre button.
        assertTrue(search.isShown() && activity.findViewById(R.id.btnGenre).isShown());

        search.setText("1");
        // The query 1 also keeps films that have no 1 in their title, so fields other than the
        // title are searched as well.
        until("поиск", () -> titles(activity).equals(List.of("1+1", "Интерстеллар", "Начало", "Шерлок")));
        search.setText("нолан");
        // A lowercase director name still matches, so the search ignores case.
        until("поиск по режиссёру", () -> titles(activity).equals(List.of("Интерстеллар", "Начало", "Тёмный рыцарь")));

        activity.findViewById(R.id.btnGenre).performClick();
        // The genre picker is a PopupWindow whose content view holds the ListView as its first
        // child. Robolectric's latest popup is the one this click opened.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView genres = (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        // Position 0 is always the all-genres entry, so drama is found by its value and not by a
        // fixed index.
        assertEquals("Все жанры", genres.getAdapter().getItem(0));
        int drama = -1;
        for (int i = 0; i < genres.getAdapter().getCount(); i++) {
            if ("драма".equals(genres.getAdapter().getItem(i))) drama = i;
        }
        genres.performItemClick(null, drama, drama);
        // Genre and query filter together, and picking an item closes the popup.
        until("жанр и запрос", () -> titles(activity).equals(List.of("Интерстеллар", "Тёмный рыцарь")));
        assertFalse(popup.isShowing());

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP two pixels inside the right edge of the field clears the query, while the
        // chosen genre keeps filtering.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 2, 5, 0));
        assertEquals("", search.getText().toString());
        until("только жанр", () -> titles(activity).equals(List.of("1+1", "Интерстеллар", "Тёмный рыцарь", "Шерлок")));

        activity.findViewById(R.id.btnGenre).performClick();
        // The list is read again from the latest popup instead of reusing the earlier reference;
        // item 0 removes the genre filter and brings back all five films.
        genres = (ListView) ((android.view.ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        genres.performItemClick(null, 0, 0);
        until("все фильмы", () -> titles(activity).size() == 5);
    }

    @Test
    public void refreshButtonSyncsBaseAndReportsOfflineHostOrMissingToken() throws Exception {
        String token = newAccount();
        MainActivity activity = filmList(token);
        activity.findViewById(R.id.btnRefreshBase).performClick();
        // A manual refresh must first show the popup with the update-check text, then close it,
        // and leave the list at five films.
        until("окно загрузки", () -> {
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && shows(popup.getContentView(), "Проверка обновлений...");
        });
        until("окно закрыто", () -> !shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        until("фильмы", () -> titles(activity).size() == 5);

        // With the saved host id switched to 103, the refresh reports an offline host through a
        // toast and not through the popup.
        activity.getSharedPreferences("prefs", 0).edit().putInt("host_device_id", 103).apply();
        activity.findViewById(R.id.btnRefreshBase).performClick();
        until("офлайн", () -> "Хост офлайн. Обновление недоступно".equals(ShadowToast.getTextOfLatestToast()));

        AuthStorage.clearToken(activity);
        activity.findViewById(R.id.btnRefreshBase).performClick();
        // With the token removed, the refusal is asserted without any waiting, so the missing
        // token is reported straight from the click.
        assertEquals("Не авторизован", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayRulesHideEmptyRowsAndGenresAreUniqueAndSorted() throws Exception {
        MainActivity activity = filmList(newAccount());
        View knight = expand(activity, "Тёмный рыцарь");
        // Detail rows with no budget and no awards must be GONE, not shown empty.
        assertEquals(View.GONE, knight.findViewById(R.id.rowBudget).getVisibility());
        assertEquals(View.GONE, knight.findViewById(R.id.rowAwards).getVisibility());
        // The file summary joins its technical fields with spaced middle dots and keeps zero
        // values such as 0 мин.
        assertTrue(shows(knight, "1080p  ·  H.265  ·  mkv  ·  24 fps  ·  6000 kbps  ·  0 мин  ·  3"));
        assertTrue(shows(knight, "ГБ  ·  3D"));

        View intouchables = expand(activity, "1+1");
        // 1+1 has no MPAA rating, so that view is hidden while its original title is still shown.
        assertEquals(View.GONE, intouchables.findViewById(R.id.mpaaTv).getVisibility());
        assertEquals(View.VISIBLE, intouchables.findViewById(R.id.origTitleTv).getVisibility());

        // The activity-scoped FilmsViewModel must list every genre of the base once, in sorted
        // order.
        FilmsViewModel viewModel = new androidx.lifecycle.ViewModelProvider(activity).get(FilmsViewModel.class);
        assertEquals(List.of("боевик", "детектив", "драма", "комедия", "криминал", "приключения", "триллер",
                "фантастика"), viewModel.getAllGenres());
    }
}
