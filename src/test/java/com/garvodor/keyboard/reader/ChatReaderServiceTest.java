/*
 * Checks which context ChatReaderService gives a Reply draft: chat lines read from the active
 * window's accessibility tree, or the copied message. setUp signs in against a StandInServer, puts
 * a message on the clipboard and gives the reader a built chat window as its root. Each test then
 * connects or unbinds the reader before draft opens a keyboard session in a field of a given
 * package and runs a Reply draft. tearDown unbinds the reader and stops the server.
 * isServiceEnabled is checked against the secure accessibility-services setting alone.
 */
package com.garvodor.keyboard.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.inputmethodservice.InputMethodService;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.api.KeyboardApi;
import app.draft.ComposeState;
import app.draft.DraftPanel;

import com.garvodor.keyboard.Screens;
import com.garvodor.keyboard.ime.ZKeyboardService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatReaderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ChatReaderService reader;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer(app, 3, 100);
        KeyboardApi api = new KeyboardApi(app);
        api.requestOtp("ana@example.com");
        // The token is saved through the API's tokenStore, so the keyboard's requests carry it.
        api.tokenStore.saveToken(api.verifyOtp("ana@example.com", server.codes.get("ana@example.com")).getString("token"));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("message", "Can we meet on Friday?"));
        reader = Robolectric.setupService(ChatReaderService.class);
        // The root is set before any test, so the reader can walk it whenever it is connected.
        shadowOf(reader).setRootInActiveWindow(chatWindow());
    }

    @After
    public void tearDown() {
        reader.onUnbind(null);
        server.stop();
    }

    @Test
    public void replyInWhatsAppAnswersTheLastFortyMessagesOnScreen() {
        reader.onServiceConnected();
        DraftPanel panel = draft("com.whatsapp");
        assertTrue(Screens.shows(panel, "Checked: the chat (40 lines)"));
        // The last row, i = 44, is named 'a' + 44/26 = 'b' and 'a' + 44 % 26 = 's', giving
        // "Message bs", the message the reply answers.
        assertTrue(Screens.shows(panel, "Thank you for your message about “Message bs”."));
        // The stand-in flags "send" beside "today" as a scam, so the day header must not reach it.
        assertFalse(Screens.shows(panel, "scam"));
    }

    @Test
    public void copiedMessageIsTheContextOutsideWhatsAppOrWithTheReaderOff() {
        reader.onServiceConnected();
        assertCopiedMessageAnswered(draft("com.example.notes"));
        // Once the reader is unbound, even the chat package falls back to the copied message.
        reader.onUnbind(null);
        assertCopiedMessageAnswered(draft("com.whatsapp"));
    }

    @Test
    public void enabledFollowsTheAccessibilitySetting() {
        ComponentName component = new ComponentName(app, ChatReaderService.class);
        // No setting gives false; a list naming only another service gives false; a
        // colon-separated list that includes this component's flattened name gives true.
        assertFalse(ChatReaderService.isServiceEnabled(app));
        enabledServices("com.other/.Reader");
        assertFalse(ChatReaderService.isServiceEnabled(app));
        enabledServices("com.other/.Reader:" + component.flattenToString());
        assertTrue(ChatReaderService.isServiceEnabled(app));
    }

    private void enabledServices(String value) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
    }

    private static void assertCopiedMessageAnswered(DraftPanel panel) {
        assertTrue(Screens.shows(panel, "Checked: the copied message"));
        assertTrue(Screens.shows(panel, "about “Can we meet on Friday?”"));
    }

    /** Opens the Z panel in a field of the given app, taps Draft in Reply mode and opens the note. */
    private static DraftPanel draft(String packageName) {
        ZKeyboardService ime = Robolectric.setupService(ZKeyboardService.class);
        EditText field = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        // The package name is set before doStartInput, so the session starts with it.
        info.packageName = packageName;
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection), ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ime.onStartInputView(info, false);
        ime.keyboardView.headerLabel.performClick();
        DraftPanel panel = ime.session;
        // The panel opens in Reply mode, so tapping Draft drafts a reply at once.
        Screens.find(panel, "Draft").performClick();
        Screens.waitFor(() -> panel.state == ComposeState.RESULT);
        Screens.find(panel, "▸ Private note (only you see this)").performClick();
        return panel;
    }

    /** A chat screen: a short scrollable list of chats, the open chat (45 messages with stamps), the input. */
    private static AccessibilityNodeInfo chatWindow() {
        AccessibilityNodeInfo chats = node(null, true);
        // A scrollable list of three chat names sits beside the open chat, and the reader has to
        // take its lines from the chat list only.
        for (String name : new String[] {"Ravi", "Mum", "Office"}) add(chats, node(name, false));
        AccessibilityNodeInfo chat = node(null, true);
        for (int i = 0; i < 45; i++) {
            // The "Today" header falls among the last rows, just before row 43's text with "send"
            // in it.
            if (i == 42) add(chat, node("Today", false));
            AccessibilityNodeInfo row = add(chat, node(null, false));
            // Row names follow i/26 and i%26: i = 0 gives "Message aa" and i = 27 gives "Message
            // bb"; each row also holds a time stamp node.
            add(row, node(i == 43 ? "Can you send the photos" : "Message " + (char) ('a' + i / 26) + (char) ('a' + i % 26), false));
            add(row, node("10:42 am", false));
        }
        AccessibilityNodeInfo input = node("Type a message", false);
        // The editable input node holds the hint text, which is not a chat message.
        input.setEditable(true);
        AccessibilityNodeInfo root = node(null, false);
        add(root, chats);
        add(root, chat);
        add(root, input);
        return root;
    }

    private static AccessibilityNodeInfo node(String text, boolean scrollable) {
        // A node from obtain() starts with no parent or children; a null text leaves it without
        // text.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setScrollable(scrollable);
        return node;
    }

    private static AccessibilityNodeInfo add(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        // The shadow's addChild links the child for traversal, and the child is returned so that
        // calls can nest.
        shadowOf(parent).addChild(child);
        return child;
    }
}
