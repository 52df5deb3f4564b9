/*
 * Builds the app's single setup screen in code and rebuilds it from scratch on every render call.
 * Each render picks a stage: an optional update notice, then a consent gate, then email-and-code
 * sign-in, then plan status with a setup checklist. State lives in a few fields plus shared
 * preferences (consent, token, email, reply style), and each button changes one of these and
 * renders again. Network calls run on plain threads and return through runOnUiThread before
 * touching fields or views. Resume, window focus and permission results all re-render, so the
 * checklist follows system settings.
 */
package com.garvodor.keyboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.garvodor.keyboard.reader.ChatReaderService
import app.action.DispatchTask
import app.action.MainActivityTask
import app.action.RequestTask
import app.api.KeyboardApi
import app.api.TokenStore
import org.json.JSONObject

/**
 * The setup screen a user sees when they open the app.
 *
 * Not signed in: enter the email used for the Z plan, get a 6-digit code, done.
 * Signed in: shows the user's plan and usage, then the setup steps (turn on the
 * keyboard, make it the default, mic permission, optional chat reading).
 */
class MainActivity : Activity() {
    /**
     * Plan response from fetchMe. It stays null until a fetch succeeds, and sign-out resets it to
     * null; while it is null, the screen shows lastPlanMessage or a "checking" line.
     */
    @JvmField var planJson: JSONObject? = null
    /**
     * Set by the background update check. When it is non-null, render shows a download notice
     * above everything, even before consent.
     */
    @JvmField var updateJson: JSONObject? = null
    /**
     * True while a runTask call is in flight. button() reads it to disable every button, render
     * swaps labels to "Sending…" or "Checking…", and runTask returns early so a second tap cannot
     * start a parallel request.
     */
    @JvmField var busy = false
    val prefsStore by lazy { TokenStore(this) }
    val api by lazy { KeyboardApi(this) }
    /**
     * Error text from the last failed plan fetch, shown in place of the plan line; it is cleared
     * when a plan arrives.
     */
    @JvmField var lastPlanMessage = ""
    /**
     * Non-empty means a code was requested for this address, so render shows the code field
     * instead of the send button. It is cleared on successful sign-in, on "Use another email" and
     * on sign-out.
     */
    @JvmField var pendingEmail = ""
    /**
     * Checklist snapshot taken at each render and compared when the window regains focus.
     */
    private var lastKeyboardState = ""

    lateinit var contentLayout: LinearLayout

