// Stand-in set-up for the host start (host.Start): points the app's servers at the local web
// stand-in, puts the BLE radio stand-in in the phone, adds a confirmed user to the sign-in
// stand-in's pool, and signs in on LoginActivity by typing into its fields and tapping "Log in".
package host;

import android.app.Activity;
import android.widget.EditText;

import com.ServerURLs;
import com.standin.StandInServer;
import com.standin.UserTable;
import com.standin.ble.BleRadio;
import com.valsaRia.R;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public final class Standins {
    private Standins() {
    }

    static void start() throws Exception {
        ServerURLs.base = StandInServer.start();
        BleRadio.install(RuntimeEnvironment.getApplication());
    }

    public static void addUser(String email, String password) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("email", email);
        UserTable.User user = UserTable.signUp(email, password, attributes);
        UserTable.confirm(user.username, email, UserTable.codeSentTo(email));
    }

    public static void signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etUserEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        System.out.println("   (typed " + email + " and the password, tapped Log in)");
        login.findViewById(R.id.buttonLogIn).performClick();
    }
}
