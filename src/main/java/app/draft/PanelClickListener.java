/*
 * Click handler for the draft panel: kind 0 toggles showNotes and redraws, and any other kind
 * opens MainActivity from the keyboard service.
 */
package app.draft;

import android.content.Intent;
import android.view.View;

import com.garvodor.keyboard.MainActivity;
import com.garvodor.keyboard.ime.ZKeyboardService;

public final class PanelClickListener implements View.OnClickListener {
    public final int kind;
    public final DraftPanel panel;

    public PanelClickListener(DraftPanel draftPanel, int kind) {
        this.kind = kind;
        this.panel = draftPanel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.panel.showNotes ^= true;
                this.panel.rebuildContent();
                return;
            default:
                ZKeyboardService zKeyboardService = (ZKeyboardService) this.panel.host;
                // The flag is FLAG_ACTIVITY_NEW_TASK. It is needed because a service context has
                // no task of its own to start the activity in.
                zKeyboardService.startActivity(new Intent(zKeyboardService, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
        }
    }
}
