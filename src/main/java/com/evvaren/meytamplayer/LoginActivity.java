/*
 * Reads the two fields and refuses blank input without contacting the server. Otherwise it sends
 * one GET through the shared Volley queue and returns at once. The JSON reply, handled later on
 * the main thread, decides between three outcomes: the token is saved and the next screen opens, a
 * refusal toast, or a connection-error toast.
 */
package com.evvaren.meytamplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Sends the user and password to the backend. On success the token is stored in prefs "session"
 * and ProfilesActivity opens; otherwise the screen stays and says why.
 */
public class LoginActivity extends AppCompatActivity {

    EditText user;
    EditText pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        user = findViewById(R.id.user);
        pass = findViewById(R.id.pass);
        Button btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // Only the user name is trimmed; the password is sent exactly as typed, surrounding spaces
        // included.
        String userText = user.getText().toString().trim();
        String passText = pass.getText().toString();

        // Blank input makes no request at all, which AccountTest checks by comparing the request
        // count before and after the click.
        if (userText.isEmpty() || passText.isEmpty()) {
            Toast.makeText(this, "Enter user and password", Toast.LENGTH_SHORT).show();
            return;
        }

        // Uri.encode escapes both values, so characters such as & or = inside them cannot split or
        // extend the query string.
        String url =
                "https://player.streaming.example/api/login.php?user=" + Uri.encode(userText)
                        + "&pass=" + Uri.encode(passText);
        JsonObjectRequest req =
                new JsonObjectRequest(
                        Request.Method.GET,
                        url,
                        null,
                        response -> {
                            // optString gives an empty string when status is absent, so any reply
                            // without status "ok" counts as a refusal and nothing is stored.
                            if (!"ok".equals(response.optString("status"))) {
                                Toast.makeText(this, "Wrong user or password", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            SharedPreferences pref =
                                    getSharedPreferences("session", MODE_PRIVATE);
                            // A missing token is stored as an empty string. apply updates the
                            // in-memory preferences at once and writes to disk later.
                            pref.edit().putString("token", response.optString("token")).apply();
                            startActivity(new Intent(this, ProfilesActivity.class));
                            // Finishing removes login from the back stack, so Back from the
                            // profiles screen does not return here.
                            finish();
                        },
                        error -> {
                            // HTTP error codes, unreachable hosts and replies that are not JSON
                            // all land here, kept apart from a refusal by the server.
                            Log.e("LOGIN", "ERROR: " + error.toString());
                            Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
                        }
                );
        VolleySingleton.getInstance(this).addToRequestQueue(req);
    }
}