    /**
     * Only the scrolling container is built here; its content comes from render, which onResume
     * calls. The update check runs on a background thread and triggers a render only when it
     * returns an update.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val inset = toPixels(24)
            setPadding(inset, toPixels(36), inset, toPixels(32))
            isFocusableInTouchMode = true
        }
        setContentView(ScrollView(this).apply {
            addView(contentLayout)
            setBackgroundColor(Color.WHITE)
        })

        // Check for an app update on every open.
        Thread { updateJson = api.checkForUpdate(); runOnUiThread { if (updateJson != null) render() } }.start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Any permission answer re-renders, so the mic step reflects the new grant.
        render()
    }

    override fun onResume() {
        super.onResume()
        // The cached state renders first. When a token is stored, loadState fetches the plan on a
        // background thread and renders again once it answers.
        render()
        // Refresh plan status when we come back
        if ((prefsStore.prefs.getString("token", "") ?: "").isNotEmpty()) Thread { loadState() }.start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Comparing snapshots avoids a full rebuild on every focus gain, which would replace the
        // text fields and drop what the user has typed.
        super.onWindowFocusChanged(hasFocus)
        // Re-render when the keyboard/permission situation changes (user toggled
        // the IME in Settings or granted the mic) so the checklist updates live.
        if (hasFocus && computeKeyboardState() != lastKeyboardState) render()
    }

    /** Rebuilds the whole screen based on the current screen state. */
    fun render() {
        // Recorded before building, so onWindowFocusChanged re-renders only after one of the four
        // checks actually changes.
        lastKeyboardState = computeKeyboardState()
        // Every render starts from an empty layout; views are never updated in place.
        contentLayout.removeAllViews()

        // App mark
        contentLayout.addView(TextView(this).apply {
            text = "Z"
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            textSize = 28f
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF5B3DF5.toInt(), 0xFF8B5CF6.toInt(), 0xFFFF5CA8.toInt())
            ).apply { cornerRadius = toPixels(18).toFloat() }
        }, LinearLayout.LayoutParams(toPixels(60), toPixels(60)))

        contentLayout.addView(heading("Acme AI Keyboard", 25f, 16))

        // Shown before the consent gate.
        updateJson?.let { update ->
            contentLayout.addView(heading("Update ready: ${update.optString("version_name")}", 16f, 18))
            contentLayout.addView(body("A newer Acme AI Keyboard is available. Download it, open it, and tap Update."))
            // Opens the url field from the update check. optString gives "" when the field is
            // missing.
            contentLayout.addView(button("Download update") { openUrl(update.optString("url")) })
        }

        // Consent gate, shown before any plan/sign-in screen. "I agree" records consent.
        if (prefsStore.prefs.getInt("consent", 0) < 1) {
            // Consent is an int preference. Any value below 1, including the default 0 when it is
            // missing, keeps the user on this stage.
            contentLayout.addView(body(
                "Tell Z what to say, by voice or typing, in any Indian language. " +
                "Z drafts the reply in your client's language. You check it and press Send yourself."
            ))
            contentLayout.addView(heading("What Z reads and sends", 17f, 18))
            listOf(
                "Only when you tap Draft in the Z panel: your instruction (voice or typing) and, " +
                    "for Reply, the message you copied; for Rewrite or Translate, the text you " +
                    "selected or the text in the box.",
                "Only if you turn on WhatsApp reading: when you tap Draft in Reply mode inside " +
                    "WhatsApp, the last 40 messages of the chat on your screen.",
                "These go to the Z server (service.example, India) and to our AI service " +
                    "providers (a language AI and, for voice, speech-to-text), only to make the " +
                    "draft. The server keeps no chat text and no drafts: only usage numbers.",
                "Z never sends a message by itself, and never works in password or OTP fields.",
            ).forEach { contentLayout.addView(body("•  $it")) }
            contentLayout.addView(link("Read the privacy policy") {
                openUrl("https://service.example/privacy")
            })
            contentLayout.addView(button("I agree, continue") {
                // Storing 1 lets the next render pass the gate; nothing on this screen sets it
                // back.
                prefsStore.prefs.edit().putInt("consent", 1).apply()
                render()
            })
            // Returning here keeps sign-in and setup hidden until consent is recorded.
            return
        }

        val token = prefsStore.prefs.getString("token", "")
        // A null or empty token means signed out, which gives the two-part sign-in flow.
        if (token.isNullOrEmpty()) {
            // --- Step 1: sign in with the Z plan email ---
            contentLayout.addView(body(
                "Sign in with your email. Use the same email as your Z plan on service.example."
            ))
            val emailInput = EditText(this).apply {
                hint = "you@company.com"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                // Prefill uses the address awaiting a code first, then the email stored at the
                // last sign-in.
                setText(pendingEmail.ifEmpty { prefsStore.prefs.getString("email", "") ?: "" })
            }
            contentLayout.addView(emailInput, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // Both halves share this screen: an empty pendingEmail asks for the address, a set one
            // asks for the code.
            if (pendingEmail.isEmpty()) {
                contentLayout.addView(button(if (busy) "Sending…" else "Send me a code") {
                    // The field is read when the button is clicked, not at render time, so edits
                    // made after render are used.
                    startSignIn(emailInput.text.toString())
                })
            } else {
                contentLayout.addView(body("We sent a 6-digit code to $pendingEmail. It works for 10 minutes."))
                val codeInput = EditText(this).apply {
                    hint = "6-digit code"
                    inputType = InputType.TYPE_CLASS_NUMBER
                }
                contentLayout.addView(codeInput, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                contentLayout.addView(button(if (busy) "Checking…" else "Sign in") {
                    finishSignIn(codeInput.text.toString())
                })
                contentLayout.addView(link("Use another email") {
                    // Clearing pendingEmail returns to the email step; any code already sent is
                    // simply not used.
                    pendingEmail = ""
                    render()
                })
            }

            contentLayout.addView(link("No plan yet? Start the 7-day trial") {
                openUrl("https://service.example/plans?utm_source=keyboard_app&utm_medium=app&utm_campaign=start_trial")
            })
            return
        }

        // --- Step 2: plan + setup ---
        val plan = planJson
        // Chooses the plan line in this order: a stored error when no plan is loaded, a
        // placeholder while loading, usage when can_draft is true, otherwise the server message or
        // a fallback. For example, plan_name "Pro", drafts_used 12, drafts_limit 100 and an empty
        // period_end give "Pro · 12 of 100 drafts used".
        val planInfo = when {
            plan == null && lastPlanMessage.isNotEmpty() -> lastPlanMessage
            plan == null -> "Checking your plan…"
            plan.optBoolean("can_draft") -> {
                val name = plan.optString("plan_name")
                val used = plan.optInt("drafts_used")
                val limit = plan.optInt("drafts_limit")
                // Only the first 10 characters of period_end are kept. An absent field gives "",
                // which drops the "until" part.
                val until = plan.optString("period_end").take(10)
                "$name · $used of $limit drafts used" + if (until.isNotEmpty()) " · until $until" else ""
            }
            else -> plan.optString("message").ifEmpty { "Choose a plan to start using Z." }
        }
        // The heading shows the email stored at sign-in, or nothing if none is stored.
        contentLayout.addView(heading(prefsStore.prefs.getString("email", "") ?: "", 16f, 18))
        contentLayout.addView(body(planInfo))
        contentLayout.addView(link("Manage plan and devices") {
            openUrl("https://service.example/plans?utm_source=keyboard_app&utm_medium=app&utm_campaign=manage_plan")
        })

        // Step 1: keyboard enabled
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // This step counts as done when any enabled input method belongs to this package.
        val enabled = imm.enabledInputMethodList.any { it.packageName == packageName }
        addSetupStep(
            done = enabled,
            title = "Turn on Acme AI Keyboard",
            description = "Settings \u2192 Acme AI Keyboard \u2192 on. Android warns about every keyboard: Z only uses what you ask it to draft, and never sends."
        ) { MainActivityTask(this, 17).invoke() }

        // Step 2: keyboard selected as default
        val defaultImeIsGarvodor = Settings.Secure.getString(contentResolver, "default_input_method")
            ?.startsWith("$packageName/") == true
        // The secure setting holds the default keyboard as "package/service". Matching the package
        // plus a slash avoids counting a package whose name merely starts with this one, and a
        // missing setting gives null, which counts as not default.
        addSetupStep(
            done = defaultImeIsGarvodor,
            title = "Make it your keyboard",
            description = "On the keyboard, 🌐 switches back to your old keyboard."
        ) { DispatchTask(this, imm, 1).invoke() }

        // Step 3: mic permission (needed for voice instructions)
        val micGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // The request code is not checked; onRequestPermissionsResult re-renders for any result.
        addSetupStep(
            done = micGranted,
            title = "Allow the mic (for voice instructions)",
            description = "The mic is used only while you hold the mic button in the Z panel."
        ) { MainActivityTask(this, 18).invoke() }

        // Step 4 (optional): WhatsApp chat reading.
        // Never required: copying a message always works without it.
        val chatReadingOn = ChatReaderService.isServiceEnabled(this)
        // Chat reading counts as done when the reader service is enabled; the step is never needed
        // to reach the other steps.
        addSetupStep(
            done = chatReadingOn,
            title = "Optional: read the WhatsApp chat",
            description = "Lets Z read the open WhatsApp chat when you tap Draft in Reply " +
                "mode, so replies use the whole conversation. Without it, Z uses the message " +
                "you copy."
        ) { MainActivityTask(this, 19).invoke() }

        // Default reply style, used as the panel's starting point
        // (the user can still switch in the panel).
        contentLayout.addView(heading("Reply style", 17f, 22))
        contentLayout.addView(body("The Z panel starts with this. You can change it there too."))
        contentLayout.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // A missing preference falls back to "formal", so Formal is highlighted on first run.
            val current = prefsStore.prefs.getString("reply_style", "formal") ?: "formal"
            // The first value of each pair is what gets stored, and the empty key stands for "All
            // 3". Comparing it with the stored value highlights exactly one chip.
            listOf("short" to "Short", "formal" to "Formal", "friendly" to "Friendly", "" to "All 3").forEach { (key, label) ->
                val selected = current == key
                addView(TextView(this@MainActivity).apply {
                    text = label
                    gravity = Gravity.CENTER
                    setPadding(toPixels(12), toPixels(8), toPixels(12), toPixels(8))
                    setTextColor(if (selected) Color.WHITE else 0xFF0B0F19.toInt())
                    background = GradientDrawable().apply {
                        setColor(if (selected) 0xFF5B3DF5.toInt() else 0xFFF0EEFB.toInt())
                        cornerRadius = toPixels(18).toFloat()
                    }
                    setOnClickListener {
                        // Saving and then re-rendering moves the highlight to the tapped chip.
                        prefsStore.prefs.edit().putString("reply_style", key).apply()
                        render()
                    }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    rightMargin = toPixels(8)
                })
            }
        })

        // A scratch field so the user can try the keyboard inside the app.
        contentLayout.addView(heading("Try it", 17f, 22))
        // This field is not read or saved anywhere; each render replaces it with an empty one.
        contentLayout.addView(EditText(this).apply {
            hint = "Tap here, then the Z button on the keyboard"
            minLines = 3
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        contentLayout.addView(link("Privacy policy") {
            openUrl("https://service.example/privacy")
        })
        contentLayout.addView(link("Sign out of this phone") {
            // Clears the token through TokenStore and resets the in-memory plan and pending email,
            // so the next render falls back to the email step.
            prefsStore.clearTokenOnly()
            planJson = null
            pendingEmail = ""
            render()
        })
        // The version label is fixed text, not read from the package.
        contentLayout.addView(body("Version 1.1.0").apply {
            setPadding(0, toPixels(16), 0, 0)
        })
    }

    /** Snapshot of the setup checklist, used to notice when it changes. */
    private fun computeKeyboardState(): String {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The same four checks render uses for the checklist, in the same order.
        val parts = listOf(
            imm.enabledInputMethodList.any { it.packageName == packageName },
            Settings.Secure.getString(contentResolver, "default_input_method")
                ?.startsWith("$packageName/") == true,
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
            ChatReaderService.isServiceEnabled(this),
        )
        // joinToString gives, for example, "true, false, true, false", so a change in any single
        // check gives a different string.
        return parts.joinToString()
    }

    /**
     * Adds one checklist entry. A finished step gets a check mark and a green title, and its
     * description is left out.
     */
    private fun addSetupStep(done: Boolean, title: String, description: String, action: () -> Unit) {
        contentLayout.addView(heading("${if (done) "✓  " else "○  "}$title", 17f, 22).apply {
            if (done) setTextColor(0xFF15803D.toInt())
        })
        if (!done) {
            contentLayout.addView(body(description))
            action()
        }
    }

    private fun startSignIn(email: String) {
        val cleanEmail = email.trim()
        // The only check is for "@": "a@b" passes, while "ab" shows a toast and makes no network
        // call.
        if (!cleanEmail.contains("@")) {
            Toast.makeText(this, "Enter a valid email.", Toast.LENGTH_SHORT).show()
            return
        }
        runTask({
            // Runs on runTask's background thread. Returning null marks success; any other value
            // becomes the error toast text.
            val reply = api.requestOtp(cleanEmail)
            val error = if (reply.optString("status") == "ok") null
                else reply.optString("message").ifEmpty { "Could not send the code. Try again." }
            error
        }, onSuccess = {
            pendingEmail = cleanEmail
        })
    }

    private fun finishSignIn(code: String) {
        val cleanCode = code.trim()
        // Only a minimum length is checked: "12345" is rejected here, and any longer input goes to
        // the server.
        if (cleanCode.length < 6) {
            Toast.makeText(this, "Enter the 6-digit code from your email.", Toast.LENGTH_SHORT).show()
            return
        }
        runTask({
            val result = api.verifyOtp(pendingEmail, cleanCode)
            // Success needs both status "ok" and a non-empty token; if either is missing, the
            // generic error is returned.
            if (result.optString("status") != "ok" || result.optString("token").isNullOrEmpty()) {
                "Could not sign in. Check the code and try again."
            } else {
                // Token and email are written in one edit, so the next render moves to the plan
                // stage with the email as its heading.
                prefsStore.prefs.edit()
                    .putString("token", result.optString("token"))
                    .putString("email", pendingEmail)
                    .apply()
                null
            }
        }, onSuccess = {
            pendingEmail = ""
            // The plan stage needs the plan, which otherwise loads only on the next resume.
            Thread { loadState() }.start()
        })
    }

    private fun loadState() {
        // fetchMe runs on the calling thread, which is the background thread started in onResume.
        // Fields and views are touched only inside runOnUiThread.
        val outcome = api.fetchMe()
        runOnUiThread {
            if (outcome.my != null) {
                planJson = outcome.my
                lastPlanMessage = ""
            } else {
                // A signedOut outcome resets the token and the loaded plan before the message
                // below is set.
                if (outcome.signedOut) {
                    // Token is stale: drop it.
                    prefsStore.clearTokenOnly()
                    planJson = null
                    lastPlanMessage = ""
                }
                lastPlanMessage = outcome.planError.ifEmpty { "Plan status unavailable." }
            }
            // The screen re-renders while a token is still stored, and after a stale one is
            // dropped, so the sign-in step replaces the plan.
            if (prefsStore.token.isNotEmpty() || outcome.signedOut) render()
        }
    }

    /** Runs a login/OTP API call off the main thread, then re-renders. */
    private fun runTask(task: () -> Any?, onSuccess: () -> Unit) {
        // Ignores a new task while one is running, so repeated taps send one request.
        if (busy) return
        busy = true
        // Rendering before the thread starts shows disabled buttons and the "…" labels while the
        // call runs.
        render()
        Thread {
            val result = task()
            // Back on the main thread, busy is cleared before onSuccess and render, so the rebuilt
            // buttons are enabled again.
            runOnUiThread {
                busy = false
                if (result == null) {
                    onSuccess()
                } else {
                    Toast.makeText(this, result.toString(), Toast.LENGTH_LONG).show()
                }
                render()
            }
        }.start()
    }

    /**
     * The Java sign-in and sign-out steps' form of runTask: RequestTask runs [step] on a plain
     * thread, and ResultRenderer then clears busy and runs [next] or shows the error.
     */
    fun runBusyTask(step: () -> Any?, next: () -> Any?) {
        if (busy) return
        busy = true
        render()
        Thread { RequestTask(step, this, next).invoke() }.start()
    }

    fun openUrl(url: String) {
        // Any failure to start a viewer is caught, so tapping a link never crashes the screen.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // no browser available
        }
    }

    private fun heading(text: String, size: Float, topMarginDp: Int): TextView = TextView(this).apply {
        this.text = text
        textSize = size
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(0xFF0B0F19.toInt())
        // The top padding, given in dp, serves as the gap above the heading.
        setPadding(0, toPixels(topMarginDp), 0, toPixels(4))
    }

    fun body(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 15f
        setTextColor(0xFF5B6577.toInt())
        setLineSpacing(0f, 1.15f)
        setPadding(0, 0, 0, toPixels(8))
    }

    fun button(text: String, onClick: () -> Unit): Button = Button(this).apply {
        this.text = text
        isAllCaps = false
        setTextColor(Color.WHITE)
        // busy is read when the button is built. render rebuilds every button after busy changes,
        // so the enabled state stays in step.
        isEnabled = !busy
        background = GradientDrawable().apply {
            setColor(0xFF5B3DF5.toInt())
            cornerRadius = toPixels(24).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, toPixels(48)
        ).apply { topMargin = toPixels(6); bottomMargin = toPixels(4) }
        setOnClickListener { onClick() }
    }

    private fun link(text: String, onClick: () -> Unit): TextView = TextView(this).apply {
        this.text = text
        setTextColor(0xFF5B3DF5.toInt())
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, toPixels(10), 0, toPixels(10))
        setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result. For example, 24 dp
     * at density 2.75 is 66.0, giving 66 px, and 18 dp at 2.75 is 49.5, giving 49.
     */
    private fun toPixels(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
