/*
 * Runnable for two status updates. Kind 0 shows the fixed could-not-reach message on MainActivity;
 * any other kind refreshes a DraftPanel while it records.
 */
package app.action;

import android.view.KeyEvent;

import app.draft.ComposeState;
import app.draft.DraftPanel;

import com.garvodor.keyboard.MainActivity;

public final class StatusUpdater implements Runnable {
    public final int kind;
    public final KeyEvent.Callback target;

    public StatusUpdater(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.lastPlanMessage = "Could not reach the Z server.";
                mainActivity.render();
                return;
            }
            default: {
                DraftPanel draftPanel = (DraftPanel) this.target;
                // Refresh every 500 ms while recording.
                if (draftPanel.state == ComposeState.RECORDING) {
                    draftPanel.rebuildContent();
                    draftPanel.mainHandler.postDelayed(new StatusUpdater(draftPanel, 1), 500L);
                }
                return;
            }
        }
    }
}
