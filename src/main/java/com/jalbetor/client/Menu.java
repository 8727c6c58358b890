/*
 * Drop-down menu tied to an anchor view: a tap on the anchor toggles it, and each of its four
 * buttons calls one MenuCallback method and then closes the popup. setProfile switches between a
 * guest state, with login and register, and a signed-in state, with connections, logout, a name
 * and an avatar loaded through Glide. show reloads the profile from the hosting MainActivity
 * before each opening, so the content follows the current login state. The popup and its views are
 * built once and reused.
 */
package com.jalbetor.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class Menu {
    private final Context context;
    /**
     * Reused across openings. Its content is menuView, so the button fields stay valid.
     */
    private final PopupWindow popupWindow;
    private final View anchor;
    private final MenuCallback callback;
    private final View menuView;

    // --- Интерфейс обратного вызова ---
    public interface MenuCallback {
        void onLoginClicked();
        void onRegisterClicked();
        void onConnectionsClicked();
        void onLogoutClicked();
    }

    private ImageView imgAvatar;
    private TextView txtUsername;
    private Button btnLogin, btnRegister, btnConnections, btnLogout;

    public Menu(Context context, View anchor, MenuCallback callback) {
        this.context = context;
        this.anchor = anchor;
        this.callback = callback;

        // Надуваем макет
        this.menuView = LayoutInflater.from(context).inflate(R.layout.popup_menu, null);

        // Создаём PopupWindow
        this.popupWindow = new PopupWindow(
                menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // Outside touches close the menu, and focusable lets Back close it too.
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        imgAvatar = menuView.findViewById(R.id.imgAvatar);
        txtUsername = menuView.findViewById(R.id.txtUsername);
        btnLogin = menuView.findViewById(R.id.btnLogin);
        btnRegister = menuView.findViewById(R.id.btnRegister);
        btnConnections = menuView.findViewById(R.id.btnConnections);
        btnLogout = menuView.findViewById(R.id.btnLogout);

        setupListeners();
    }

    private void setupListeners() {
        // The callback runs before the dismiss.
        btnLogin.setOnClickListener(v -> {
            callback.onLoginClicked();
            popupWindow.dismiss();
        });

        btnRegister.setOnClickListener(v -> {
            callback.onRegisterClicked();
            popupWindow.dismiss();
        });

        btnConnections.setOnClickListener(v -> {
            callback.onConnectionsClicked();
            popupWindow.dismiss();
        });

        btnLogout.setOnClickListener(v -> {
            callback.onLogoutClicked();
            popupWindow.dismiss();
        });

        // Takes over the anchor's click listener, replacing any set before.
        anchor.setOnClickListener(v -> show());
    }

    public void show() {
        // A second tap on the anchor closes the open menu.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // The profile refresh works only when the context is MainActivity. Otherwise whatever
            // setProfile last set is shown.
            if (context instanceof MainActivity) {
                MainActivity activity = (MainActivity) context;
                setProfile(activity.getCurrentProfile());
            }
            // Opens below the anchor, 12 px to the left and 8 px down.
            popupWindow.showAsDropDown(anchor, -12, 8);
        }
    }

    public void setProfile(UserProfile profile) {
        if (profile != null) {
            // Falls back to the email only when username is null; an empty username is still
            // shown.
            txtUsername.setText(profile.username != null ? profile.username : profile.email);

            // Скрываем вход и регистрацию
            btnLogin.setVisibility(View.GONE);
            btnRegister.setVisibility(View.GONE);

            // Показываем "Подключения" и "Выйти"
            btnConnections.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.VISIBLE);

            // A null or blank URL shows the default image. Glide shows the same image while
            // loading and on failure, cropped to a circle.
            if (profile.avatarUrl != null && !profile.avatarUrl.trim().isEmpty()) {
                Glide.with(context)
                        .load(profile.avatarUrl)
                        .circleCrop()
                        .placeholder(R.drawable.ava)
                        .error(R.drawable.ava)
                        .into(imgAvatar);
            } else {
                imgAvatar.setImageResource(R.drawable.ava);
            }

        } else {
            txtUsername.setText("Привет, гость!");
            imgAvatar.setImageResource(R.drawable.ava);

            // Показываем только вход и регистрацию
            btnLogin.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);

            // Скрываем всё остальное
            btnConnections.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
        }
    }


}
