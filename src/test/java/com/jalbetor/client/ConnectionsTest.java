/*
 * Robolectric tests for the connections screen: loading and refreshing the list, cleanup of
 * orphaned folders, adding a connection through the popup form, expanding rows into bases, syncing
 * or opening a local base, and deleting connections. The helpers open the screen with a token and
 * wait until the adapter count and the laid-out children match. They also call the stub backend
 * directly, to set up or break server state behind the UI. Several of these helpers are used by
 * other test classes.
 */
package com.jalbetor.client;

import static com.jalbetor.client.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_connects);
    }

    /**
     * Waits for both the screen and the row count so later row lookups find bound holders.
     */
    static MainActivity connections(String token, int rows) {
        MainActivity activity = start(token);
        untilScreen(activity, ConnectionsFragment.class);
        untilRows(activity, rows);
        return activity;
    }

    static void untilRows(MainActivity activity, int rows) {
        until(rows + " строк", () -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() == rows && list(activity).getChildCount() == rows);
    }

    static View row(MainActivity activity, int position) {
        // Throws a NullPointerException if the position has no bound holder, which is why callers
        // wait with untilRows first.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Подключает пользователя к хосту на заглушке напрямую; возвращает connect_id. */
    static int connect(String token, String uid, String pin) throws Exception {
        // substring(4) skips the prefix before the JSON body that holds connect_id.
        return new org.json.JSONObject(http("POST", "https://api.backend.example/connect/request-host", token,
                "{\"host_uid\":\"" + uid + "\",\"host_pin\":\"" + pin + "\"}").substring(4)).getInt("connect_id");
    }

    private static void pullToRefresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // Instead of performing a swipe gesture, the private mListener is read by reflection and
        // called right after setRefreshing(true), as a pull would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void untilToast(String text) {
        // Compares only the latest toast, so a later toast hides an earlier one.
        until("сообщение «" + text + "»", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listLoadsRowsRefreshesAndRemovesOrphanedFolders() throws Exception {
        // Folder 999 belongs to no connection of this account and must disappear once the list
        // loads, while bases/101 must stay.
        File orphanBases = new File(app().getFilesDir(), "bases/999");
        File orphanPosters = new File(app().getFilesDir(), "posters/999");
        File kept = new File(app().getFilesDir(), "bases/101");
        assertTrue(orphanBases.mkdirs() && orphanPosters.mkdirs() && kept.mkdirs());

        String token = signIn("anna@example.com", "anna12345");
        MainActivity activity = connections(token, 2);
        assertTrue(shows(row(activity, 0), "Домашний ПК"));
        assertEquals("онлайн", row(activity, 0).findViewById(R.id.status).getContentDescription());
        assertEquals("офлайн", row(activity, 1).findViewById(R.id.status).getContentDescription());
        assertFalse(orphanBases.exists() || orphanPosters.exists());
        assertTrue(kept.exists());

        // Ending the session on the server makes the next refresh fail with 401, which must show
        // as a toast and stop the spinner.
        http("POST", AUTH + "logout", token, "{}");
        pullToRefresh(activity);
        untilToast("Ошибка сервера: 401");
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void emptyListSaysSo() throws Exception {
        MainActivity activity = connections(newAccount(), 0);
        untilToast("Нет активных подключений");

        // Refreshing an empty list and then leaving the screen must produce no crash within 1 s,
        // so crashes has to stay empty.
        pullToRefresh(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        pass(1000);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void addConnectionChecksFieldsAndReportsHostAnswers() throws Exception {
        MainActivity activity = connections(newAccount(), 0);
        activity.findViewById(R.id.add_connect).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View form = popup.getContentView();
        // The add button hides while the form is open and comes back after a successful connect.
        assertEquals(View.GONE, activity.findViewById(R.id.add_connect).getVisibility());
        form.findViewById(R.id.btn_connect).performClick();
        // With both fields empty, the form refuses to send any request.
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());

        // Each case is a uid, a pin and the expected toast: a wrong pin is refused by the host,
        // while an unknown uid and HOST-103 both read as not found or offline.
        String[][] cases = {{"HOST-101", "0000", "Подключение отклонено хостом"},
                {"HOST-404", "1111", "Хост не найден или оффлайн"},
                {"HOST-103", "3333", "Хост не найден или оффлайн"}};
        for (String[] c : cases) {
            ((EditText) form.findViewById(R.id.et_host_uid)).setText(c[0]);
            ((EditText) form.findViewById(R.id.et_host_pin)).setText(c[1]);
            form.findViewById(R.id.btn_connect).performClick();
            untilToast(c[2]);
        }

        activity.findViewById(R.id.add_connect).performClick();
        form = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) form.findViewById(R.id.et_host_uid)).setText(" HOST-101 ");
        ((EditText) form.findViewById(R.id.et_host_pin)).setText("1111");
        form.findViewById(R.id.btn_connect).performClick();
        untilRows(activity, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Подключение одобрено! ID: "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_connect).getVisibility());
    }

    @Test
    public void rowExpandsWithBasesStaysExpandedOnRefreshAndShowsFailure() throws Exception {
        String token = newAccount();
        connect(token, "HOST-101", "1111");
        connect(token, "HOST-102", "2222");
        MainActivity activity = connections(token, 2);

        // A click toggles the row: the first click loads and shows the bases, and the second
        // collapses the row.
        row(activity, 0).performClick();
        until("базы хоста", () -> shows(row(activity, 0), "films.db"));
        assertTrue(shows(row(activity, 0), "Фильмов: 5"));
        row(activity, 0).performClick();
        until("строка свёрнута", () -> !shows(row(activity, 0), "films.db"));

        row(activity, 0).performClick();
        until("базы хоста", () -> shows(row(activity, 0), "films.db"));
        // After a refresh the first row must still be expanded with its bases, so expansion state
        // has to carry over into the new list.
        pullToRefresh(activity);
        until("обновление", () -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        until("развёрнута после обновления", () -> shows(row(activity, 0), "films.db"));

        // Removes the second connection on the server only; expanding that row then shows the 404
        // inside the row rather than as a toast.
        int connectId = new org.json.JSONArray(http("GET", "https://api.backend.example/connects/my", token, null)
                .substring(4)).getJSONObject(1).getInt("connect_id");
        http("DELETE", "https://api.backend.example/connect/delete/" + connectId, token, null);
        row(activity, 1).performClick();
        until("ошибка в строке", () -> shows(row(activity, 1), "Ошибка: HTTP 404"));
    }

    /**
     * Expands a row, waits for base rows and clicks the first one; this relies on the first child
     * being a base row rather than an error line.
     */
    private static void openBase(MainActivity activity, int position) {
        row(activity, position).performClick();
        until("базы хоста", () -> shows(row(activity, position), "Фильмов:"));
        android.view.ViewGroup bases = row(activity, position).findViewById(R.id.bases_container);
        bases.getChildAt(0).performClick();
    }

    @Test
    public void onlineBaseSyncsWithProgressIntoFilmListAndIsNotDownloadedTwice() throws Exception {
        String token = newAccount();
        connect(token, "HOST-101", "1111");
        MainActivity activity = connections(token, 1);
        openBase(activity, 0);
        // For an online host, a progress popup with a title must appear before the film list
        // opens.
        until("окно загрузки", () -> {
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            return popup != null && popup.getContentView().findViewById(R.id.popup_title) != null;
        });
        untilScreen(activity, FilmsListFragment.class);
        File base = new File(app().getFilesDir(), "bases/101/films.db");
        assertTrue(base.exists());
        assertTrue(new File(app().getFilesDir(), "posters/101/sherlock.png").exists());
        assertEquals(1, events(token, "file:films.db"));

        activity.getSupportFragmentManager().popBackStackImmediate();
        untilScreen(activity, ConnectionsFragment.class);
        untilRows(activity, 1);
        openBase(activity, 0);
        untilScreen(activity, FilmsListFragment.class);
        // Opening the same base again must not download it a second time, so the event count stays
        // at 1.
        assertEquals(1, events(token, "file:films.db"));
    }

    @Test
    public void offlineHostOpensLocalCopyOrWarns() throws Exception {
        // Row 1 of this account is the offline host 103; with no local file, a warning is shown
        // instead of opening the base.
        MainActivity activity = connections(signIn("anna@example.com", "anna12345"), 2);
        openBase(activity, 1);
        untilShows(activity, "Хост офлайн, локальная копия базы не найдена");

        File local = new File(app().getFilesDir(), "bases/103/films.db");
        assertTrue(local.getParentFile().mkdirs());
        // An empty file is enough for the offline path to open it and record base_dir, base_name,
        // connect_id, host_device_id and posters.
        new FileOutputStream(local).close();
        ((android.view.ViewGroup) row(activity, 1).findViewById(R.id.bases_container)).getChildAt(0).performClick();
        untilScreen(activity, FilmsListFragment.class);
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        assertEquals(local.getParent(), prefs.getString("base_dir", null));
        assertEquals("films.db", prefs.getString("base_name", null));
        assertEquals(2, prefs.getInt("connect_id", -1));
        assertEquals(103, prefs.getInt("host_device_id", -1));
        assertEquals(new File(app().getFilesDir(), "posters/103").getPath(), prefs.getString("posters", null));
    }

    /**
     * Calls the popup's click listener with the delete item instead of tapping the item on screen.
     */
    private static void deleteFromMenu(MainActivity activity, int position) {
        row(activity, position).findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
    }

    @Test
    public void deleteAsksFirstThenRemovesConnectionAndItsFolders() throws Exception {
        String token = newAccount();
        connect(token, "HOST-101", "1111");
        File bases = new File(app().getFilesDir(), "bases/101");
        File posters = new File(app().getFilesDir(), "posters/101");
        assertTrue(bases.mkdirs() && posters.mkdirs());
        MainActivity activity = connections(token, 1);

        // The first delete only opens a confirmation that names the host; cancel closes it and
        // nothing is removed.
        deleteFromMenu(activity, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "Удалить подключение с Домашний ПК?"));
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());

        deleteFromMenu(activity, 0);
        // Confirming removes the server connection, the host's bases and posters folders, and the
        // row.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_delete).performClick();
        // showedToast matches any toast shown so far, not just the latest one.
        until("сообщение «Подключение удалено»", () -> ShadowToast.showedToast("Подключение удалено"));
        assertFalse(bases.exists() || posters.exists());
        untilRows(activity, 0);
        assertEquals("[]", http("GET", "https://api.backend.example/connects/my", token, null).substring(4));
    }

    @Test
    public void deletingConnectionGoneFromServerShowsServerDetail() throws Exception {
        String token = newAccount();
        int connectId = connect(token, "HOST-102", "2222");
        MainActivity activity = connections(token, 1);
        // The connection is deleted on the server behind the UI, so the confirmed delete must show
        // the server's not-found message as a toast.
        http("DELETE", "https://api.backend.example/connect/delete/" + connectId, token, null);

        deleteFromMenu(activity, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_delete).performClick();
        untilToast("Подключение не найдено");
    }
}
