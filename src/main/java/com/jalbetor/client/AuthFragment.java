/*
 * Drives the sign-in screen: a pair of login and registration forms switched by tabs, a Google
 * sign-in opened in the browser, a password-reset dialog and scrolling to focused fields. Form
 * input is checked by AuthValidator and then sent through the AuthApi that MainActivity owns. A
 * returned token is saved and passed to tryLogin, which reports device info and then calls
 * getProfile. getProfile either shows the blocked-account dialog or hands the profile to
 * MainActivity and its menu. A token given to newInstance skips the forms and starts the same
 * tryLogin chain as soon as the view exists.
 */
package com.jalbetor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class AuthFragment extends Fragment {

    /**
     * Bundle key for the token. newInstance writes it, and onViewCreated checks for it to decide
     * whether to start signing in at once.
     */
    private static final String ARG_TOKEN = "token";

    private View rootView;
    private LinearLayout loginForm, registerForm;
    private Button btnLoginTab, btnRegisterTab;
    private EditText emailField, passwordField;
    private Button loginBtn, registerBtn;
    private Button googleLoginBtn, googleRegisterBtn;
    private TextView btnForgotPassword;

    private SharedPreferences prefs;
    private UserProfile profile;

    /**
     * The token goes into the arguments bundle, so it is there again when the framework re-creates
     * the fragment. A null token still creates the key, and onViewCreated then skips the automatic
     * sign-in.
     */
    public static AuthFragment newInstance(String token) {
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Google handlers read "deviceUicode" from this file.
        prefs = requireActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. rootView is kept so that register() and the focus setup can look up
        // fields later.
        rootView = inflater.inflate(R.layout.auth_form, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views
        loginForm = view.findViewById(R.id.loginForm);
        registerForm = view.findViewById(R.id.registerForm);
        btnLoginTab = view.findViewById(R.id.btnLoginTab);
        btnRegisterTab = view.findViewById(R.id.btnRegisterTab);

        emailField = view.findViewById(R.id.etLoginEmail);
        passwordField = view.findViewById(R.id.etLoginPassword);
        loginBtn = view.findViewById(R.id.btnLogin);
        registerBtn = view.findViewById(R.id.btnRegister);

        googleLoginBtn = view.findViewById(R.id.btnGoogleLogin);
        googleRegisterBtn = view.findViewById(R.id.btnGoogleRegister);

        // Кнопка восстановления пароля
        btnForgotPassword = view.findViewById(R.id.btnForgotPassword);
        btnForgotPassword.setOnClickListener(v -> {
            showForgotPasswordDialog();
        });

        // Переключение вкладок
        btnLoginTab.setOnClickListener(v -> showLoginForm());
        btnRegisterTab.setOnClickListener(v -> showRegisterForm());

        // === GOOGLE ЛОГИН ===
        googleLoginBtn.setOnClickListener(v -> {
            // If no value was ever stored, this is the empty default, and it is then sent as an
            // empty device_uicode parameter.
            String deviceUicode = prefs.getString("deviceUicode", "");
            String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

            DeviceInfoHelper helper = new DeviceInfoHelper(requireContext());
            String deviceInfo = helper.getDeviceInfo();
            String osInfo = helper.getOsInfo();
            String appVersion = "Jalbetor v" + helper.getAppVersion() + " (client)";

            // Each text value is percent-encoded with Uri.encode, so spaces or '&' in the device
            // name or OS string cannot split the query. launch_count is appended as is.
            String authUrl = "https://auth-server.example/auth/google/login"
                    + "?platform=android"
                    + "&device_uicode=" + android.net.Uri.encode(deviceUicode)
                    + "&device_name=" + android.net.Uri.encode(deviceName)
                    + "&device_info=" + android.net.Uri.encode(deviceInfo)
                    + "&os_info=" + android.net.Uri.encode(osInfo)
                    + "&app_version=" + android.net.Uri.encode(appVersion)
                    + "&launch_count=" + helper.getLaunchCount();

            // Opens the URL in a Custom Tab. Nothing in this fragment waits for the result of the
            // browser flow.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(requireActivity(), android.net.Uri.parse(authUrl));
        });

        // === GOOGLE РЕГИСТРАЦИЯ ===
        googleRegisterBtn.setOnClickListener(v -> {
            // Builds the same login URL with the same parameters as the login handler, so both
            // Google buttons start the same browser flow.
            String deviceUicode = prefs.getString("deviceUicode", "");
            String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

            DeviceInfoHelper helper = new DeviceInfoHelper(requireContext());
            String deviceInfo = helper.getDeviceInfo();
            String osInfo = helper.getOsInfo();
            String appVersion = "Jalbetor v" + helper.getAppVersion() + " (client)";

            String authUrl = "https://auth-server.example/auth/google/login"
                    + "?platform=android"
                    + "&device_uicode=" + android.net.Uri.encode(deviceUicode)
                    + "&device_name=" + android.net.Uri.encode(deviceName)
                    + "&device_info=" + android.net.Uri.encode(deviceInfo)
                    + "&os_info=" + android.net.Uri.encode(osInfo)
                    + "&app_version=" + android.net.Uri.encode(appVersion)
                    + "&launch_count=" + helper.getLaunchCount();

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(requireActivity(), android.net.Uri.parse(authUrl));
        });

        // === Обработчики кнопок ===
        loginBtn.setOnClickListener(v -> login());
        registerBtn.setOnClickListener(v -> register());

        // === АВТОПРОКРУТКА ПРИ ФОКУСЕ (используем AndroidX) ===
        setupFocusListeners();

        // Стартуем с формы регистрации, если она запрошена, иначе с формы логина
        if (getArguments() != null && getArguments().getBoolean("show_register", false)) {
            showRegisterForm();
        } else {
            showLoginForm();
        }

        // Если токен уже есть — сразу вход
        if (getArguments() != null && getArguments().containsKey(ARG_TOKEN)) {
            String token = getArguments().getString(ARG_TOKEN);
            if (token != null) {
                tryLogin(token);
            }
        }
    }

    /**
     * The button of the visible tab is disabled and the other one enabled, so each tab button only
     * switches to the hidden form.
     */
    public void showLoginForm() {
        loginForm.setVisibility(View.VISIBLE);
        registerForm.setVisibility(View.GONE);
        btnLoginTab.setEnabled(false);
        btnRegisterTab.setEnabled(true);
    }

    public void showRegisterForm() {
        loginForm.setVisibility(View.GONE);
        registerForm.setVisibility(View.VISIBLE);
        btnLoginTab.setEnabled(true);
        btnRegisterTab.setEnabled(false);
    }

    /**
     * Greets the user by username, or by email when the username is null. An empty username is
     * still used as it is. Only a MainActivity host receives onAuthSuccess; any other host gets
     * just the snackbar.
     */
    private void onUserAuthorized(@NonNull UserProfile profile) {
        NotificationHelper.showSnackbarSuccess("Добро пожаловать, " + (profile.username != null ? profile.username : profile.email));

        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.onAuthSuccess(profile);
        }
    }

    private void login() {
        String email = emailField.getText().toString();
        String pass = passwordField.getText().toString();

        // Validation runs first and stops at the first rule that fails, so no request is sent for
        // a bad email or a password under 8 characters. The fields are not trimmed here, and
        // AuthValidator matches the raw email, so surrounding spaces make it fail.
        AuthValidator.ValidationResult validation = AuthValidator.validateLogin(email, pass);
        if (!validation.isValid()) {
            NotificationHelper.showSnackbarError(validation.getErrorMessage());
            return;
        }

        ((MainActivity) requireActivity()).getAuthApi().login(
                email, pass,
                new AuthApi.AuthCallback() {
                    @Override
                    public void onSuccess(String token) {
                        // The token is saved before tryLogin, so it stays stored even if loading
                        // the profile fails. A 401 or 403 in getProfile, or a blocked account,
                        // clears it again.
                        AuthStorage.saveToken(requireActivity(), token);
                        tryLogin(token);
                        hideKeyboard();
                    }

                    @Override
                    public void onError(String message) {
                        NotificationHelper.showSnackbarError("Ошибка: " + message);
                    }
                }
        );
    }

    private void register() {
        // The registration fields are looked up from rootView on every click. These local
        // emailField and passwordField hide the login-form fields of the same names.
        EditText usernameField = rootView.findViewById(R.id.etRegisterUsername);
        EditText emailField = rootView.findViewById(R.id.etRegisterEmail);
        EditText passwordField = rootView.findViewById(R.id.etRegisterPassword);
        EditText repeatPasswordField = rootView.findViewById(R.id.etRegisterRepeatPassword);

        String username = usernameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String repeatPassword = repeatPasswordField.getText().toString();

        // A blank or whitespace-only username passes validation and is then sent as null. A
        // non-blank username is sent untrimmed.
        AuthValidator.ValidationResult validation = AuthValidator.validateRegistration(username, email, password, repeatPassword);
        if (!validation.isValid()) {
            NotificationHelper.showSnackbarError(validation.getErrorMessage());
            return;
        }

        ((MainActivity) requireActivity()).getAuthApi().register(
                username.trim().isEmpty() ? null : username,
                email,
                password,
                new AuthApi.AuthCallback() {
                    @Override
                    public void onSuccess(String token) {
                        AuthStorage.saveToken(requireActivity(), token);
                        NotificationHelper.showSnackbarSuccess("Регистрация успешна!");
                        tryLogin(token);
                        hideKeyboard();
                    }

                    @Override
                    public void onError(String message) {
                        NotificationHelper.showSnackbarError("Ошибка: " + message);
                    }
                }
        );
    }

    /**
     * Stops the heartbeat, then reports device info. getProfile runs on both success and error, so
     * a failed device update does not stop the sign-in.
     */
    public void tryLogin(String token) {
        AuthApi api = ((MainActivity) requireActivity()).getAuthApi();
        api.stopHeartbeat();

        api.updateDeviceInfo(token, new AuthApi.SimpleCallback() {
            @Override
            public void onSuccess(String message) {
                Log.d("DeviceUpdate", message);
                getProfile(token); // 🔁 Обновление прошло
            }

            @Override
            public void onError(String error) {
                Log.e("DeviceUpdate", error);
                getProfile(token); // 🔁 Все равно попробуем получить профиль
            }
        });
    }
    /**
     * Parses the response into the profile field. A blocked account goes to showBlocked and never
     * reaches onUserAuthorized or the menu.
     */
    private void getProfile(String token) {
        MainActivity activity = (MainActivity) requireActivity();
        AuthApi api = activity.getAuthApi();

        api.tryGetProfile(token, new AuthApi.AuthProfileCallback() {
            @Override
            public void onSuccess(JSONObject profileJson) {
                profile = UserProfile.fromJson(profileJson);

                if (profile.isBlocked) {
                    showBlocked(profile);
                    return;
                }

                NotificationHelper.showSnackbarSuccess("Вход выполнен!");
                onUserAuthorized(profile);

                if (getActivity() != null) {
                    MainActivity main = (MainActivity) requireActivity();
                    // The menu gets the same profile object that onAuthSuccess received. If
                    // getMenu returns null, this update is skipped.
                    Menu menu = main.getMenu();
                    if (menu != null) menu.setProfile(profile);
                }
            }

            @Override
            public void onError(JSONObject error) {
                // Examples: a code of 401 or 403 clears the token and shows the login form, with
                // no snackbar. A code of 500, or a missing code that optInt turns into 0, shows
                // "server unavailable". A null error object is reported as no connection.
                if (error != null) {
                    int code = error.optInt("code", 0);
                    if (code == 401 || code == 403) {
                        AuthStorage.clearToken(requireActivity());
                        showLoginForm();
                    } else {
                        NotificationHelper.showSnackbarError("Сервер недоступен, попробуйте позже");
                    }
                } else {
                    NotificationHelper.showSnackbarError("Нет соединения с сервером");
                }
            }
        });
    }

    private void showBlocked(UserProfile profile) {
        // The token is cleared first, so the saved token cannot be used to resume the blocked
        // account.
        AuthStorage.clearToken(requireActivity());

        NotificationHelper.showSnackbarError("Ваша учетная запись заблокирована");

        // A null or blank reason is replaced with a default text about breaking the service rules.
        String reason = (profile.blockReason == null || profile.blockReason.trim().isEmpty())
                ? "Нарушение правил сервиса"
                : profile.blockReason;

        // The dialog cannot be cancelled, so OK is the only way out, and it returns to the login
        // form.
        new AlertDialog.Builder(requireActivity())
                .setTitle("Учетная запись заблокирована")
                .setMessage("Ваша учетная запись заблокирована!\n\nПричина:\n" + reason)
                .setPositiveButton("OK", (d, w) -> {
                    showLoginForm();
                })
                .setCancelable(false)
                .show();
    }

    private void setFocusListener(EditText field) {
        // Null fields are skipped. Each call looks up the scroll view again, and the listener
        // replaces any earlier focus listener on the field.
        if (field == null) return;

        NestedScrollView scrollView = rootView.findViewById(R.id.authScroll);

        field.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && scrollView != null) {
                // The scroll waits 200 ms and then goes to getBottom(), which is the field's
                // bottom edge measured from its direct parent. Nothing happens when focus is lost.
                scrollView.postDelayed(() -> {
                    scrollView.smoothScrollTo(0, field.getBottom());
                }, 200);
            }
        });
    }

    private void setupFocusListeners() {
        // Covers the fields of both forms, including the hidden one, so the listeners are in place
        // whichever tab is shown.
        EditText[] fields = {
                rootView.findViewById(R.id.etLoginEmail),
                rootView.findViewById(R.id.etLoginPassword),
                rootView.findViewById(R.id.etRegisterUsername),
                rootView.findViewById(R.id.etRegisterEmail),
                rootView.findViewById(R.id.etRegisterPassword),
                rootView.findViewById(R.id.etRegisterRepeatPassword)
        };

        for (EditText field : fields) {
            setFocusListener(field);
        }
    }

    // ✅ ДИАЛОГ ВОССТАНОВЛЕНИЯ ПАРОЛЯ
    private void showForgotPasswordDialog() {
        // Inflated with a null parent because the dialog supplies its own window. This emailField
        // is the dialog's field and hides the login-form field of the same name.
        View dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_forgot_password, null);

        EditText emailField = dialogView.findViewById(R.id.etForgotEmail);
        Button btnCancel = dialogView.findViewById(R.id.btnForgotCancel);
        Button btnSend = dialogView.findViewById(R.id.btnForgotSend);

        // Расчёт ширины (85% экрана)
        int dialogWidth = (int) (requireActivity().getResources().getDisplayMetrics().widthPixels * 0.85);

        // The width is 85% of the screen width in pixels, truncated to an int. For example, 1080
        // px gives 918.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.CustomDialogTheme);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        // The window is set up between create() and show(). Its background is transparent so the
        // layout's own background shows, the dim level is 0.6, the width is fixed from above and
        // custom animations are used.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.6f;  // прозрачность фона (0.0 - 1.0)
            dialog.getWindow().setAttributes(lp);

            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        }

        // Кнопка "Отмена"
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Кнопка "Отправить"
        btnSend.setOnClickListener(v -> {
            // Only a loose check: the text must not be empty and must contain '@'. For example,
            // "a@" passes here, although AuthValidator.email rejects it. On failure the error is
            // shown on the field and the dialog stays open.
            String email = emailField.getText().toString().trim();

            if (email.isEmpty() || !email.contains("@")) {
                emailField.setError("Введите корректный email");
                return;
            }

            // The dialog closes before the request starts, so the result reaches the user only as
            // a snackbar.
            dialog.dismiss();
            sendForgotPassword(email);
        });

        dialog.show();
    }

    // ✅ ОТПРАВКА ЗАПРОСА НА ВОССТАНОВЛЕНИЕ ПАРОЛЯ
    private void sendForgotPassword(String email) {
        // OkHttp's execute() blocks, and Android forbids network calls on the main thread. Results
        // are posted to the main looper; the snackbar needs no fragment, so the user may have left.
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("email", email);

                okhttp3.RequestBody body = okhttp3.RequestBody.create(
                        json.toString(),
                        okhttp3.MediaType.parse("application/json; charset=utf-8")
                );

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url("https://auth-server.example/auth/forgot-password")
                        .post(body)
                        .build();

                // A new OkHttpClient is made for each request. The body is never read, so the
                // response is closed at once, and only its status is used afterwards; isSuccessful
                // means a code from 200 to 299.
                okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute();
                response.close();

                // For example, a 200 response shows the success message with the email, while a
                // 404 or 500 shows the send error.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (response.isSuccessful()) {
                        NotificationHelper.showSnackbarSuccess(
                                "На адрес " + email + " отправлено письмо со ссылкой для восстановления доступа"
                        );
                    } else {
                        NotificationHelper.showSnackbarError("Ошибка отправки письма");
                    }
                });

            } catch (Exception e) {
                // Any exception ends here, whether from JSON, the request or network I/O. If the
                // message is null, the text ends in "null".
                new Handler(Looper.getMainLooper()).post(() -> {
                    NotificationHelper.showSnackbarError("Ошибка сети: " + e.getMessage());
                });
            }
        }).start();
    }

    private void hideKeyboard() {
        // Uses the window token of the currently focused view. If nothing has focus, the keyboard
        // is left as it is.
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
