/*
 * Keeps one token string under a single key in a private SharedPreferences file, so it survives
 * restarts; the static methods are how callers reach it, and the constructor keeps only the
 * application context.
 */
package com.jalbetor.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Хранит токен авторизации в SharedPreferences, поэтому он переживает перезапуск приложения.
 */
public class AuthStorage {
    private static final String PREFS = "auth";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    public AuthStorage(Context context) {
        // Holding the application context rather than the passed one avoids keeping an activity
        // alive through this object.
        this.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String token) {
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate loadToken already sees the new value.
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /** Null, когда токена нет. */
    public static String loadToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static void clearToken(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).apply();
    }
}
