/*
 * Robolectric tests that drive MainActivity through sign-in, registration, password reset, the
 * Google browser round trip, start-up with a stored token, account blocking, the account menu,
 * logout, device presence reporting and the email availability check. Each test starts the
 * activity with a chosen token or with none through the shared Harness helpers. It then acts on
 * real views and waits on visible text, the current screen fragment, the stored token, or events
 * recorded by the server stub. Messages are matched as exact Russian strings, so changing client
 * texts or stub replies breaks these asserts.
 */
package com.jalbetor.client;

import static com.jalbetor.client.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * Casts on the assumption that the id names an EditText; a wrong id fails with a cast or null
     * pointer error.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void wrongPasswordShowsServerErrorAndGoodOneGreetsAndFillsMenu() {
        // The String cast picks the start overload that takes a token, here none, so the activity
        // opens signed out.
        MainActivity activity = start((String) null);
        type(activity, R.id.etLoginEmail, "anna@example.com");
        type(activity, R.id.etLoginPassword, "wrong-password");
        activity.findViewById(R.id.btnLogin).performClick();
        untilShows(activity, "Ошибка: Неверный email или пароль");
        // A rejected login must leave no token stored.
        assertNull(AuthStorage.loadToken(activity));

        // Only the password is retyped; the email from the first attempt stays in its field.
        type(activity, R.id.etLoginPassword, "anna12345");
        activity.findViewById(R.id.btnLogin).performClick();
        untilScreen(activity, ConnectionsFragment.class);
        assertNotNull(AuthStorage.loadToken(activity));
        assertEquals("Анна", activity.getCurrentProfile().username);
        untilShows(activity, "Добро пожаловать, Анна");
    }

    @Test
    public void registerChecksFieldsInOrderThenServerThenSignsIn() {
        MainActivity activity = start((String) null);
        // Opens the registration tab; this first submit has both a two-letter name and a bad
        // email, and the name error is expected because fields are checked in order.
        activity.findViewById(R.id.btnRegisterTab).performClick();
        type(activity, R.id.etRegisterUsername, "Ян");
        type(activity, R.id.etRegisterEmail, "not-an-email");
        activity.findViewById(R.id.btnRegister).performClick();
        untilShows(activity, "Минимум 3 символа");

        type(activity, R.id.etRegisterUsername, "Яна");
        type(activity, R.id.etRegisterEmail, "anna@example.com");
        type(activity, R.id.etRegisterPassword, "password1");
        type(activity, R.id.etRegisterRepeatPassword, "password1");
        activity.findViewById(R.id.btnRegister).performClick();
        // This submit passes local checks, but the address is already registered, so the error
        // text comes from the server.
        untilShows(activity, "Ошибка: Этот email уже зарегистрирован");

        // nanoTime makes the address unique per run, so the registration succeeds even though
        // earlier runs left their accounts behind.
        type(activity, R.id.etRegisterEmail, "yana-" + System.nanoTime() + "@example.com");
        activity.findViewById(R.id.btnRegister).performClick();
        untilScreen(activity, ConnectionsFragment.class);
        assertEquals("Яна", activity.getCurrentProfile().username);
    }

    @Test
    public void forgotPasswordDialogChecksAddressAndReportsServerAnswer() {
        MainActivity activity = start((String) null);
        activity.findViewById(R.id.btnForgotPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = dialog.findViewById(R.id.etForgotEmail);
        email.setText("no-at-sign");
        dialog.findViewById(R.id.btnForgotSend).performClick();
        // The local format check sets the field error and keeps the dialog open, with no request
        // made.
        assertEquals("Введите корректный email", email.getError().toString());
        assertTrue(dialog.isShowing());

        email.setText("anna@example.com");
        dialog.findViewById(R.id.btnForgotSend).performClick();
        // The outcome of this first valid send is not asserted; the helper below repeats the flow
        // with fresh dialogs and checks the answers.
        started.pause();
        pass(1500);
        started.resume();

        forgotPassword(activity, "anna@example.com");
        untilShows(activity, "На адрес anna@example.com отправлено письмо");
        forgotPassword(activity, "nobody@example.com");
        untilShows(activity, "Ошибка отправки письма");
    }

    /**
     * Opens a new dialog each time and finds it through getLatestAlertDialog, so it relies on this
     * dialog being the most recent one shown.
     */
    private static void forgotPassword(MainActivity activity, String address) {
        activity.findViewById(R.id.btnForgotPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etForgotEmail)).setText(address);
        dialog.findViewById(R.id.btnForgotSend).performClick();
    }

    @Test
    public void googleSignInOpensServicePageAndCallbackSignsIn() throws Exception {
        MainActivity activity = start((String) null);
        activity.findViewById(R.id.btnGoogleLogin).performClick();
        // The sign-in button must launch an intent whose URL carries the platform and this
        // install's deviceUicode from the prefs file.
        Intent page = shadowOf(activity).getNextStartedActivity();
        Uri url = page.getData();
        assertEquals("auth-server.example", url.getHost());
        assertEquals("android", url.getQueryParameter("platform"));
        assertEquals(activity.getSharedPreferences("prefs", 0).getString("deviceUicode", null),
                url.getQueryParameter("device_uicode"));

        // The string returned for the page is treated as the callback URI, and its token query
        // parameter must end up in AuthStorage.
        String callback = http("GET", url.toString(), null, null);
        ActivityController<GoogleAuthCallbackActivity> callbackActivity = Robolectric.buildActivity(
                GoogleAuthCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup();
        String token = Uri.parse(callback).getQueryParameter("token");
        assertEquals(token, AuthStorage.loadToken(app()));
        // After storing the token, the callback activity hands off to MainActivity, and that
        // intent is started here to finish sign-in.
        Intent main = shadowOf(callbackActivity.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity signedIn = start(main);
        untilScreen(signedIn, ConnectionsFragment.class);
        assertEquals("Глеб", signedIn.getCurrentProfile().username);
    }

    @Test
    public void storedTokenSignsInAndRejectedTokenIsDropped() throws Exception {
        String email = "noname-" + System.nanoTime() + "@example.com";
        // Registers with no username directly against the stub; substring(4) skips the prefix
        // before the JSON body to reach the token.
        String reply = http("POST", AUTH + "register", null,
                "{\"email\":\"" + email + "\",\"password\":\"password1\"}");
        MainActivity activity = start(new org.json.JSONObject(reply.substring(4)).getString("token"));
        untilScreen(activity, ConnectionsFragment.class);
        // With no username set, the greeting falls back to the email address.
        assertNull(activity.getCurrentProfile().username);
        untilShows(activity, "Добро пожаловать, " + email);

        // An unknown token must be removed from storage and the login form shown.
        MainActivity rejected = start("unknown-token");
        until("токен удалён", () -> AuthStorage.loadToken(rejected) == null);
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.loginForm).getVisibility());
        assertTrue(screen(rejected) instanceof AuthFragment);
    }

    @Test
    public void blockedAccountIsSignedOutWithItsReason() throws Exception {
        // The stub treats this account as blocked: the dialog must carry the reason, and the app
        // must drop the token and return to the auth screen.
        MainActivity activity = start(signIn("blocked@example.com", "blocked123"));
        until("диалог блокировки", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Рассылка спама"));
        assertNull(AuthStorage.loadToken(activity));
        assertTrue(screen(activity) instanceof AuthFragment);
    }

    /**
     * Shared by the tests below; returns the latest PopupWindow, so it assumes the menu button has
     * just opened one.
     */
    static PopupWindow openMenu(MainActivity activity) {
        activity.findViewById(R.id.btnMenu).performClick();
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void accountMenuOffersGuestAndSignedInActions() throws Exception {
        MainActivity guest = start((String) null);
        View menu = openMenu(guest).getContentView();
        assertTrue(shows(menu, "Привет, гость!"));
        View guestMenu = menu;
        // Width is zero until layout runs, so the test waits before comparing against 240 dp in
        // pixels; at density 2 that is 480 px.
        until("меню разложено", () -> guestMenu.getWidth() > 0);
        assertTrue(menu.getWidth() >= 240 * guest.getResources().getDisplayMetrics().density);
        assertEquals(View.GONE, menu.findViewById(R.id.btnLogout).getVisibility());
        menu.findViewById(R.id.btnRegister).performClick();
        until("форма регистрации", () -> guest.findViewById(R.id.registerForm) != null
                && guest.findViewById(R.id.registerForm).isShown());

        // newAccount supplies a fresh signed-in token, and the menu must show that account's name
        // along with the signed-in actions.
        MainActivity user = start(newAccount());
        untilScreen(user, ConnectionsFragment.class);
        menu = openMenu(user).getContentView();
        assertTrue(shows(menu, "Тестер"));
        assertEquals(View.GONE, menu.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnConnections).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void logoutEndsServerSessionAndClearsLocalState() throws Exception {
        String token = newAccount();
        MainActivity activity = start(token);
        untilScreen(activity, ConnectionsFragment.class);
        // Seeds a selected base in prefs so the test can check that logout removes it.
        activity.getSharedPreferences("prefs", 0).edit().putString("base_name", "films.db").apply();

        openMenu(activity).getContentView().findViewById(R.id.btnLogout).performClick();
        untilScreen(activity, AuthFragment.class);
        assertNull(AuthStorage.loadToken(activity));
        assertNull(activity.getSharedPreferences("prefs", 0).getString("base_name", null));
        // Logout reaches the server asynchronously, so the test polls until the old token gets a
        // 401; an exception counts as not yet.
        until("сессия закрыта", () -> {
            try {
                return http("GET", AUTH + "me", token, null).startsWith("401");
            } catch (Exception e) {
                return false;
            }
        });
        // The stub must record exactly one offline event for this token.
        assertEquals(1, events(token, "offline"));
        // With AuthFragment on screen, Back finishes the activity instead of returning to the
        // connections list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void devicePresenceIsReportedAfterSignInOnResumeAndOnDestroy() throws Exception {
        String token = newAccount();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The token is saved before setup so the activity already finds it while being created.
        AuthStorage.saveToken(app(), token);
        controller.setup();
        until("данные устройства", () -> count(token, "update_info") == 1);
        until("heartbeat при возобновлении", () -> count(token, "heartbeat") == 1);

        // Each pause and resume cycle must send exactly one more heartbeat.
        controller.pause().resume();
        until("ещё один heartbeat", () -> count(token, "heartbeat") == 2);

        controller.pause().stop().destroy();
        until("отметка офлайн", () -> count(token, "offline") == 1);
        // Reads the private heartbeatFuture by reflection; it must be null once the activity is
        // destroyed.
        java.lang.reflect.Field heartbeat = AuthApi.class.getDeclaredField("heartbeatFuture");
        heartbeat.setAccessible(true);
        assertNull(heartbeat.get(controller.get().getAuthApi()));
    }

    @Test
    public void emailAvailabilityAnswersFreeTakenAndRejectsEmpty() {
        MainActivity activity = start((String) null);
        List<String> answers = new ArrayList<>();
        // onSuccess stands for a free address and onError delivers the message; all three calls go
        // out without waiting, and the assert expects the answers in call order.
        AuthApi.AuthCallback callback = new AuthApi.AuthCallback() {
            @Override
            public void onSuccess(String token) {
                answers.add("свободен");
            }

            @Override
            public void onError(String error) {
                answers.add(error);
            }
        };
        activity.getAuthApi().isEmailAvailable(" ", callback);
        activity.getAuthApi().isEmailAvailable("free-" + System.nanoTime() + "@example.com", callback);
        activity.getAuthApi().isEmailAvailable("anna@example.com", callback);
        until("три ответа", () -> answers.size() == 3);
        assertEquals(List.of("Пустой email", "свободен", "Этот email уже зарегистрирован"), answers);
    }
}
