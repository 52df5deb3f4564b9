/*
 * Exercises KeyboardApi under Robolectric: drafting against the server from Screens.startServer
 * after an emailed-code sign-in, error handling against a small JDK HttpServer whose replies are
 * set per path, the update check, and parsing of draft JSON. tearDown stops whichever server a
 * test started; a test that never started one leaves its field null, so the null checks skip it.
 */
package app.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.garvodor.keyboard.Screens;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KeyboardApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KeyboardApi api = new KeyboardApi(app);
    private StandInServer server;
    private HttpServer tiny;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (tiny != null) tiny.stop(0);
    }

    @Test
    public void draftStreamPassesStatusesAndEndsInTheDraftOrItsError() throws Exception {
        // Signs in the way the app does: request a code, read it from the server's codes map,
        // verify it and store the returned token, so the draft request below is authorized.
        server = Screens.startServer(app, 3, 100);
        api.requestOtp("ana@example.com");
        api.tokenStore.saveToken(api.verifyOtp("ana@example.com", server.codes.get("ana@example.com")).getString("token"));
        List<String> statuses = new ArrayList<>();
        // The callback receives each status event in the order the server sends it, and postDraft
        // returns the final draft object only after the stream ends.
        JSONObject draft = api.postDraft(Map.of("mode", "reply", "context", "Is the parcel here?"), null, text -> {
            statuses.add(text);
            return Unit.INSTANCE;
        });
        assertEquals(List.of("Reading the chat…", "Writing the draft…"), statuses);
        assertEquals("Re: Is the parcel here?", draft.getString("subject"));

        // An empty write instruction fails with the server's message as the exception text and
        // empty as its detail.
        DraftException error = assertThrows(DraftException.class,
                () -> api.postDraft(Map.of("mode", "write", "instruction", ""), null, text -> Unit.INSTANCE));
        assertEquals("Tell Z what to write.", error.getMessage());
        assertEquals("empty", error.detail);
    }

    @Test
    public void unfinishedStreamsAndFailedRepliesThrowDraftExceptions() throws Exception {
        // Port 0 lets the system pick a free port; it is read back below to point the server
        // preference at this server.
        tiny = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tiny.createContext("/api/draft", ex -> {
            ex.getRequestBody().readAllBytes();
            // Length 0 makes the body stream with no fixed length; the handler writes one status
            // event and closes without a draft, which postDraft must report as a closed
            // connection.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("event: status\ndata: {\"text\":\"Writing the draft…\"}\n\n".getBytes(UTF_8));
            ex.close();
        });
        tiny.createContext("/busy", ex -> emptyReply(ex, 429));
        tiny.createContext("/gone", ex -> emptyReply(ex, 401));
        tiny.start();
        api.tokenStore.prefs.edit().putString("server", "http://127.0.0.1:" + tiny.getAddress().getPort()).commit();
        api.tokenStore.saveToken("t1");

        DraftException closed = assertThrows(DraftException.class,
                () -> api.postDraft(Map.of("mode", "reply"), null, text -> Unit.INSTANCE));
        assertEquals("The connection closed before the draft was ready. Try again.", closed.getMessage());

        // A 429 reply gives the busy message but keeps the stored token.
        DraftException busy = assertThrows(DraftException.class, () -> api.request("GET", "/busy", null, null));
        assertEquals("Too many requests. Wait a minute and try again.", busy.getMessage());
        assertEquals("t1", api.tokenStore.getToken());

        // A 401 reply marks the user signed out and clears the stored token, unlike the 429 case
        // above.
        DraftException gone = assertThrows(DraftException.class, () -> api.request("GET", "/gone", null, null));
        assertEquals("signed_out", gone.detail);
        assertEquals("", api.tokenStore.getToken());
    }

    @Test
    public void noUpdateForThisVersionOrWithoutAServer() throws Exception {
        server = Screens.startServer(app, 3, 100);
        // With the same server arguments used elsewhere no update is offered; with the server
        // stopped checkForUpdate also returns null instead of throwing.
        assertNull(api.checkForUpdate());
        server.stop();
        server = null;
        assertNull(api.checkForUpdate());
    }

    @Test
    public void parsedDraftKeepsRealOptionsAndGivesItsNoteAndWarningLines() throws Exception {
        // The second option's text is only spaces, so it is dropped, as is the blank entry in
        // found.
        DraftResult result = DraftUtils.parseDraftResult(new JSONObject("{\"output_type\":\"reply\",\"subject\":\"Re: parcel\","
                + "\"options\":[{\"label\":\"Short\",\"text\":\"On its way.\"},{\"label\":\"Formal\",\"text\":\"  \"}],"
                + "\"private_note\":{\"checked\":[\"the copied message\"],\"found\":[\"₹500\",\" \"],\"not_found\":[\"order id\"]},"
                + "\"scam_alert\":{\"level\":\"danger\",\"signs\":[\"Asks for a code: OTP\"],\"safe_step\":\"Call the bank.\"}}"));
        assertEquals(List.of(new DraftOption("Short", "On its way.")), result.options);
        // The summary lists not found first, then found, then checked, one line each.
        assertEquals("Not found: order id\nFound: ₹500\nChecked: the copied message", result.toSummary());
        assertEquals("⚠️ Possible scam: do not share OTP, PIN or money\n• Asks for a code: OTP\nCall the bank.\n"
                + "Z cannot verify the sender. Report fraud: cybercrime.gov.in or 1930.", result.scamWarning());

        // A caution alert gets a different header and has no safe step line; with no private note
        // toSummary is empty.
        DraftResult caution = DraftUtils.parseDraftResult(new JSONObject("{\"scam_alert\":{\"level\":\"caution\",\"signs\":[\"Contains a link: bit.ly/x\"]}}"));
        assertEquals("⚠️ Check before you act\n• Contains a link: bit.ly/x\n"
                + "Z cannot verify the sender. Report fraud: cybercrime.gov.in or 1930.", caution.scamWarning());
        assertEquals("", caution.toSummary());
        // JSON with no scam_alert at all gives an empty warning.
        assertEquals("", DraftUtils.parseDraftResult(new JSONObject("{}")).scamWarning());
    }

    private static void emptyReply(HttpExchange ex, int status) throws IOException {
        // Length -1 sends the status with no body at all.
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }
}
