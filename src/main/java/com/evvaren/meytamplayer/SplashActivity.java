/*
 * Routes at launch by session state: a saved token opens ProfilesActivity and no token opens
 * LoginActivity. The splash finishes at once, so Back never returns to it.
 */
package com.evvaren.meytamplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref =
                getSharedPreferences("session", MODE_PRIVATE);
        // The null default separates a missing token from a stored one.
        String token = pref.getString("token", null);
        Intent intent;
        if (token != null) {
            intent = new Intent(this, ProfilesActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
