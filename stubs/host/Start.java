// Stand-in for the Android phone that hosts the app: it loads the app under Robolectric (the
// Application, then the launcher SplashScreenActivity), lets the main looper run, follows each
// screen the app starts, and prints it (activity, title and the texts a person sees). Given an
// e-mail and a password, it adds that user to the sign-in stand-in's user pool (confirmed) and
// signs in on LoginActivity as a person would, typing into the fields and tapping "Log in".
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valsaRia.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Start {

    public static void main(String[] args) {
        if (args.length >= 2) {
            System.setProperty("start.email", args[0]);
            System.setProperty("start.password", args[1]);
        }
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(f -> System.out.println("The host stopped: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void run() throws Exception {
            Standins.start();
            String email = System.getProperty("start.email");
            String password = System.getProperty("start.password");
            if (email != null) Standins.addUser(email, password);

            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            show(screen);
            boolean signedIn = false;
            // Unlike a phone, only ten screens after the splash are followed; one that starts
            // nothing within five seconds ends the run.
            for (int step = 0; step < 10; step++) {
                Intent next = waitForNext(screen, Duration.ofSeconds(5));
                if (next == null) break;
                Class<? extends Activity> cls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                show(screen);
                if (email != null && !signedIn && screen.getClass().getSimpleName().equals("LoginActivity")) {
                    Standins.signIn(screen, email, password);
                    signedIn = true;
                }
            }
        }

        private static Intent waitForNext(Activity screen, Duration limit) {
            for (long ms = 0; ms <= limit.toMillis(); ms += 100) {
                Intent next = shadowOf(screen.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) return next;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            return null;
        }

        private static void show(Activity screen) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), texts);
            System.out.println("== " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
            for (String t : texts) System.out.println("   " + t);
        }

        private static void collect(View v, List<String> out) {
            if (!v.isShown()) return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
                // Masked text always prints as eight asterisks, where a phone shows one dot per
                // character.
                if (t.getText().length() > 0 && t.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod)
                    s = "********";
                if (s != null && s.length() > 0)
                    out.add((v instanceof EditText ? "[" + s + "]" : s.toString()).replace('\n', ' '));
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
            }
        }
    }
}
