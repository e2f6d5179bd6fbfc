/*
 * Tests ServerRequests against the server that StandInServer.start() brings up, reached through
 * ServerURLs.base. Each callback result is caught in an AtomicReference, and await pumps the
 * Robolectric main looper until the reference is set, so callbacks posted to the main thread get
 * to run. One test walks through registering, registering again, and logging in with the right and
 * the wrong password for one new email. The other stops the server and checks that both calls
 * report failure with null.
 */
package com.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ServerURLs;
import com.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The legacy app-server sign-up and log-in (RegisterPost.php, LoginConfirmPost.php). */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // ServerURLs.base is repointed before each test so that every request goes to this server.
        ServerURLs.base = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void await(AtomicReference<?> done) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about five seconds. On timeout it returns quietly,
        // and the assertEquals that follows then fails on the null value.
        for (int i = 0; i < 500 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void registersThenLogsInAndRefusesADuplicateOrAWrongPassword() throws Exception {
        // nanoTime makes the address unique per run, so the first registration is not refused as a
        // duplicate of a user left by an earlier test.
        String email = "legacy" + System.nanoTime() + "@example.org";
        ServerRequests requests = new ServerRequests(activity);

        AtomicReference<String> registered = new AtomicReference<>();
        requests.storeUserDataInBackground(new User(0, "s3cret", email), registered::set);
        await(registered);
        assertEquals("Registered", registered.get());

        AtomicReference<String> again = new AtomicReference<>();
        requests.storeUserDataInBackground(new User(0, "other", email), again::set);
        await(again);
        assertEquals("Duplicate Emailaddress", again.get());

        AtomicReference<Object> user = new AtomicReference<>();
        // A null user is mapped to "none" because await treats null as not yet answered.
        requests.fetchUserDataInBackground(new User(0, "s3cret", email), u -> user.set(u == null ? "none" : u));
        await(user);
        assertTrue(user.get() instanceof User);
        assertEquals(email, ((User) user.get()).getUserEmail());

        AtomicReference<Object> wrong = new AtomicReference<>();
        requests.fetchUserDataInBackground(new User(0, "guess", email), u -> wrong.set(u == null ? "none" : u));
        await(wrong);
        assertEquals("none", wrong.get());
    }

    @Test
    public void anUnreachableServerGivesNoUserAndNoMessage() throws Exception {
        // The server is stopped inside the test and started again in finally, so later tests find
        // it up.
        StandInServer.stop();
        try {
            ServerRequests requests = new ServerRequests(activity);
            AtomicReference<Object> user = new AtomicReference<>();
            requests.fetchUserDataInBackground(new User(0, "pw", "a@example.org"), u -> user.set(u == null ? "none" : u));
            await(user);
            assertEquals("none", user.get());

            AtomicReference<Object> message = new AtomicReference<>();
            requests.storeUserDataInBackground(new User(0, "pw", "a@example.org"), m -> message.set(m == null ? "null" : m));
            await(message);
            assertEquals("null", message.get());
        } finally {
            StandInServer.start();
        }
    }
}
