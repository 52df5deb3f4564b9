/*
 * Wraps the app's private preferences file z. It is opened through the application context, so a
 * store kept around does not hold on to an activity.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

public final class TokenStore {
    public final SharedPreferences prefs;

    public TokenStore(Context context) {
        context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("z", 0);
    }

    public final void saveToken(String token) {
        // apply saves in the background, but readers of these preferences see the new token at
        // once.
        this.prefs.edit().putString("token", token).apply();
    }

    public final String getToken() {
        String token = this.prefs.getString("token", "");
        return token == null ? "" : token;
    }

    // Signs this phone out: only the token goes, the email, consent and reply style stay.
    public final void clearTokenOnly() {
        saveToken("");
    }
}
