/*
 * Shows the signed-in account's profiles in a three-column grid and starts playback for the one
 * picked. loadProfiles sends the token stored in the "session" preferences to the profiles
 * endpoint through the shared Volley queue. It builds Profile objects from the reply and sets an
 * adapter whose click saves the profile id and opens PlayerActivity. Logging out clears the same
 * preferences and restarts at LoginActivity.
 */
package com.evvaren.meytamplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.card.MaterialCardView;
import com.evvaren.meytamplayer.adapter.ProfilesAdapter;
import com.evvaren.meytamplayer.model.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilesActivity extends AppCompatActivity {

    RecyclerView recycler;
    /**
     * Together with disabling the card on the first tap, this keeps logout from running twice.
     */
    private boolean isLoggingOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);

        recycler = findViewById(R.id.recyclerProfiles);

        recycler.setLayoutManager(
                new GridLayoutManager(this,3));

        loadProfiles();

        MaterialCardView cardLogout = findViewById(R.id.cardLogout);
        cardLogout.setOnClickListener(v -> {
            // The card is disabled at once so further taps are ignored; logout also returns early
            // if it is already running.
            v.setEnabled(false);
            logout();
        });
    }

    private void logout() {
        if (isLoggingOut) {
            return;
        }
        isLoggingOut = true;
        SharedPreferences pref =
                getSharedPreferences("session", MODE_PRIVATE);
        // Clearing "session" removes the token, so SplashActivity sends the next launch to
        // LoginActivity.
        pref.edit().clear().apply();
        Intent intent =
                new Intent(
                        ProfilesActivity.this,
                        LoginActivity.class
                );
        // CLEAR_TASK with NEW_TASK starts LoginActivity as the root of a fresh task.
        // finishAffinity also finishes this activity and those below it in the task.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
        finishAffinity();
    }

    private void loadProfiles(){
        SharedPreferences pref = getSharedPreferences("session", MODE_PRIVATE);
        // A missing token becomes "". Uri.encode escapes the token so characters such as & or =
        // can't break the query string.
        String token = pref.getString("token","");
        String url =
                "https://player.streaming.example/api/profiles.php?token=" + Uri.encode(token);
        JsonObjectRequest req =
                new JsonObjectRequest(
                        Request.Method.GET,
                        url,
                        null,

                        response -> {

                            try{
                                String status = response.getString("status");
                                // Any status other than "ok" is logged and no grid is shown. If
                                // status is missing, getString throws and the catch below handles
                                // it.
                                if(!status.equals("ok")){
                                    Log.e("PROFILES","API ERROR");
                                    return;
                                }

                                JSONArray data = response.getJSONArray("profiles");
                                List<Profile> list = new ArrayList<>();

                                // Each entry needs an int "id" and a string "profile_name". One
                                // bad entry throws and the whole list is dropped, since the
                                // adapter is set only after the loop.
                                for(int i=0;i<data.length();i++){
                                    JSONObject obj = data.getJSONObject(i);
                                    list.add(
                                            new Profile(
                                                    obj.getInt("id"),
                                                    obj.getString("profile_name")
                                            )
                                    );
                                }

                                ProfilesAdapter adapter =
                                        new ProfilesAdapter(
                                                this,
                                                list,
                                                profileId -> {
                                                    // The pick is saved to the session preferences and
                                                    // also passed with the token as intent extras, which
                                                    // PlayerActivity.readIntentData reads. finish
                                                    // removes this screen from the back stack.
                                                    SharedPreferences.Editor editor = getSharedPreferences("session", MODE_PRIVATE).edit();
                                                    editor.putInt("profile_id", profileId);
                                                    editor.apply();
                                                    Intent intent = new Intent(this, PlayerActivity.class);
                                                    intent.putExtra("profile_id", profileId);
                                                    intent.putExtra("token", token);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                        );

                                recycler.setAdapter(adapter);
                            }

                            catch(Exception e){
                                // Parse failures here, and network failures in the error listener
                                // below, are only logged, leaving the grid empty.
                                Log.e("PROFILES","PARSE ERROR: " + e.getMessage());
                            }

                        },
                        error

                        -> Log.e("PROFILES","ERROR: " + error.toString())

                );
        VolleySingleton.getInstance(this).addToRequestQueue(req);
    }
}
