/*
 * Drives the account screens end to end under Robolectric, against the backend process that
 * AppTestBase starts. Each test begins at the splash screen, acts through real clicks and typed
 * text, and then inspects the session preferences and the queue of started activities. The
 * expected values encode what the backend answers: "demo"/"secret" is accepted, "wrong" is
 * refused, and there are two profiles, the second with id 2.
 */
package com.evvaren.meytamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 to 5: launch routing, log in, list and pick profiles, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    private SharedPreferences session() {
        return app.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    @Test
    public void launchRoutesByStoredToken() {
        // With no token stored, the first launch must route to login; launch asserts this itself.
        launch();

        // Any stored token, even an empty one, opens the profiles.
        session().edit().putString("token", "").commit();
        // commit writes synchronously, so the rebuilt splash reads the empty token and must start
        // the profiles screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextActivityIntent(ProfilesActivity.class);
    }

    @Test
    public void loginStoresTokenAndOpensProfiles() throws InterruptedException {
        logIn();

        // Checks only that some non-empty token arrived; its value comes from the backend.
        assertTrue(session().getString("token", "").length() > 0);
    }

    @Test
    public void loginStaysOnEmptyFieldOrRefusal() throws InterruptedException {
        LoginActivity login = launch();
        // Taking the count before the click lets the test prove that the blank password sent
        // nothing.
        int before = requests().size();
        type(login, R.id.user, "demo");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter user and password", ShadowToast.getTextOfLatestToast());
        assertEquals(before, requests().size());

        type(login, R.id.pass, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The refusal arrives from a Volley thread, so the test pumps the main looper until the
        // toast appears instead of asserting at once.
        waitUntil("refusal", () -> "Wrong user or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A null default tells "never stored" apart from a stored empty token.
        assertNull(session().getString("token", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void profilesFillThreeColumnGrid() throws InterruptedException {
        // row lays the grid out at a fixed size, so view holders exist once the profiles reply has
        // filled the adapter.
        RecyclerView grid = logIn().findViewById(R.id.recyclerProfiles);

        assertEquals("Living room", text(row(grid, 0).findViewById(R.id.txtName)));
        assertEquals("Kids", text(row(grid, 1).findViewById(R.id.txtName)));
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void pickingProfileOpensPlayerWithItsIdAndToken() throws InterruptedException {
        ProfilesActivity profiles = logIn();
        // Row 1 is the second profile, which the backend gives id 2.
        row(profiles.findViewById(R.id.recyclerProfiles), 1).performClick();

        Intent player = nextActivityIntent(PlayerActivity.class);
        assertEquals(2, player.getIntExtra("profile_id", -1));
        assertEquals(session().getString("token", null), player.getStringExtra("token"));
        // The chosen profile must also be persisted in the session preferences, not only passed in
        // the intent.
        assertEquals(2, session().getInt("profile_id", -1));
        assertTrue(profiles.isFinishing());
    }

    @Test
    public void logoutClearsSessionAndRestartsAtLogin() throws InterruptedException {
        ProfilesActivity profiles = logIn();
        profiles.findViewById(R.id.cardLogout).performClick();

        Intent login = nextActivityIntent(LoginActivity.class);
        // Exactly these two flags, so the login screen opens in a fresh task and Back cannot
        // return to the profiles screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // Nothing at all may remain in the session file after logout.
        assertTrue(session().getAll().isEmpty());
        assertTrue(profiles.isFinishing());
    }
}
