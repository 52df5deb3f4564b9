/*
 * On the main thread, returns the panel to edit mode showing the failure's message and code.
 * Nothing changes if requestCounter no longer matches requestId, because the error then belongs to
 * an abandoned request.
 */
package app.draft;

public final class ErrorUpdate implements Runnable {
    public final DraftPanel service;
    public final int requestId;
    public final String message;
    public final String detail;

    public ErrorUpdate(DraftPanel service, int requestId, String message, String detail) {
        this.service = service;
        this.requestId = requestId;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public void run() {
        DraftPanel svc = service;
        if (svc.requestCounter != requestId) return;
        svc.state = ComposeState.EDIT;
        svc.errorText = message;
        svc.errorCode = detail;
        svc.rebuildContent();
    }
}
