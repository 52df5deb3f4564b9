/*
 * Optional chat reading. While the user has it switched on in the accessibility settings, the Z
 * panel's Reply mode inside WhatsApp asks readChat for the messages on screen: the biggest
 * scrollable list in the active window, its text leaves without times and dates, the last 40.
 * Nothing is read at any other time; events are ignored.
 */
package com.garvodor.keyboard.reader

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.action.DispatchTask
import app.action.InputPickerTask
import app.api.DraftUtils
import kotlin.jvm.internal.Ref

class ChatReaderService : AccessibilityService() {

    override fun onServiceConnected() {
        connected = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun readWindow(): List<String> {
        val root = rootInActiveWindow ?: return emptyList()
        val mostChildren = Ref.IntRef()
        val chat = Ref.ObjectRef<AccessibilityNodeInfo>()
        walk(root, DispatchTask(mostChildren, chat, 3))
        val leaves = ArrayList<AccessibilityNodeInfo>()
        walk(chat.element ?: return emptyList(), InputPickerTask(1, leaves))
        return leaves.map { it.text.toString().trim() }.takeLast(40)
    }

    private fun walk(node: AccessibilityNodeInfo, visit: (AccessibilityNodeInfo) -> Any?) {
        visit(node)
        for (i in 0 until node.childCount) node.getChild(i)?.let { walk(it, visit) }
    }

    companion object {
        /** The apps whose chats are read: WhatsApp and WhatsApp Business. */
        @JvmField
        val chatApps = setOf("com.whatsapp", "com.whatsapp.w4b")

        /** Lines that are not messages: times, dates, and day headers such as "Today". */
        @JvmField
        val skipRegex = Regex(
            "(?i)\\d{1,2}[:.]\\d{2}(\\s?[ap]\\.?m\\.?)?|\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4}|today|yesterday" +
                "|(\\d{1,2} )?(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*( \\d{1,2})?,?( \\d{4})?"
        )

        private var connected: ChatReaderService? = null

        @JvmStatic
        fun isServiceEnabled(context: Context): Boolean = DraftUtils.isAccessibilityServiceEnabled(context)

        /** The chat on screen, oldest first; empty while the service is not connected. */
        @JvmStatic
        fun readChat(): List<String> = connected?.readWindow() ?: emptyList()
    }
}
