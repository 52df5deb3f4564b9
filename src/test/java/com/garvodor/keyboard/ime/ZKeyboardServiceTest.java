/*
 * Runs ZKeyboardService against an EditText under Robolectric and checks typing, key repeat, enter
 * actions and the draft panel by tapping views found by their shown text. Each test first calls
 * open, directly or through openPanel, which builds a fresh service and field and starts an input
 * session; tap, type and press then look keys up in ime.keyboardView. Panel tests sign in so the
 * StandInServer and a token exist, and then wait on panel.state for background replies. Timing
 * rules such as a shift double-tap, double space and held delete are reached by moving the
 * service's recorded times back or advancing the paused looper clock, not by sleeping.
 */
package com.garvodor.keyboard.ime;

import static com.garvodor.keyboard.Screens.find;
import static com.garvodor.keyboard.Screens.shows;
import static com.garvodor.keyboard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.api.KeyboardApi;
import app.draft.ComposeState;
import app.draft.DraftPanel;

import com.garvodor.keyboard.MainActivity;
import com.garvodor.keyboard.Screens;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ZKeyboardServiceTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private final Application app = RuntimeEnvironment.getApplication();
    private ZKeyboardService ime;
    private EditText field;
    private StandInServer server;
    /**
     * Set by the field's editor-action listener in open, so a test can see which action the enter
     * key sent.
     */
    private int editorAction;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void lettersFollowShiftCapsLockAndAutoCapitals() {
        open(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0, "");
        // The capital "H" key exists only because the empty sentence-caps field starts
        // capitalised; after one letter the keys return to lowercase, so "i" is found.
        type("Hi");
        tap("⇧");
        type("Ab");
        tap("⇧");
        tap("⇧");
        type("CD");
        // Two quick shift taps lock capitals, and the key label changes to ⇪.
        assertTrue(shows(ime.keyboardView, "⇪"));
        tap("⇪");
        tap("⇧");
        // Moving the timestamp back 400 ms makes the second shift tap a separate tap, not a
        // double-tap, so shift goes off again and "e" stays lowercase.
        ime.keyboardView.timestamp -= 400;
        tap("⇧");
        type("e. ");
        assertEquals("HiAbCDe. ", field.getText().toString());
        // After ". " the keyboard capitalises again, so the letter keys show capitals such as "Q".
        assertTrue(shows(ime.keyboardView, "Q"));
    }

    @Test
    public void pageKeysSwitchBetweenLettersAndBothSymbolPages() {
        open(TEXT, 0, "");
        tap("?123");
        tap("1");
        // "?123" opens the first symbols page and "=\<" the second ("π"); "?123" leads back to the
        // first page ("@"), and "ABC" returns to letters.
        tap("=\\<");
        tap("π");
        tap("?123");
        tap("@");
        tap("ABC");
        tap("q");
        assertEquals("1π@q", field.getText().toString());
    }

    @Test
    public void deleteTakesEmojiWholeSelectionAndRepeatsWhileHeld() {
        open(TEXT, 0, "abc😀");
        // The emoji is two UTF-16 chars, and one delete removes both.
        press(find(ime.keyboardView, "⌫"), true);
        assertEquals("abc", field.getText().toString());
        // A selection of the first two characters is deleted in one press, leaving "c".
        field.setSelection(0, 2);
        press(find(ime.keyboardView, "⌫"), true);
        assertEquals("c", field.getText().toString());
        field.setText("abcdef");
        field.setSelection(6);
        View delete = find(ime.keyboardView, "⌫");
        // Held without release, the key repeats; 460 ms of looper time removes three characters of
        // "abcdef".
        press(delete, false);
        idle(400);
        idle(60);
        assertEquals("abc", field.getText().toString());
        // After ACTION_UP, a further second of looper time deletes nothing, so releasing the key
        // stops the repeat.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(1000);
        assertEquals("abc", field.getText().toString());
    }

    @Test
    public void doubleSpaceEndsSentenceAndEnterFollowsTheField() {
        open(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0, "");
        type("a  b ");
        // "a" followed by two quick spaces becomes "a. "; moving lastSpaceTime back 500 ms makes
        // the next space after "b " too slow, so it stays a plain space, and ↵ adds a newline in
        // the multi-line field.
        ime.lastSpaceTime -= 500;
        type(" ");
        tap("↵");
        assertEquals("a. b  \n", field.getText().toString());
        // A fresh session on a search field: the enter key is labelled "Search", sends
        // IME_ACTION_SEARCH to the listener and inserts no text.
        open(TEXT, EditorInfo.IME_ACTION_SEARCH, "");
        tap("Search");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, editorAction);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void replyDraftFromCopiedMessageIsCopiedAndInserted() throws Exception {
        signIn();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("m", "Send me the OTP now?"));
        open(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0, "");
        ime.keyboardView.headerLabel.performClick();
        DraftPanel panel = ime.session;
        // find throws when a label is missing, so this loop checks that every mode and style
        // button is present.
        for (String label : new String[] {"Reply", "Write", "Rewrite", "Translate", "Formal", "All 3"}) find(panel, label);
        tap("Short");
        type("Okx");
        // The delete key is taken from rowContainer so that the keyboard's own key is pressed;
        // while the panel is open, typing edits the panel's instruction ("Ok▏"), not the field.
        press(find(ime.keyboardView.rowContainer, "⌫"), true);
        assertEquals("", field.getText().toString());
        assertTrue(shows(panel, "Ok▏"));
        find(ime.keyboardView.rowContainer, "Draft").performClick();
        // The first status names the copied message as the context, and the last one left after
        // the result is "Writing the draft…".
        assertTrue(shows(panel, "Reading the copied message…"));
        waitFor(() -> panel.state == ComposeState.RESULT);
        assertEquals("Writing the draft…", panel.statusText);
        assertTrue(shows(panel, "Possible scam"));
        // The reply the StandInServer builds from the copied message and the instruction "Ok".
        String reply = "Re “Send me the OTP now?”: Ok.";
        // The private note starts collapsed behind ▸, and tapping it shows what was checked.
        tap("▸ Private note (only you see this)");
        assertTrue(shows(panel, "Checked: the copied message"));
        tap("Copy");
        assertEquals(reply, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        tap("Insert");
        assertEquals(reply, field.getText().toString());
        // Insert puts the reply in the field, closes the session and removes the panel's Draft
        // key.
        assertNull(ime.session);
        assertFalse(shows(ime.keyboardView, "Draft"));
    }

    @Test
    public void rewriteAndTranslateReplaceTheWholeField() throws Exception {
        DraftPanel panel = openPanel("hello there");
        tap("Rewrite");
        type("caps");
        tap("Draft");
        waitFor(() -> panel.state == ComposeState.RESULT);
        assertTrue(shows(panel, "HELLO THERE."));
        // A rewrite result offers Replace, not Insert.
        assertFalse(shows(panel, "Insert"));
        tap("← Edit");
        tap("Translate");
        tap("To: English ▾");
        tap("Draft");
        waitFor(() -> panel.state == ComposeState.RESULT);
        // Replace swaps the whole field: "hello there" is gone and only the translation remains.
        tap("Replace");
        assertEquals("[Hindi] Hello there.", field.getText().toString());
        assertNull(ime.session);
        // Reopening after Replace starts a new session, whose language picker again reads "To:
        // English ▾".
        ime.keyboardView.headerLabel.performClick();
        find(ime.session, "To: English ▾");
    }

    @Test
    public void cancelAndFailuresReturnToEditWithTheMessage() throws Exception {
        DraftPanel panel = openPanel("");
        tap("Write");
        tap("Draft");
        waitFor(() -> panel.state == ComposeState.EDIT);
        // Drafting in Write mode with no instruction goes back to EDIT with a prompt, without an
        // Open app link, and the prompt clears as soon as text is typed.
        assertTrue(shows(panel, "Tell Z what to write."));
        assertFalse(shows(panel, "Open app"));
        type("hi");
        assertFalse(shows(panel, "Tell Z what to write."));
        tap("Draft");
        tap("Cancel");
        // The cancelled request's reply arrives meanwhile and must be dropped.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) idle(20);
        // Idling 1.5 s lets the cancelled reply arrive; the panel stays in EDIT and keeps the
        // typed "hi".
        assertEquals(ComposeState.EDIT, panel.state);
        assertTrue(shows(panel, "hi▏"));
        // A token the server never issued makes the next draft fail with the sign-in message and
        // an Open app link.
        app.getSharedPreferences("z", 0).edit().putString("token", "stale").commit();
        tap("Draft");
        waitFor(() -> panel.state == ComposeState.EDIT);
        assertTrue(shows(panel, "Sign in again in the Acme Typer app."));
        tap("Open app");
        // The service has no activity, so the started MainActivity is looked up on the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        tap("✕");
        assertNull(ime.session);
    }

    @Test
    public void zKeyStaysOffInPasswordFields() {
        // Both text and number password variations keep the panel closed, and a toast explains
        // why.
        open(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0, "");
        ime.keyboardView.headerLabel.performClick();
        assertNull(ime.session);
        assertEquals("Z is off in password and OTP fields.", ShadowToast.getTextOfLatestToast());
        open(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0, "");
        ime.keyboardView.headerLabel.performClick();
        assertNull(ime.session);
    }

    @Test
    public void voiceNeedsTheMicAndDraftsFromAUsableClip() throws Exception {
        DraftPanel panel = openPanel("");
        tap("Write");
        tap("🎤");
        // Without RECORD_AUDIO, the mic key asks for permission and offers Open app instead of
        // recording.
        assertTrue(shows(panel, "Allow the mic"));
        find(panel, "Open app");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("🎤");
        assertEquals(ComposeState.RECORDING, panel.state);
        assertTrue(shows(panel, "● Listening"));
        tap("■");
        // Stopping at once leaves no usable clip, so the panel goes back to EDIT with a message.
        assertEquals(ComposeState.EDIT, panel.state);
        assertTrue(shows(panel, "Didn't hear anything"));
        tap("🎤");
        File clip = panel.recorder.outputFile;
        Files.write(clip.toPath(), new byte[1200]);
        // Writing 1200 bytes to the clip file and moving startTime back 800 ms gives the recording
        // both content and length, so stopping it drafts from the clip, and the file is deleted
        // afterwards.
        panel.recorder.startTime -= 800;
        tap("■");
        waitFor(() -> panel.state == ComposeState.RESULT);
        assertTrue(shows(panel, "(voice note, 1200 bytes)"));
        assertFalse(clip.exists());
    }

    private void open(int inputType, int imeOptions, String text) {
        // A new service and field on every call, so no shift, panel or timing state carries over
        // from an earlier open.
        ime = Robolectric.setupService(ZKeyboardService.class);
        field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        field.setText(text);
        // The caret goes to the end so that typed keys append to the text.
        field.setSelection(text.length());
        field.setOnEditorActionListener((view, action, event) -> {
            editorAction = action;
            // Returning true marks the action handled, so the field adds no text of its own.
            return true;
        });
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        // doStartInput is not public and is called through reflection, like a real session start;
        // onStartInputView then shows the keyboard for this EditorInfo.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection), ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ime.onStartInputView(info, false);
    }

    /** Signs in, starts a plain text field holding text and opens the Z panel on it. */
    private DraftPanel openPanel(String text) throws Exception {
        signIn();
        open(TEXT, 0, text);
        ime.keyboardView.headerLabel.performClick();
        return ime.session;
    }

    private void signIn() throws Exception {
        // A drafts limit of 100, so no panel test runs out of drafts.
        server = Screens.startServer(app, 3, 100);
        KeyboardApi api = new KeyboardApi(app);
        api.requestOtp("me@example.com");
        String token = api.verifyOtp("me@example.com", server.codes.get("me@example.com")).getString("token");
        app.getSharedPreferences("z", 0).edit().putString("token", token).commit();
    }

    private void tap(String label) {
        // performClick returns true only when a click listener ran, so tapping a label that
        // nothing handles fails the test.
        assertTrue(find(ime.keyboardView, label).performClick());
    }

    private void type(String keys) {
        // The space bar is labelled "English", so a space is typed by tapping that label.
        for (char key : keys.toCharArray()) tap(key == ' ' ? "English" : String.valueOf(key));
    }

    /**
     * A zero-coordinate ACTION_DOWN, followed by ACTION_UP only when release is true; a key left
     * down keeps its repeat running.
     */
    private static void press(View key, boolean release) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        if (release) key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void idle(long millis) {
        // idleFor advances the paused looper clock and runs every post that falls due, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
