/*
 * Runs one draft request off the main thread. The reader gets the parameters, the file and a
 * ResultCallback for progress text, and its result is parsed into a DraftResult. Then either a
 * UiUpdate of kind 0 or an ErrorUpdate is posted to the panel's main handler. Both carry
 * requestId, so the panel ignores them once its requestCounter has moved on.
 */
package app.draft;

import android.os.Handler;

import app.api.DraftException;
import app.api.DraftResult;
import app.api.DraftUtils;

import kotlin.Pair;
import kotlin.Unit;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

/** Sends the draft request, posts the draft or the error to the main thread,
 *  and deletes the file afterwards. */
public final class DraftTask implements Function0 {
    public final DraftPanel service;
    public final LinkedHashMap params;
    public final File file;
    public final int requestId;

    public DraftTask(DraftPanel service, LinkedHashMap params, File file, int requestId) {
        this.service = service;
        this.params = params;
        this.file = file;
        this.requestId = requestId;
    }

    @Override
    public Object invoke() {
        final DraftPanel svc = service;
        final LinkedHashMap params = this.params;
        final File file = this.file;
        final int req = this.requestId;
        Handler handler = svc.mainHandler;
        // The outer try exists only for its finally, so the file is deleted whether the request
        // succeeds or fails.
        try {
            try {
                JSONObject r = svc.api.postDraft(
                        params, file, new ResultCallback(svc, req));
                final DraftResult draft = DraftUtils.parseDraftResult(r);
                handler.post(new UiUpdate(svc, req, draft, 0));
            } catch (Exception error) {
                // A DraftException keeps its own message (an empty string if null) and its detail
                // as the code. Any other exception becomes a fixed network message with the code
                // "network".
                Pair err;
                if (error instanceof DraftException) {
                    Object message = error.getMessage();
                    if (message == null) message = "";
                    err = new Pair(message, ((DraftException) error).detail);
                } else {
                    err = new Pair(
                            "Could not reach the Example server. Check the internet.", "network");
                }
                final String msg = (String) err.getFirst();
                final String code = (String) err.getSecond();
                handler.post(new ErrorUpdate(svc, req, msg, code));
            }
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        return Unit.INSTANCE;
    }
}
