/*
 * Drives ProcessTextActivity through text-selection intents under Robolectric and checks four
 * things: the quoted preview, the choice buttons, the streamed status texts and drafts, and how
 * each outcome leaves the activity (a clipboard copy, a RESULT_OK replacement, or starting
 * MainActivity). Tests that draft call signIn before open, because the signed-out activity offers
 * no reply choices. signIn starts a StandInServer through Screens.startServer and stores a token
 * from a real OTP round trip. Background replies are awaited with Screens.waitFor, which pumps the
 * main looper until a text shows. The server field is shared with the @After hook, which stops
 * whatever server is still running.
 */
package com.garvodor.keyboard;

import static com.garvodor.keyboard.Screens.find;
import static com.garvodor.keyboard.Screens.shows;
import static com.garvodor.keyboard.Screens.texts;
import static com.garvodor.keyboard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import app.api.KeyboardApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProcessTextActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never sign in, and is set back to null once a test stops the server
     * itself, so stopServer does not stop it twice.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * draftsLimit goes straight to the server; 0 makes the first draft request fail with the
     * no-drafts plan message, which the failures test relies on.
     */
    private void signIn(int draftsLimit) throws Exception {
        server = Screens.startServer(app, 3, draftsLimit);
        KeyboardApi api = new KeyboardApi(app);
        api.requestOtp("a@b.co");
        // The one-time code is read from the server's codes map under the same address requestOtp
        // used, so the verify call succeeds without any mail.
        String token = api.verifyOtp("a@b.co", server.codes.get("a@b.co")).getString("token");
        // Written into the same preferences file that startServer writes, mode 0 being
        // MODE_PRIVATE; commit rather than apply keeps the write synchronous, so the token is
        // stored before the activity is built.
        app.getSharedPreferences("z", 0).edit().putString("token", token).commit();
    }

    /**
     * A null readOnly leaves EXTRA_PROCESS_TEXT_READONLY out of the intent; the scam test shows
     * that this default offers no Replace button.
     */
    private static ProcessTextActivity open(String text, Boolean readOnly) {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        if (readOnly != null) intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly.booleanValue());
        // setup() runs create, start and resume, so contentLayout is filled when the activity is
        // returned.
        return Robolectric.buildActivity(ProcessTextActivity.class, intent).setup().get();
    }

    /**
     * Tapping a choice starts a background request; the draft list is done once a text containing
     * "Drafts" appears.
     */
    private static void tapAndWaitForDrafts(ProcessTextActivity activity, String choice) {
        find(activity.contentLayout, choice).performClick();
        waitFor(() -> shows(activity.contentLayout, "Drafts"));
    }

    @Test
    public void signedOutShowsPreviewAndOpenAppStartsMainActivity() {
        // 200 characters padded with two spaces on each side: the preview is expected trimmed, cut
        // to 160 characters and ended with "…" inside curly quotes.
        String text = "x".repeat(200);
        ProcessTextActivity activity = open("  " + text + "  ", null);
        assertTrue(texts(activity.contentLayout).contains("“" + "x".repeat(160) + "…”"));
        // Signed out, so the reply choices are absent.
        assertFalse(shows(activity.contentLayout, "Reply to this"));

        find(activity.contentLayout, "Open app").performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Opening the app also finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void replyStreamsStatusThenOffersCopyOnlyInStoredStyle() throws Exception {
        signIn(100);
        // With a stored reply style of "friendly", only the FRIENDLY draft is expected, and no
        // other style labels appear.
        app.getSharedPreferences("z", 0).edit().putString("reply_style", "friendly").commit();
        ProcessTextActivity activity = open("Is my parcel here yet?", false);
        assertTrue(texts(activity.contentLayout).containsAll(List.of("“Is my parcel here yet?”", "Reply to this",
                "Rewrite (clear and polite)", "Translate to English")));

        find(activity.contentLayout, "Reply to this").performClick();
        // The status sits second in contentLayout, after the preview, and reads "Reading…"
        // straight after the click, before any background result arrives.
        TextView status = (TextView) activity.contentLayout.getChildAt(1);
        assertEquals("Reading…", status.getText().toString());
        List<String> statuses = new ArrayList<>();
        // Attached after the click, the watcher records only later changes, so the list holds just
        // the two streamed statuses, in order.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        waitFor(() -> shows(activity.contentLayout, "Drafts"));
        assertEquals(List.of("Reading the chat…", "Writing the draft…"), statuses);

        List<String> shown = texts(activity.contentLayout);
        assertTrue(shown.contains("FRIENDLY"));
        assertFalse(shown.contains("FORMAL") || shown.contains("SHORT") || shown.contains("Replace"));
        assertTrue(shows(activity.contentLayout, "Private note (only you see this)\nChecked: the copied message"));

        // Each draft's text is the view that follows its style label in layout order.
        String draft = shown.get(shown.indexOf("FRIENDLY") + 1);
        find(activity.contentLayout, "Copy").performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(draft, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy puts the draft on the clipboard and also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rewriteOfEditableTextReplacesSelection() throws Exception {
        signIn(100);
        // readOnly false marks the text editable, which is what makes Replace appear.
        ProcessTextActivity activity = open("send me the file", false);
        tapAndWaitForDrafts(activity, "Rewrite (clear and polite)");
        assertTrue(texts(activity.contentLayout).contains("Copy"));

        find(activity.contentLayout, "Replace").performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Replace returns RESULT_OK with the rewritten text in EXTRA_PROCESS_TEXT, for the calling
        // app to put in place of the selection.
        assertEquals("Hello! Send me the file. Thank you.", shadow.getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void riskyTextShowsScamWarningAndReadOnlyByDefaultHasNoReplace() throws Exception {
        signIn(100);
        ProcessTextActivity activity = open("Your bank account is blocked, share the OTP urgently", null);
        tapAndWaitForDrafts(activity, "Translate to English");
        List<String> shown = texts(activity.contentLayout);
        // The warning takes the second visible text, right after the preview, ahead of the drafts;
        // the risky words are expected to trigger it.
        assertTrue(shown.get(1).startsWith("⚠️ Possible scam: do not share OTP, PIN or money\n• Asks for a code: OTP"));
        assertTrue(shown.contains("ENGLISH"));
        assertTrue(shown.contains("Copy"));
        assertFalse(shown.contains("Replace"));
    }

    @Test
    public void failuresReturnToChoicesWithTheMessage() throws Exception {
        // A limit of 0 makes the first request fail; the message shows and the choices come back.
        signIn(0);
        ProcessTextActivity activity = open("Where is my parcel?", false);
        find(activity.contentLayout, "Reply to this").performClick();
        waitFor(() -> shows(activity.contentLayout, "Your Z plan has no drafts left this month."));
        assertTrue(texts(activity.contentLayout).contains("Translate to English"));

        // With the server stopped and the field cleared, the next request cannot connect, and
        // @After skips the stop.
        server.stop();
        server = null;
        find(activity.contentLayout, "Rewrite (clear and polite)").performClick();
        waitFor(() -> shows(activity.contentLayout, "Could not reach the Z server."));
        assertTrue(texts(activity.contentLayout).contains("Reply to this"));
    }

    @Test
    public void blankTextFinishesAtOnce() {
        // Whitespace-only text makes the activity finish during setup.
        assertTrue(open("   ", false).isFinishing());
    }
}
