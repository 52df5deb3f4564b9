/*
 * Applies a background result to the panel on the main thread: kind 0 carries a DraftResult and
 * any other kind a status string. Both branches first compare requestId with the panel's
 * requestCounter and do nothing on a mismatch. Since closeSession increments the counter, updates
 * from a closed session are dropped.
 */
package app.draft;

import app.api.DraftResult;

import java.util.Collection;

public final class UiUpdate implements Runnable {
    public final int kind;
    public final DraftPanel service;
    public final int requestId;
    public final Object payload;

    public UiUpdate(DraftPanel service, int requestId, Object payload, int kind) {
        this.kind = kind;
        this.service = service;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                DraftResult draft = (DraftResult) payload;
                DraftPanel svc = service;
                if (svc.requestCounter != requestId) return;
                // A draft with no options sends the panel back to edit mode with an error instead
                // of showing an empty result. Notes are shown only when notFound has entries.
                if (draft.options.isEmpty()) {
                    svc.state = ComposeState.EDIT;
                    svc.errorText = "Example could not make a draft. Try again with more detail.";
                } else {
                    svc.state = ComposeState.RESULT;
                    svc.draft = draft;
                    svc.showNotes = !((Collection) draft.notFound).isEmpty();
                }
                svc.rebuildContent();
                return;
            default:
                String s = (String) payload;
                DraftPanel svc2 = service;
                if (svc2.requestCounter != requestId) return;
                svc2.statusText = s;
                svc2.rebuildContent();
        }
    }
}
