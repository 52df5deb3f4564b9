/*
 * Forwards each progress status string from the reader to the main thread as a UiUpdate of kind 1,
 * tagged with the request id so a stale request's status is ignored.
 */
package app.draft;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class ResultCallback implements Function1 {
    public final DraftPanel service;
    public final int requestId;

    public ResultCallback(DraftPanel service, int requestId) {
        this.service = service;
        this.requestId = requestId;
    }

    @Override
    public Object invoke(Object value) {
        String status = (String) value;
        final DraftPanel svc = service;
        final int req = this.requestId;
        svc.mainHandler.post(new UiUpdate(svc, req, status, 1));
        return Unit.INSTANCE;
    }
}
