// Stand-in for the Facebook SDK's CallbackManager: hands the login screen's reply (request code
// 64206) to the callback the LoginButton registered.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.CallbackManagerImpl();
        }
    }
}
