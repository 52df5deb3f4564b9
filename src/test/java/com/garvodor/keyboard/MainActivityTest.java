/*
 * Drives MainActivity under Robolectric against a server started fresh before each test and
 * stopped after it. Tests either sign in through KeyboardApi and write consent, token and email
 * straight into the shared preferences, or walk the consent and sign-in screens themselves. Work
 * the screen does on background threads is awaited with waitFor, polling the view tree through the
 * Screens helpers, before assertions on texts, toasts, stored preferences and started intents.
 */
package com.garvodor.keyboard;

import static com.garvodor.keyboard.Screens.find;
import static com.garvodor.keyboard.Screens.shows;
import static com.garvodor.keyboard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.api.KeyboardApi;
import com.android.internal.view.IInputMethodManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * %d is filled with the used count, e.g. 1 gives "Pro · 1 of 100 drafts used · until" followed
     * by a date shaped like 2024-01-31.
     */
    private static final String PLAN = "Pro · %d of 100 drafts used · until \\d{4}-\\d{2}-\\d{2}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so values written here decide which step the screen
     * opens on.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("z", 0);
    private StandInServer server;
    private Set<Thread> started;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer(app, 3, 100);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen, noting the unnamed threads ("Thread-N") it starts so a test can wait them out. */
    private View open() {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Threads alive after setup minus those alive before are the ones the screen started; only
        // default-named ones are kept, so only threads created without a name are waited on.
        started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        started.removeIf(t -> !t.getName().startsWith("Thread-"));
        return activity.contentLayout;
    }

    private String signIn(String email) {
        KeyboardApi api = new KeyboardApi(app);
        api.requestOtp(email);
        // optString gives an empty token if verification returned none, which would leave the
        // screen signed out.
        String token = api.verifyOtp(email, server.codes.get(email)).optString("token");
        // Consent 1 skips the consent gate, and the token and email make the screen open signed
        // in.
        prefs.edit().putInt("consent", 1).putString("token", token).putString("email", email).commit();
        return token;
    }

    private View openSignedIn() {
        signIn("asha@shop.in");
        View root = open();
        // Waits for the plan line, which appears only once the account reply has been applied.
        waitFor(() -> shows(root, "Pro · "));
        return root;
    }

    private static EditText field(View root, String hint) {
        // Depth-first search by hint text; returns null when no EditText in the tree has that
        // hint.
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ShadowActivity screen(View root) {
        return shadowOf((MainActivity) root.getContext());
    }

    private static void assertStarts(View root, String button, String action) {
        find(root, button).performClick();
        // getNextStartedActivity consumes the intent, so each check sees only what its own click
        // started.
        assertEquals(action, screen(root).getNextStartedActivity().getAction());
    }

    private static String plan(View root) {
        for (String text : Screens.texts(root)) if (text.startsWith("Pro · ")) return text;
        return "";
    }

    @Test
    public void updateNoticeOnlyForANewerVersion() throws Exception {
        View old = open();
        // Waits for the screen's threads to end, then runs main-thread work they posted, so a
        // missing notice means no update rather than a reply not yet shown.
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(old, "Update ready"));
        assertFalse(shows(old, "Download update"));

        server.stop();
        // Restarting the server with 4 as its second argument makes it offer version 1.2.0.
        server = Screens.startServer(app, 4, 100);
        View root = open();
        waitFor(() -> shows(root, "Update ready: 1.2.0"));
        find(root, "Download update").performClick();
        Intent view = screen(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());
    }

    @Test
    public void consentGateStoresConsentAndMovesToSignIn() {
        View root = open();
        assertTrue(shows(root, "What Z reads and sends"));
        assertTrue(shows(root, "the last 40 messages of the chat"));
        assertStarts(root, "Read the privacy policy", Intent.ACTION_VIEW);
        // The email step stays hidden until consent is given.
        assertFalse(shows(root, "Send me a code"));

        find(root, "I agree, continue").performClick();
        // Agreeing stores consent as 1 and moves straight to the email step.
        assertEquals(1, prefs.getInt("consent", 0));
        assertTrue(shows(root, "Send me a code"));
    }

    @Test
    public void signInWithTheEmailedCode() {
        prefs.edit().putInt("consent", 1).commit();
        View root = open();
        assertStarts(root, "No plan yet? Start the 7-day trial", Intent.ACTION_VIEW);
        field(root, "you@company.com").setText("asha@shop.in");
        find(root, "Send me a code").performClick();
        waitFor(() -> shows(root, "We sent a 6-digit code to asha@shop.in"));

        field(root, "6-digit code").setText(server.codes.get("asha@shop.in"));
        find(root, "Sign in").performClick();
        // A fresh account shows 0 drafts used.
        waitFor(() -> plan(root).matches(String.format(PLAN, 0)));
        assertFalse(prefs.getString("token", "").isEmpty());
        assertEquals("asha@shop.in", prefs.getString("email", ""));
    }

    @Test
    public void signInRefusesBadInputAndWrongCodes() {
        prefs.edit().putInt("consent", 1).commit();
        View root = open();
        field(root, "you@company.com").setText("asha.shop.in");
        find(root, "Send me a code").performClick();
        assertEquals("Enter a valid email.", ShadowToast.getTextOfLatestToast());
        // The invalid email is refused before any request: the server recorded no code.
        assertTrue(server.codes.isEmpty());
        assertTrue(shows(root, "Send me a code"));

        field(root, "you@company.com").setText("asha@shop.in");
        find(root, "Send me a code").performClick();
        waitFor(() -> shows(root, "We sent a 6-digit code"));
        String code = server.codes.get("asha@shop.in");
        field(root, "6-digit code").setText("12345");
        find(root, "Sign in").performClick();
        assertEquals("Enter the 6-digit code from your email.", ShadowToast.getTextOfLatestToast());
        // A five-digit code is refused locally and the Sign in button stays enabled for another
        // try.
        assertTrue(find(root, "Sign in").isEnabled());

        // Picks a code that surely differs from the real one: 111111 only when the real code is
        // 000000.
        field(root, "6-digit code").setText(code.equals("000000") ? "111111" : "000000");
        find(root, "Sign in").performClick();
        waitFor(() -> "Could not sign in. Check the code and try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code stores no token and keeps the code step on screen.
        assertEquals("", prefs.getString("token", ""));
        assertTrue(shows(root, "We sent a 6-digit code"));

        find(root, "Use another email").performClick();
        assertTrue(shows(root, "Send me a code"));
        // Going back to the email step removes the code field from the tree.
        assertNull(field(root, "6-digit code"));
    }

    @Test
    public void planLineFromTheAccountAndSignedOutOnUnknownToken() {
        String token = signIn("asha@shop.in");
        // One draft posted before opening makes the used count 1.
        new KeyboardApi(app).postDraft(Map.of("mode", "reply", "context", "Is it ready?"), null, s -> Unit.INSTANCE);
        View root = open();
        waitFor(() -> plan(root).matches(String.format(PLAN, 1)));
        assertTrue(shows(root, "asha@shop.in"));

        // Appending a digit makes the token unknown to the server; opening the screen then clears
        // it from the preferences.
        prefs.edit().putString("token", token + "0").commit();
        open();
        waitFor(() -> prefs.getString("token", "").isEmpty());
        // A third open, with no token stored, lands on the email step.
        assertTrue(shows(open(), "Send me a code"));
    }

    @Test
    public void setupChecklistButtonsStartTheirSteps() throws Exception {
        // ShadowInputMethodManager does not record the picker, so the IME service is wrapped to see the call.
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        IInputMethodManager real = ReflectionHelpers.callStaticMethod(invoker, "getService");
        List<String> calls = new ArrayList<>();
        // Replaces the cached service with a proxy that records each method name and forwards the
        // call to the real service.
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(
                IInputMethodManager.class.getClassLoader(), new Class<?>[] {IInputMethodManager.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(real, args);
                }));
        try {
            View root = openSignedIn();
            for (String step : new String[] {"Turn on Acme AI Keyboard", "Make it your keyboard",
                    "Allow the mic (for voice instructions)", "Optional: read the WhatsApp chat"}) {
                assertTrue(step, shows(root, "○  " + step));
            }
            // Before any click nothing is started, no permission is requested and the keyboard
            // picker is not shown.
            assertNull(screen(root).getNextStartedActivity());
            assertNull(screen(root).getLastRequestedPermission());
            assertFalse(calls.contains("showInputMethodPickerFromClient"));

            assertStarts(root, "Open keyboard settings", "android.settings.INPUT_METHOD_SETTINGS");
            find(root, "Choose keyboard").performClick();
            assertTrue(calls.contains("showInputMethodPickerFromClient"));
            find(root, "Allow mic").performClick();
            assertEquals(Manifest.permission.RECORD_AUDIO, screen(root).getLastRequestedPermission().requestedPermissions[0]);
            find(root, "Open app settings").performClick();
            // App settings open on this app's own details page, given as a package URI.
            Intent details = screen(root).getNextStartedActivity();
            assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
            assertEquals("package:com.garvodor.keyboard", details.getDataString());
            assertStarts(root, "Open Accessibility", "android.settings.ACCESSIBILITY_SETTINGS");

            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ((MainActivity) root.getContext()).onRequestPermissionsResult(1,
                    new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
            assertTrue(shows(root, "✓  Allow the mic (for voice instructions)"));
            assertFalse(shows(root, "Allow mic"));
        } finally {
            // Restored in finally so a failing assertion does not leave the proxy in place for
            // later tests.
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", real);
        }
    }

    @Test
    public void replyStyleChipStoresTheStyleAndMovesTheHighlight() {
        View root = openSignedIn();
        int plain = find(root, "Friendly").getCurrentTextColor();
        // Formal starts selected, with its text drawn in 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, find(root, "Formal").getCurrentTextColor());

        find(root, "Friendly").performClick();
        assertEquals("friendly", prefs.getString("reply_style", ""));
        assertEquals(0xFFFFFFFF, find(root, "Friendly").getCurrentTextColor());
        // Formal returns to the unselected color read before the click.
        assertEquals(plain, find(root, "Formal").getCurrentTextColor());
    }

    @Test
    public void signOutDropsTheTokenAndReturnsToTheEmailStep() {
        View root = openSignedIn();
        find(root, "Sign out of this phone").performClick();
        assertEquals("", prefs.getString("token", ""));
        assertTrue(shows(root, "Send me a code"));
        // The email stays filled in on the email step after signing out.
        assertEquals("asha@shop.in", field(root, "you@company.com").getText().toString());
    }
}
