/*
 * Receives the redirect after Google sign-in: takes the token query parameter from the launching
 * URI, stores it with AuthStorage and restarts MainActivity in a fresh task. Without data or a
 * token nothing is stored and it simply closes.
 */
package com.jalbetor.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class GoogleAuthCallbackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            String token = data.getQueryParameter("token");

            if (token != null) {
                AuthStorage.saveToken(this, token);
                // Открываем главный экран
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing activities, so MainActivity starts
                // as the only one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        // Runs on every path, so this activity never stays on screen.
        finish();
    }
}
