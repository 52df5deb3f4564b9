/*
 * The Z panel that opens above the keys. It is built in code and redrawn from its fields by
 * rebuildContent: in EDIT and RECORDING the mode row, the reply style or language row, a notice or
 * error line and the input row; in WORKING the status row; in RESULT the drafts with their
 * actions. The rows themselves come from PanelActions. runDraft gathers what the draft needs from
 * the field, the clipboard or the chat on screen and sends it with DraftTask off the main thread.
 */
package app.draft;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.HapticClickListener;
import app.api.DraftOption;
import app.api.DraftResult;
import app.api.KeyboardApi;
import app.api.TokenStore;
import app.api.VoiceRecorder;

import com.garvodor.keyboard.ime.ZKeyboardService;
import com.garvodor.keyboard.reader.ChatReaderService;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DraftPanel extends LinearLayout {
    /**
     * Languages offered for Translate; readSource sends languages.get(languageIndex) as
     * target_language, so the index must stay within these six entries.
     */
    public static final List languages = Arrays.asList("English", "Hindi", "Tamil", "Telugu", "Bengali", "Marathi");
    /**
     * One example prompt per mode, keyed by ModeOption.
     */
    public static final Map modeExamples = new EnumMap<>(ModeOption.class);

    static {
        modeExamples.put(ModeOption.REPLY, "Copy the message, then say how to reply");
        modeExamples.put(ModeOption.WRITE, "Say what to write, e.g. leave request for Monday");
        modeExamples.put(ModeOption.REWRITE, "Say how to change your text, or just tap Draft");
        modeExamples.put(ModeOption.TRANSLATE, "Tap Draft to translate your text");
    }

    public final InputListener host;
    public final KeyboardApi api;
    public final TokenStore prefs;
    public final VoiceRecorder recorder;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread where views may be
     * touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final int textColor;
    public final int mutedColor;
    public final int cardColor;
    public final int buttonColor;

    /** Bumped by every draft, Cancel and close, so replies to an older request are dropped. */
    public int requestCounter;
    /**
     * Picks the layout rebuildContent draws: EDIT and RECORDING share the input layout, WORKING
     * shows the status row, RESULT the drafts.
     */
    public ComposeState state = ComposeState.EDIT;
    /**
     * The typed instruction; readSource sends it trimmed, so surrounding spaces never reach the
     * server.
     */
    public final StringBuilder inputBuffer = new StringBuilder();
    public String errorText = "";
    /**
     * Set alongside errorText; the value signed_out also brings up the Open app button.
     */
    public String errorCode = "";
    public String notice = "";
    /** Non-empty when the notice needs the app: an Open app button is shown beside it. */
    public String noticeAction = "";
    public String statusText = "";
    /**
     * addResult reads this without a null check, so it must be set before state becomes RESULT.
     */
    public DraftResult draft;
    /** What the last draft was made from; its replaceable flag picks Replace over Insert. */
    public Source source;
    /**
     * Whether the private note text is expanded under the drafts; the toggle line's arrow follows
     * it.
     */
    public boolean showNotes;
    public ModeOption mode = ModeOption.REPLY;
    /**
     * Index into languages; 0 until changed.
     */
    public int languageIndex;

    /**
     * Colors come from the service's keyboard view, so host must be the ZKeyboardService whose
     * keyboardView already exists; any other InputListener fails the cast.
     */
    public DraftPanel(Context context, InputListener host) {
        super(context);
        this.host = host;
        this.api = new KeyboardApi(context);
        this.prefs = api.tokenStore;
        this.recorder = new VoiceRecorder(context);
        // The keyboard's own palette; muted text uses the color of the keyboard header's hint.
        KeyboardView keys = ((ZKeyboardService) host).keyboardView;
        this.textColor = keys.labelColor;
        this.cardColor = keys.keyTextColor;
        this.buttonColor = keys.keyColor;
        this.mutedColor = keys.hintColor;
        // A saved key matching no ModeOption leaves mode at REPLY; e.g. "translate" selects
        // TRANSLATE.
        String saved = prefs.prefs.getString("mode", "reply");
        for (ModeOption option : ModeOption.values()) {
            if (option.key.equals(saved)) mode = option;
        }
        setOrientation(VERTICAL);
        setPadding(dp(4), dp(2), dp(4), dp(4));
        // The first layout is built only after the mode is restored, so the mode-specific rows
        // match the saved mode.
        rebuildContent();
    }

    /**
     * Scales by screen density and truncates toward zero: at density 2.75, dp(4) is 11 and dp(6)
     * is 16 (16.5 cut down).
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The radius goes through dp, so 16 means 16dp; each call makes a new drawable.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /** A pill button; a selected one is drawn in the accent color. */
    public final TextView buildButton(String label, boolean selected, boolean small, Function0 action) {
        // Selected buttons use a fixed text color in place of the keyboard label color; small ones
        // use 13sp text instead of 14sp and narrower side padding.
        TextView button = text(label, small ? 13.0f : 14.0f, selected ? -1 : textColor);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundedBackground(selected ? -10797579 : buttonColor, 16));
        button.setPadding(dp(small ? 10 : 12), dp(6), dp(small ? 10 : 12), dp(6));
        button.setOnClickListener(new HapticClickListener(action, 4));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(2), dp(3), dp(2), dp(3));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * A fixed 40dp square whose 20dp corner radius is half its side, so it draws as a circle.
     */
    public final TextView buildIconButton(String label, String description, int background, int color, Function0 action) {
        TextView button = text(label, 17.0f, color);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setBackground(roundedBackground(background, 20));
        button.setOnClickListener(new HapticClickListener(action, 5));
        button.setLayoutParams(new LayoutParams(dp(40), dp(40)));
        return button;
    }

    public final TextView buildPrimaryButton(String label, Function0 action) {
        // A selected, bold buildButton; addResult uses it for the Insert or Replace action.
        TextView button = buildButton(label, true, false, action);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        return button;
    }

    /** Redraws the whole panel from its fields. */
    public final void rebuildContent() {
        // Every old view is dropped first, so everything the panel shows must be kept in its
        // fields.
        removeAllViews();
        // WORKING shows only the status row and returns, so the notice and input rows are hidden
        // while a request runs.
        if (state == ComposeState.WORKING) {
            addRow(new PanelActions(this, 9));
            return;
        }
        // RESULT draws one row above the scrollable drafts and none of the edit rows.
        if (state == ComposeState.RESULT) {
            addRow(new PanelActions(this, 0));
            addResult();
            return;
        }
        // EDIT and RECORDING reach here: the first row, then one row only for REPLY and another
        // only for TRANSLATE, so WRITE and REWRITE get neither.
        addRow(new PanelActions(this, 10));
        if (mode == ModeOption.REPLY) addRow(new PanelActions(this, 11));
        if (mode == ModeOption.TRANSLATE) addRow(new PanelActions(this, 12));
        // A notice wins over an error and only one line is shown; e.g. with notice empty and
        // errorText set the error line is drawn in its own fixed color, while a notice uses the
        // muted color.
        String line = notice.isEmpty() ? errorText : notice;
        if (!line.isEmpty()) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(text(line, 13.0f, notice.isEmpty() ? -2024120 : mutedColor), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
            // Open app appears for any notice with an action and for a signed_out error, even when
            // a notice has taken the error's place.
            if (!noticeAction.isEmpty() || "signed_out".equals(errorCode)) {
                // Built with no action; its listener is then replaced by PanelClickListener.
                TextView openApp = buildButton("Open app", false, true, null);
                openApp.setOnClickListener(new PanelClickListener(this, 1));
                row.addView(openApp);
            }
            addView(row);
        }
        // The input row always comes last in these states.
        addRow(new PanelActions(this, 13));
    }

    /** Sends the instruction (or the recorded clip) with what it refers to, off the main thread. */
    public final void runDraft(File audio) {
        Source source = readSource();
        // Kept so addResult later knows whether to offer Replace or Insert.
        this.source = source;
        // Pre-increment: the first request after construction carries id 1.
        int requestId = ++requestCounter;
        state = ComposeState.WORKING;
        statusText = source.summary;
        // Old error and notice lines are cleared so they do not reappear when the panel returns to
        // EDIT.
        errorText = "";
        errorCode = "";
        notice = "";
        noticeAction = "";
        // Redraws now so the WORKING row with the summary shows before the network call starts.
        rebuildContent();
        DraftTask task = new DraftTask(this, (LinkedHashMap) source.fields, audio, requestId);
        // A separate thread, so the request never blocks the UI thread.
        new Thread(task::invoke).start();
    }

    /**
     * Reply drafts answer the chat on screen (WhatsApp, with chat reading on) or the copied
     * message; rewrite and translate work on the selection, or on the whole field, which the
     * result may then replace.
     */
    private Source readSource() {
        ZKeyboardService ime = (ZKeyboardService) host;
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        // Mode and instruction are sent for every mode; WRITE adds nothing more.
        fields.put("mode", mode.key);
        fields.put("instruction", inputBuffer.toString().trim());
        String summary = "";
        boolean replaceable = false;
        if (mode == ModeOption.REPLY) {
            String style = prefs.prefs.getString("reply_style", "formal");
            // A null stored style also falls back to formal.
            fields.put("reply_style", style == null ? "formal" : style);
            EditorInfo editor = ime.getCurrentInputEditorInfo();
            // The chat is read only when the focused editor's package is in chatApps; readChat
            // returns an empty list while the accessibility service is not connected, which sends
            // the flow to the clipboard.
            List<String> chat = editor != null && ChatReaderService.chatApps.contains(editor.packageName)
                    ? ChatReaderService.readChat() : Arrays.asList();
            if (!chat.isEmpty()) {
                fields.put("context", String.join("\n", chat));
                // The summary becomes the WORKING status line.
                summary = "Reading the chat…";
            } else {
                // An empty chat falls back to the clipboard, which may itself give an empty
                // context.
                fields.put("context", copiedText());
                summary = "Reading the copied message…";
            }
        } else if (mode == ModeOption.REWRITE || mode == ModeOption.TRANSLATE) {
            if (mode == ModeOption.TRANSLATE) fields.put("target_language", (String) languages.get(languageIndex));
            InputConnection connection = ime.getCurrentInputConnection();
            // The 0 flag asks for plain text without styles.
            CharSequence text = connection == null ? null : connection.getSelectedText(0);
            // With no selection, the whole field's text is taken from getExtractedText; a null
            // connection skips both and leaves the text empty.
            if ((text == null || text.length() == 0) && connection != null) {
                ExtractedText whole = connection.getExtractedText(new ExtractedTextRequest(), 0);
                text = whole == null ? null : whole.text;
            }
            String selected = text == null ? "" : text.toString();
            fields.put("selected_text", selected);
            // Replace is offered only when some text was read; e.g. an empty field gives
            // replaceable false and the button reads Insert.
            replaceable = !selected.isEmpty();
        }
        // The summary stays empty for WRITE, REWRITE and TRANSLATE.
        return new Source(fields, summary, replaceable);
    }

    private String copiedText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // A missing or empty clipboard yields an empty context, not null.
        if (clip == null || clip.getItemCount() == 0) return "";
        // Only the first clip item is used; coerceToText turns a non-text item into text.
        CharSequence text = clip.getItemAt(0).coerceToText(getContext());
        return text == null ? "" : text.toString();
    }

    /** The scam warning, each option with Insert or Replace and Copy, and the private note. */
    private void addResult() {
        DraftResult draft = this.draft;
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        // The warning comes first, above every option.
        if (draft.isRisky()) {
            // A danger level and any other risky level get different colors.
            TextView warning = text(draft.scamWarning(), 13.0f, draft.scamLevel.equals("danger") ? -5036514 : -7710208);
            warning.setTypeface(Typeface.DEFAULT_BOLD);
            list.addView(warning);
        }
        // With no source, as before any draft in this panel, the button offers Insert.
        boolean replace = source != null && source.replaceable;
        for (Object item : draft.options) {
            DraftOption option = (DraftOption) item;
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setBackground(roundedBackground(cardColor, 14));
            card.setPadding(dp(10), dp(6), dp(10), dp(6));
            TextView label = text(option.label, 12.0f, mutedColor);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(label);
            card.addView(text(option.text, 15.0f, textColor));
            LinearLayout actions = new LinearLayout(getContext());
            actions.setGravity(Gravity.END);
            actions.addView(buildButton("Copy", false, true, new DraftAction(this, option.text, 1)));
            // The replace flag goes to CommitTask as well as choosing the button's label.
            actions.addView(buildPrimaryButton(replace ? "Replace" : "Insert", new CommitTask(this, option.text, replace)));
            card.addView(actions);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(4);
            list.addView(card, params);
        }
        // The note section is skipped entirely when toSummary is empty.
        String summary = draft.toSummary();
        if (!summary.isEmpty()) {
            TextView toggle = text((showNotes ? "▾ " : "▸ ") + "Private note (only you see this)", 13.0f, mutedColor);
            toggle.setPadding(0, dp(8), 0, dp(4));
            toggle.setOnClickListener(new PanelClickListener(this, 0));
            list.addView(toggle);
            if (showNotes) list.addView(text(summary, 13.0f, textColor));
        }
        // A fixed 220dp height: longer lists scroll instead of growing the panel.
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, dp(220)));
    }

    /**
     * The builder fills the row, and each row gets a 2dp gap above it.
     */
    private void addRow(Function1 builder) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        builder.invoke(row);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(2);
        addView(row, params);
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        // Sizes are in sp, so they follow the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        return view;
    }
}
