/*
 * Shared harness for the Robolectric tests. Before each test class it makes sure the backend
 * process listens, and it walks the app from splash through login. Robolectric only records
 * started activities, so next builds each screen from the intent the previous one recorded.
 * Helpers pump the paused main looper until asynchronous replies arrive. Request checks read the
 * backend's log file and count from an index taken before the action.
 */
package com.evvaren.meytamplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from its launcher, SplashActivity, against the backend stand-in in stubs/.
 */
abstract class AppTestBase {

    /**
     * Relative path, so it resolves against the working directory in which the tests run.
     */
    private static final Path REQUESTS = Paths.get("target/stubs/requests.log");

    /**
     * Robolectric gives each test a fresh application, so preferences and recorded intents start
     * empty.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the stand-in, as the README does, unless it already listens. */
    @BeforeClass
    public static void startBackend() throws Exception {
        // A backend already listening on port 443, whether from an earlier class in the same JVM
        // or started by hand, is reused.
        if (listening()) {
            return;
        }
        // Launches the single-file Java source with the same JDK that runs the tests; inheritIO
        // sends its output to the test log.
        Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/BackendStandIn.java").inheritIO().start();
        // The hook kills the child process when the test JVM exits; nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        // Polls up to 300 times at 100 ms, about 30 seconds. If the port never opens the method
        // still returns, and tests then time out on their first reply.
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // Any successful TCP connect counts; try-with-resources closes the socket at once.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Volley and ExoPlayer answer from their own threads onto the paused main looper: advances it
     * in small steps, with a short real pause, until the condition holds.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 1500 steps give 30 seconds of looper time and at least 7.5 seconds of real time before
        // the test fails.
        for (int step = 0; step < 1500; step++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // idleFor advances the paused clock and runs any posted callbacks and timers that fall
            // due, such as delayed retries.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads time to post their results onto the looper.
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
    }

    /** The host and path of each request the stand-in answered, in order. */
    static List<String> requests() {
        try {
            // Reads the whole file on each call, so callers record size() as a baseline before
            // they act.
            return Files.readAllLines(REQUESTS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many requests for host and path the stand-in answered after the first `since`. */
    static long requestsFor(String hostAndPath, int since) {
        // Example: with 10 lines logged beforehand, since 10 skips them and counts only exact
        // matches appended afterwards.
        return requests().stream().skip(since).filter(hostAndPath::equals).count();
    }

    Intent nextActivityIntent(Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive launches.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    <T extends Activity> T next(Class<T> type) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before tests touch it.
        return Robolectric.buildActivity(type, nextActivityIntent(type)).setup().get();
    }

    LoginActivity launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Fails unless the splash routes straight to login, which requires that no token is
        // stored.
        return next(LoginActivity.class);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    ProfilesActivity logIn() throws InterruptedException {
        LoginActivity login = launch();
        type(login, R.id.user, "demo");
        type(login, R.id.pass, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishes only after a successful reply, so isFinishing means ProfilesActivity has
        // been requested.
        waitUntil("login", login::isFinishing);
        return next(ProfilesActivity.class);
    }

    /** The row at position, once the stand-in's answer has filled the list and it is laid out. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        // The list fills from a network reply, so this first waits until the adapter has an item
        // at position.
        waitUntil("row " + position, () -> list.getAdapter() != null
                && list.getAdapter().getItemCount() > position);
        // Measuring and laying out at 1000 by 2000 pixels creates view holders for the visible
        // rows, so the holder at position can be looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
