/*
 * Implements the draft panel's buttons and row builders in one class, selected by kind. As an
 * Action, kinds 1 to 7 change the panel's state, recording, language or session, and every other
 * kind closes the session. As a ResultCallback, kinds 0 and 9 to 12 fill a LinearLayout with one
 * panel row, and any other kind builds the input row. Handlers change DraftPanel fields such as
 * state, notice and languageIndex, then call rebuildContent so the panel redraws from them. Every
 * instance shares the same DraftPanel.
 */
package app.draft;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.DispatchTask;
import app.action.StatusUpdater;
import app.api.VoiceRecorder;

import com.garvodor.keyboard.ime.ZKeyboardService;

import kotlin.Pair;
import kotlin.Unit;

import java.util.Iterator;
import java.util.Arrays;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class PanelActions implements Function1, Function0 {
    public final int kind;
    public final DraftPanel panel;

    public PanelActions(DraftPanel draftPanel, int kind) {
        this.kind = kind;
        this.panel = draftPanel;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 1: {
                DraftPanel draftPanel = this.panel;
                // Run by Cancel on the working row (buildRow kind 9): it bumps requestCounter,
                // returns the panel to EDIT and redraws.
                draftPanel.requestCounter++;
                draftPanel.state = ComposeState.EDIT;
                draftPanel.rebuildContent();
                break;
            }
            case 2:
                ((ZKeyboardService) this.panel.host).closeSession();
                break;
            case 3: {
                // Toggles voice recording: stopping drafts from the recording, starting needs the mic permission
                DraftPanel draftPanel = this.panel;
                VoiceRecorder recorder = draftPanel.recorder;
                ComposeState state = draftPanel.state;
                ComposeState recording = ComposeState.RECORDING;
                // Stopping is checked first. A null file means nothing was captured, so the panel
                // stays in EDIT and shows a notice instead of drafting.
                if (state == recording) {
                    File file = recorder.stop();
                    draftPanel.state = ComposeState.EDIT;
                    if (file == null) {
                        draftPanel.notice = "Didn't hear anything. Tap the mic and speak.";
                        draftPanel.rebuildContent();
                    } else {
                        draftPanel.runDraft(file);
                    }
                } else if (((ZKeyboardService) draftPanel.host).checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    draftPanel.notice = "Allow the mic in the Quillo app (tap Open app).";
                    draftPanel.noticeAction = "mic";
                    draftPanel.rebuildContent();
                } else {
                    // If start throws, the state is left unchanged and the method returns early,
                    // so no status update is posted.
                    try {
                        recorder.start();
                    } catch (Exception exception) {
                        draftPanel.notice = "The mic is busy. Try again.";
                        draftPanel.rebuildContent();
                        return Unit.INSTANCE;
                    }
                    // The state becomes RECORDING only after start succeeds. The input row then
                    // switches to its stop button, and a StatusUpdater is posted on the panel's
                    // handler.
                    draftPanel.state = recording;
                    draftPanel.notice = "";
                    draftPanel.rebuildContent();
                    if (draftPanel.state == recording) {
                        draftPanel.rebuildContent();
                        draftPanel.mainHandler.postDelayed(new StatusUpdater(draftPanel, 1), 500L);
                    }
                }
                return Unit.INSTANCE;
            }
            case 4:
                // Run by the input row's Draft button. It passes null instead of a recording file,
                // unlike the stop path of kind 3.
                this.panel.runDraft(null);
                break;
            case 5: {
                DraftPanel draftPanel = this.panel;
                // Cycles through the languages: with three entries and index 2, (2 + 1) % 3 = 0
                // wraps back to the first.
                draftPanel.languageIndex = (draftPanel.languageIndex + 1) % DraftPanel.languages.size();
                draftPanel.rebuildContent();
                break;
            }
            case 6: {
                // Run by the result row's ← Edit button. It returns to EDIT without touching
                // requestCounter, unlike Cancel.
                ComposeState edit = ComposeState.EDIT;
                DraftPanel draftPanel = this.panel;
                draftPanel.state = edit;
                draftPanel.rebuildContent();
                break;
            }
            case 7:
                // Run by the result row's Again button; it reruns the draft the same way the Draft
                // button does.
                this.panel.runDraft(null);
                break;
            // Kind 8, the result row's close button, and any unlisted kind such as 0 end up here
            // and close the session.
            default:
                ((ZKeyboardService) this.panel.host).closeSession();
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj) {
        LinearLayout layout = (LinearLayout) obj;
        switch (this.kind) {
            case 0: {
                DraftPanel draftPanel = this.panel;
                layout.addView(draftPanel.buildButton("← Edit", false, false, new PanelActions(draftPanel, 6)));
                layout.addView(draftPanel.buildButton("Again", false, false, new PanelActions(draftPanel, 7)));
                // A zero-width view with weight 1 takes the spare width, pushing the close icon to
                // the right edge.
                layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(0, 1, 1.0f));
                PanelActions closeAction = new PanelActions(draftPanel, 8);
                layout.addView(draftPanel.buildIconButton("✕", "Close Z", 0, draftPanel.textColor, closeAction));
                break;
            }
            case 9: {
                TextView textView4 = new TextView(layout.getContext());
                textView4.setText("Z");
                textView4.setTextColor(-10797579);
                textView4.setTypeface(Typeface.DEFAULT_BOLD);
                textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                layout.addView(textView4);
                TextView textView5 = new TextView(layout.getContext());
                DraftPanel draftPanel = this.panel;
                String statusText = draftPanel.statusText;
                // An empty status falls back to Working…, so the label is never blank.
                textView5.setText(statusText.length() == 0 ? "Working…" : statusText);
                textView5.setTextColor(draftPanel.textColor);
                textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                textView5.setPadding(draftPanel.dp(10), 0, 0, 0);
                layout.addView(textView5, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                layout.addView(draftPanel.buildButton("Cancel", false, false, new PanelActions(draftPanel, 1)));
                break;
            }
            case 10: {
                // One button per ModeOption, in declaration order, highlighted when it equals the
                // panel's current mode. Each button runs a DispatchTask of kind 3 that carries its
                // option.
                Iterator iterator = Arrays.asList(ModeOption.values()).iterator();
                DraftPanel draftPanel = this.panel;
                while (iterator.hasNext()) {
                    ModeOption modeOption = (ModeOption) iterator.next();
                    String label = modeOption.label;
                    layout.addView(draftPanel.buildButton(label, modeOption == draftPanel.mode, false, new DispatchTask(draftPanel, modeOption, 3)));
                }
                layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(0, 1, 1.0f));
                PanelActions closeAction = new PanelActions(draftPanel, 2);
                layout.addView(draftPanel.buildIconButton("✕", "Close Z", 0, draftPanel.textColor, closeAction));
                break;
            }
            case 11:
                // Each pair holds a stored style name and a button label. The button whose name
                // equals the saved reply_style (formal when unset) is highlighted, and All 3
                // carries an empty style name. Each click runs a DraftAction with that name.
                for (Pair nameValuePair : (List<Pair>) Arrays.asList(new Pair[]{new Pair("short", "Short"), new Pair("formal", "Formal"), new Pair("friendly", "Friendly"), new Pair("", "All 3")})) {
                    String str = (String) nameValuePair.getFirst();
                    String str2 = (String) nameValuePair.getSecond();
                    DraftPanel draftPanel = this.panel;
                    String string = draftPanel.prefs.prefs.getString("reply_style", "formal");
                    if (string == null) {
                        string = "formal";
                    }
                    layout.addView(draftPanel.buildButton(str2, string.equals(str), true, new DraftAction(draftPanel, str, 0)));
                }
                return Unit.INSTANCE;
            case 12: {
                List languages = DraftPanel.languages;
                DraftPanel draftPanel = this.panel;
                // The label shows the current language followed by ▾. Tapping runs kind 5, which
                // advances languageIndex and rebuilds, so the label cycles through the list.
                layout.addView(draftPanel.buildButton("To: " + languages.get(draftPanel.languageIndex) + " ▾", true, true, new PanelActions(draftPanel, 5)));
                break;
            }
            default: {
                DraftPanel draftPanel4 = this.panel;
                int dp = draftPanel4.dp(6);
                StringBuilder inputBuffer = draftPanel4.inputBuffer;
                int textColor = draftPanel4.textColor;
                layout.setPadding(dp, draftPanel4.dp(4), draftPanel4.dp(6), draftPanel4.dp(4));
                // The input row is drawn as a card: padded, on a rounded cardColor background with
                // radius 14.
                layout.setBackground(draftPanel4.roundedBackground(draftPanel4.cardColor, 14));
                // While recording, the mic turns into a ■ stop button on a fixed background color,
                // and the same kind 3 action then stops recording instead of starting it.
                boolean z2 = draftPanel4.state == ComposeState.RECORDING;
                layout.addView(draftPanel4.buildIconButton(z2 ? "■" : "🎤",
                        z2 ? "Stop and draft" : "Speak your instruction", z2 ? -2024120 : draftPanel4.buttonColor,
                        z2 ? -1 : textColor, new PanelActions(draftPanel4, 3)));
                TextView textView2 = new TextView(layout.getContext());
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                textView2.setPadding(draftPanel4.dp(8), 0, draftPanel4.dp(8), 0);
                textView2.setMaxLines(3);
                // TruncateAt.START keeps the end of long input visible, which is where the ▏ caret
                // is drawn.
                textView2.setEllipsize(TextUtils.TruncateAt.START);
                if (z2) {
                    // Elapsed seconds use integer division, so 2,900 ms since startTime shows 2s.
                    // The value is only recomputed when the row is rebuilt.
                    textView2.setText("● Listening " + (System.currentTimeMillis() - draftPanel4.recorder.startTime) / 1000 + "s · tap ■ when done");
                    textView2.setTextColor(-2024120);
                } else if (inputBuffer.length() == 0) {
                    // Empty input shows the current mode's example text from modeExamples, in the
                    // muted color.
                    textView2.setText((CharSequence) MapsKt.getValue((Map) DraftPanel.modeExamples, draftPanel4.mode));
                    textView2.setTextColor(draftPanel4.mutedColor);
                } else {
                    textView2.setText(inputBuffer + "▏");
                    textView2.setTextColor(textColor);
                }
                layout.addView(textView2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                // There is no Draft button while recording; the stop button takes its place as the
                // way to finish.
                if (!z2) {
                    layout.addView(draftPanel4.buildPrimaryButton("Draft", new PanelActions(draftPanel4, 4)));
                }
                return Unit.INSTANCE;
            }
        }
        return Unit.INSTANCE;
    }
}
