package com.obsafen.writer.nat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the app as a user does, under Robolectric: it starts [MainActivity] as the launcher would and
 * reads and acts on Compose's semantics in every window (the activity, dialogs, sheets, menus).
 * The outside APIs answer from the replacement server in stubs/server, started once per run.
 */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    companion object {
        /** Base URL of the replacement server; the `writer.api` setting points the app at it. */
        val api: String by lazy { ApiServer().start().also { System.setProperty("writer.api", it) } }

        fun start(): AppDriver {
            api
            // The host empties the main looper between tests, dropping the posts Compose's main dispatcher
            // waits on; it then never posts again and nothing recomposes. Forget them and post anew.
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            for (f in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch"))
                AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(ui, false)
            ui.dispatch(EmptyCoroutineContext, Runnable {})
            // Frames come 16 ms apart, as on a device: a popup that asks for a frame after every frame
            // (an open menu) would otherwise keep the looper busy at one instant for ever.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            // Store remembers what it wrote for the life of the process; a start is a new process
            // whose app files are the test's own.
            (Store::class.java.getDeclaredField("written").apply { isAccessible = true }.get(Store) as MutableMap<*, *>).clear()
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { idle() }
        }
    }

    /**
     * Lets the main looper run frames and posted work for [millis] of its clock, laying out every
     * window as a drawn frame would (Compose lays out in the draw pass, which the host skips).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(millis: Long = 200) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            roots().forEach { it.measureAndLayoutForTest() }
            left -= 20
        }
    }

    /** Idles until [condition] holds (IO coroutines run on real threads), or fails after [seconds]. */
    fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; on screen: ${texts()}")
            Thread.sleep(20)
            idle(40)
        }
    }

    /** Closes the activity and starts it again, as after the process was killed and restarted. */
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        return start()
    }

    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.toList().filter { it.isAttachedToWindow }.forEach(::walk)
        return found
    }

    /** Every semantics node on screen, unmerged (each text its own node), topmost window last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        all
    }

    private fun SemanticsNode.strings(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** All texts on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.strings() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** The last (topmost) node showing [text] (exactly, or as a part with [partial]). */
    fun node(text: String, partial: Boolean = false): SemanticsNode =
        nodes().lastOrNull { n -> n.strings().any { if (partial) it.contains(text) else it == text } }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")

    /** Clicks the node showing [text], or its nearest clickable ancestor. */
    fun click(text: String, partial: Boolean = false) {
        var n: SemanticsNode? = node(text, partial)
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("\"$text\" is not clickable")
        action()
        idle()
    }

    /** Long-clicks the node showing [text], or its nearest long-clickable ancestor. */
    fun longClick(text: String, partial: Boolean = false) {
        var n: SemanticsNode? = node(text, partial)
        while (n != null && SemanticsActions.OnLongClick !in n.config) n = n.parent
        (n?.config?.getOrNull(SemanticsActions.OnLongClick)?.action ?: throw AssertionError("\"$text\" has no long click"))()
        idle()
    }

    /** The editable text fields on screen, in tree order. */
    fun fields(): List<SemanticsNode> = nodes().filter { SemanticsActions.SetText in it.config }

    /** Replaces the text of [field] as typing would. */
    fun type(field: SemanticsNode, text: String) {
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** Types into the field whose label, placeholder or text shows [label]. */
    fun type(label: String, text: String, partial: Boolean = false) {
        val field = fields().lastOrNull { f ->
            val all = f.strings() + f.children.flatMap { it.strings() }
            all.any { if (partial) it.contains(label) else it == label }
        } ?: throw AssertionError("no field \"$label\": ${texts()}")
        type(field, text)
    }

    fun select(field: SemanticsNode, range: TextRange) {
        field.config[SemanticsActions.RequestFocus].action?.invoke()
        field.config[SemanticsActions.SetSelection].action!!(range.start, range.end, false)
        idle()
    }

    /** Sends a key press to the focused view, as a hardware keyboard would. */
    fun key(code: Int) {
        activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /** Answers the system picker (open/save document, get content) that the app started last, as the user would. */
    fun answerPicker(result: Uri?): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker was started")
        shadowOf(activity).receiveResult(
            started.intent,
            if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            result?.let { Intent().setData(it) },
        )
        idle()
        return started.intent
    }

    /** Touches the node showing [text] as a finger would: down at its centre, a move by [dx], [dy] in
     *  steps, a hold of [hold] ms, then up (a tap, a long press or a drag). */
    fun touch(text: String, hold: Long = 0, dx: Float = 0f, dy: Float = 0f) {
        idle(300)
        var n = node(text)
        while (n.boundsInWindow.isEmpty) n = n.parent ?: break  // an empty text has no size: touch what holds it
        val c = n.boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            .also { activity.window.decorView.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, c.x, c.y)
        if (dx != 0f || dy != 0f) for (k in 1..10) { idle(20); send(MotionEvent.ACTION_MOVE, c.x + dx * k / 10, c.y + dy * k / 10) }
        // Gesture timeouts run on real time, so a hold waits on both clocks.
        repeat((hold / 20).toInt()) { Thread.sleep(20); idle(20) }
        send(MotionEvent.ACTION_UP, c.x + dx, c.y + dy)
        idle()
    }

    fun finish(): Activity = activity.also {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
