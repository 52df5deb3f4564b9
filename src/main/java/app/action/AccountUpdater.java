/*
 * Stores a JSONObject from the server on MainActivity and re-renders, and is posted with
 * runOnUiThread by its callers. Kind 0 sets updateJson; any other kind sets planJson.
 */
package app.action;

import com.garvodor.keyboard.MainActivity;

import org.json.JSONObject;

// Applies a server response to MainActivity on the UI thread.
public final class AccountUpdater implements Runnable {
    public final int kind;
    public final MainActivity target;
    public final JSONObject value;

    public AccountUpdater(MainActivity target, JSONObject value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                JSONObject update = this.value;
                MainActivity mainActivity = this.target;
                mainActivity.updateJson = update;
                mainActivity.render();
                return;
            }
            default: {
                JSONObject account = this.value;
                MainActivity mainActivity = this.target;
                mainActivity.planJson = account;
                // Clearing lastPlanMessage on success removes any earlier message set by
                // ViewUpdater kind 0 or StatusUpdater kind 0.
                mainActivity.lastPlanMessage = "";
                mainActivity.render();
                return;
            }
        }
    }
}
