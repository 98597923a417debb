/*
 * Robolectric unit tests that pin down what a set of small helpers produce: modifier builders, a
 * composed clickable, bit iteration, a text offset cache, elevation animation, flow collectors and
 * lambdas, a data store update and a latest-only flow transform. Each test builds fresh inputs,
 * calls one helper, and compares its whole output with a value written out by hand. That
 * comparison works because the element records are data classes. The coroutine tests run under
 * runTest, whose virtual clock finishes delays at once and makes currentTime measure how long an
 * animation waited.
 */
package unnamed

import android.text.StaticLayout
import android.text.TextPaint
import android.view.KeyEvent
import android.view.KeyEvent.*
import androidx.compose.foundation.*
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    private val base = object : UiModifier {}
    private val src = MutableInteractions()
    private val click = NoArgFunction { null }
    private val role = SemanticRole("button")
    private val shape = OutlineShape("round")

    /**
     * Builds the expected element list, the base first and then the added elements, which is the
     * flat list that then produces when it joins modifiers.
     */
    private fun after(vararg added: UiModifier) = listOf(base, *added)

    @Test
    fun modifierHelpers() {
        val ind = NodeIndication()
        assertEquals(after(BackgroundElement(7L, shape)), Modifiers.background(base, 7L, shape).elements)
        // With mask 0 every passed argument is kept. With mask 0x10 on the next line, the passed
        // role is replaced by null.
        assertEquals(after(ClickableElement(src, ind, false, false, null, role, click)), Modifiers.clickable(base, src, ind, false, role, click, 0).elements)
        assertEquals(after(ClickableElement(src, null, false, true, null, null, click)), Modifiers.clickable(base, src, null, true, role, click, 0x10).elements)
        // The short overload takes only a label and a callback, so the expected element has no
        // source, no indication, local indication on and clicks enabled.
        assertEquals(after(ClickableElement(null, null, true, true, "open", null, click)), Modifiers.clickable(base, "open", click).elements)
        assertEquals(after(FocusableElement(src)), Modifiers.focusable(base, true, src).elements)
        // When focusable is false, no element is added and the list holds only the base.
        assertEquals(after(), Modifiers.focusable(base, false, src).elements)
        val keys = listOf(KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER, KEYCODE_SPACE, KEYCODE_TAB)
        // Key down on DPAD center, Enter, numpad Enter or Space counts as a click, but Tab does
        // not.
        assertEquals(listOf(true, true, true, true, false), keys.map { Modifiers.isClick(KeyEvent(ACTION_DOWN, it)) })
        val (state, fling, bring) = Triple(ScrollableModel(), FlingConfig(), BringIntoViewConfig())
        for ((o, clip) in listOf(ScrollOrientation.Vertical to ScrollClipShapes.vertical, ScrollOrientation.Horizontal to ScrollClipShapes.horizontal)) {
            val scroll = ScrollingContainerElement(bring, fling, src, o, state, true, false)
            // For each orientation, that orientation's clip shape is expected ahead of the scroll
            // element.
            assertEquals(after(ClipElement(clip), scroll), Modifiers.scrollingContainer(base, state, o, true, fling, src, false, bring).elements)
        }
    }

    @Test
    fun composedClickSharesOneSource() {
        val composer = UiComposer()
        val ind = object : IndicationSpec {}
        val factory = ComposedClickable(ind, false, role, click)
        // The factory runs twice against one composer. The first element of each run carries the
        // interaction source that run used.
        val runs = List(2) { (factory.invoke(null, composer, 0) as UiModifier).elements }
        val shared = (runs[0][0] as IndicationModifierElement).interactionSource
        val clicks = ClickableElement(shared, null, false, false, null, role, click)
        // Both runs must hold the very same source, so the second run reuses the one remembered by
        // the first.
        assertEquals(List(2) { listOf(IndicationModifierElement(shared, ind), clicks) }, runs)
        // A depth of zero shows that every group the factory opened was closed again. A null
        // indication leaves the modifier unchanged.
        assertEquals(0, composer.depth)
        assertSame(base, Indications.indication(base, src, null))
    }

    @Test
    fun bitIterationOrder() = runTest {
        val out = mutableListOf<Long>()
        val sink = object : BitSink { override suspend fun put(value: Long) { out += value } }
        // Worked case: the extra values 9 and 3 come first, in array order. Low bits 0, 2 and 63
        // then give 100, 102 and 163. High bits 0 and 63 add a further 64, giving 164 and 227.
        BitIterationJob(BitSetSource(100, 5L or Long.MIN_VALUE, 1L or Long.MIN_VALUE, longArrayOf(9, 3))).run(sink)
        // With base 0 and only high bit 1 set, the single value is 64 + 1 = 65. The null extra
        // array adds nothing.
        BitIterationJob(BitSetSource(0, 0, 2, null)).run(sink)
        assertEquals(listOf(9L, 3L, 100L, 102L, 163L, 164L, 227L, 65L), out)
    }

    @Test
    fun offsetCache() = runTest {
        val text = "ab\u05d0\u05d1"
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(), 1000).build()
        val start = layout.getPrimaryHorizontal(2)
        val cache = OffsetCache(TextLayoutWrapper(layout))
        assertEquals(start, cache.horizontalPosition(2, false, false, true))
        // Writing -1 into total plants a value that only a cache could return. With the third flag
        // true the position is computed again; with it false the planted -1 comes back.
        cache.total = -1f
        assertEquals(start, cache.horizontalPosition(2, false, true, true))
        cache.total = -1f
        assertEquals(-1f, cache.horizontalPosition(2, false, false, true))
        // With the last flag false the secondary position is expected rather than the primary one.
        assertEquals(layout.getSecondaryHorizontal(2), cache.horizontalPosition(2, false, false, false))
        // Each delta passes through the handler before it is added: 4 / 2 + 2 / 2 = 3.
        val deltas = OffsetCache(0, DeltaHandler { it / 2 })
        deltas.addDelta(4f)
        deltas.addDelta(2f)
        assertEquals(3f, deltas.total)
    }

    @Test
    fun animateElevation() = runTest {
        // Returns the virtual time the animation took. Each animated frame waits 16 ms, so the
        // result divided by 16 is the frame count.
        suspend fun elapsed(from: Float, run: Boolean = true, cancel: UserAction? = null, to: Float = 8f): Long {
            val value = AnimatedValue(Dimension(from))
            val begin = currentTime
            value.animateElevation(to, ElevationValues(Dimension(0f), Dimension(4f), Dimension(6f)), run, cancel)
            assertEquals(Dimension(to), value.valueState.value)
            return currentTime - begin
        }
        // The value is already at the target, so no time passes.
        assertEquals(0L, elapsed(0f, to = 0f))
        // With run false the value jumps straight to the target.
        assertEquals(0L, elapsed(0f, run = false))
        // A press animates over 7 frames.
        assertEquals(7 * 16L, elapsed(0f, cancel = PressAction(0L)))
        // An action of an unknown kind snaps at once.
        assertEquals(0L, elapsed(0f, cancel = object : UserAction {}))
        // With no action, starting from 0 (the pressed elevation) takes 9 frames, and starting
        // from the hovered 4 takes 8.
        assertEquals(9 * 16L, elapsed(0f))
        assertEquals(8 * 16L, elapsed(4f))
        // Starting from 2, which matches none of the three elevations, the value snaps.
        assertEquals(0L, elapsed(2f))
    }

    @Test
    fun connectionCollectorKinds() = runTest {
        val flag = MutableStateFlow(false)
        val same = MutableStateFlow<Any?>({ x: Any?, y: Any? -> x == 1 && y == 2 })
        // With kind 0, flag is expected to follow each emitted boolean.
        val compare = ConnectionCollector(flag, ConfigHolder({ 1 }, MutableStateFlow<Any?>(2)), same, 0)
        compare.emit(true)
        assertTrue(flag.value)
        compare.emit(false)
        assertFalse(flag.value)
        val out = mutableListOf<Any?>()
        val small: suspend (Any?) -> Any? = { (it as Int) < 3 }
        val dropping = ConnectionCollector(FlagHolder(), FlowCollector<Any?> { out.add(it) }, small, 1)
        // With kind 1, leading values are dropped while small holds. So 1 and 2 are dropped, 5
        // passes, and the later 1 passes too even though it is small.
        for (v in listOf(1, 2, 5, 1)) dropping.emit(v)
        val items = MutableStateFlow<Any?>(listOf(1))
        val shown = MutableStateFlow<Any?>(false)
        val events = Channel<Any?>(9)
        val send = ConnectionCollector(items, shown, events)
        send.emit(EventValue("x"))
        // While items holds a single entry, the emit neither changes shown nor sends anything.
        assertEquals(false, shown.value)
        items.value = listOf(1, 2)
        send.emit(EventValue("y"))
        // Once items holds two entries, shown turns true and only "y" reaches the channel.
        assertEquals(listOf(true, "y", null), listOf(shown.value, events.tryReceive().getOrNull(), events.tryReceive().getOrNull()))
        // The collector sees the coroutine name io, so the emit runs in the given context.
        ConnectionCollector(FlowCollector { out.add(it to currentCoroutineContext()[CoroutineName]) }, CoroutineName("io")).emit(0)
        assertEquals(listOf(5, 1, 0 to CoroutineName("io")), out)
    }

    @Test
    fun connectionLambdaKinds() = runTest {
        val made = mutableListOf<Connection>()
        val block: suspend (Any?) -> Any? = { Connection().also { made += it } }
        // Kind 0 returns the block's connection, and the test expects that connection closed. Kind
        // 1 returns Unit and leaves its connection open.
        val closed = ConnectionLambda(block, 0)(null)
        assertSame(made[0], closed)
        assertEquals(Unit, ConnectionLambda(block, 1)(null))
        assertEquals(listOf(true, false), made.map { it.status.closed.get() })
    }

    @Test
    fun dataStoreInitializerUpdateData() = runTest {
        val (lock, done, data) = Triple(Mutex(), FlagHolder(), MutableStateFlow(1))
        val writes = mutableListOf<Int>()
        val storage = object : LocalDataStore<Int> { override suspend fun writeData(value: Int, flag: Boolean) { writes += value } }
        val init = DataStoreInitializer(lock, done, data, storage)
        // The first update turns 1 into 2, writes 2 to storage and stores it in data.
        assertEquals(2, init.updateData { it + 1 })
        // An update that returns the current value gives 2 again, with no second write.
        assertEquals(2, init.updateData { it })
        done.flag = true
        // Once the done flag is set, updateData fails with IllegalStateException.
        assertTrue(runCatching { init.updateData { 5 } }.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf(2, 2), writes + data.value)
        // The mutex must be free afterwards, even after the failed update.
        assertFalse(lock.isLocked)
    }

    @Test
    fun processScopeCancelsOlderTransform() = runTest {
        val log = mutableListOf<Any?>()
        // Upstream emits 1, then 2 after 100 ms. The transform for 1 waits 1000 ms, so 2 arrives
        // while that transform is still running.
        val latest = TransformLatestFlow(flow { emit(1); delay(100); emit(2) }) { out, v ->
            log += "start $v"
            delay(if (v == 1) 1000L else 10L)
            out.emit(v)
        }
        processScope(latest, FlowCollector { log.add(it) }, this)
        advanceUntilIdle()
        // The transform for 1 starts but is cancelled before it emits, so only 2 reaches the
        // collector.
        assertEquals(listOf("start 1", "start 2", 2), log)
    }
}
