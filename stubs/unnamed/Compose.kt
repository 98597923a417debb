// Stand-in for the Compose runtime, UI and animation pieces this code calls (a renderer is not
// rebuilt): modifier chains, a composer with remembered slots, an animated value that moves over
// frames, a text layout over android.text.Layout, and a host view that builds plain Android widgets.
package unnamed

import android.content.Context
import android.text.Layout
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

interface UiModifier {
    /** The elements of this modifier, in order. */
    val elements: List<UiModifier> get() = listOf(this)

    fun then(other: UiModifier): UiModifier {
        val all = elements + other.elements
        return when (all.size) {
            0 -> EmptyUiModifier
            1 -> all[0]
            else -> ModifierChain(all)
        }
    }
}

object EmptyUiModifier : UiModifier {
    override val elements get() = emptyList<UiModifier>()

    override fun toString() = "UiModifier"
}

class ModifierChain(override val elements: List<UiModifier>) : UiModifier {
    override fun toString() = elements.joinToString(", ", "[", "]")
}

data class OutlineShape(val name: String)

data class ClipElement(val shape: OutlineShape) : UiModifier

data class ComposedElement(val factory: ThreeArgFunction) : UiModifier

object ClipModifiers {
    @JvmStatic fun clip(modifier: UiModifier, shape: OutlineShape) = modifier.then(ClipElement(shape))
}

object ComposedModifiers {
    @JvmStatic fun composed(modifier: UiModifier, factory: ThreeArgFunction) = modifier.then(ComposedElement(factory))
}

object ScrollClipShapes {
    @JvmField val vertical = OutlineShape("vertical scroll clip")
    @JvmField val horizontal = OutlineShape("horizontal scroll clip")
}

object KeyCodes {
    const val DIRECTION_CENTER = KeyEvent.KEYCODE_DPAD_CENTER.toLong()
    const val ENTER = KeyEvent.KEYCODE_ENTER.toLong()
    const val NUMPAD_ENTER = KeyEvent.KEYCODE_NUMPAD_ENTER.toLong()
    const val SPACEBAR = KeyEvent.KEYCODE_SPACE.toLong()

    @JvmStatic fun matches(key: Long, other: Long) = key == other
}

enum class ScrollOrientation { Vertical, Horizontal }

class ScrollableModel

class FlingConfig

class BringIntoViewConfig

data class SemanticRole(val name: String)

class MutableInteractions

interface IndicationSpec

open class NodeIndication : IndicationSpec

fun interface NoArgFunction {
    fun invoke(): Any?
}

interface ThreeArgFunction {
    fun invoke(receiver: Any?, composer: Any?, changed: Any?): Any?
}

class IndexedLambda(val kind: Int)

class StaticLocal(val defaultFactory: IndexedLambda)

object ComposerKeys {
    @JvmField val EMPTY = Any()
}

/** Keeps one remembered value per group key; groups nest and must be closed in order. */
class UiComposer {
    private val slots = HashMap<Int, Any?>()
    private val groups = ArrayDeque<Int>()
    val depth get() = groups.size

    fun startGroup(key: Int) = groups.addLast(key)

    fun endGroup(flag: Boolean) {
        groups.removeLast()
    }

    fun rememberedValue(): Any? = if (groups.last() in slots) slots[groups.last()] else ComposerKeys.EMPTY

    fun updateRememberedValue(value: Any?) {
        slots[groups.last()] = value
    }
}

data class Dimension(val value: Float)

class ElevationValues(val pressedElevation: Dimension, val hoveredElevation: Dimension, val focusedElevation: Dimension)

class EasingSpec(val frames: Int, val easing: (Float) -> Float)

object ElevationSpecs {
    val incomingSpec = EasingSpec(7) { 1 - (1 - it) * (1 - it) }
    val outgoingSpec = EasingSpec(9) { it * it }
    val hoverOutgoingSpec = EasingSpec(8) { it }
}

interface UserAction

class PressAction(val timeMillis: Long) : UserAction

class HoverAction : UserAction

class FocusAction : UserAction

class DragAction : UserAction

class AnimatedValue(initial: Dimension) {
    val valueState = MutableStateFlow(initial)

    fun snapTo(target: Dimension) {
        valueState.value = target
    }

    /** Moves to [target] one frame every 16 ms, eased by the spec. */
    suspend fun animateTo(target: Dimension, spec: EasingSpec) {
        val start = valueState.value.value
        for (frame in 1..spec.frames) {
            delay(16)
            valueState.value = Dimension(start + (target.value - start) * spec.easing(frame.toFloat() / spec.frames))
        }
    }
}

class TextLayoutWrapper(val layout: Layout) {
    fun getLineEnd(line: Int) = layout.getLineEnd(line)

    /**
     * These two ignore upstream and return the plain position of the offset. Compose's TextLayout
     * uses the flag to decide which side of a boundary the offset belongs to.
     */
    fun getPrimaryHorizontal(offset: Int, upstream: Boolean) = layout.getPrimaryHorizontal(offset)

    fun getSecondaryHorizontal(offset: Int, upstream: Boolean) = layout.getSecondaryHorizontal(offset)
}

object LayoutUtils {
    /** With [upstream], an offset at the start of a line belongs to the line before. */
    fun getLineForOffset(layout: Layout, offset: Int, upstream: Boolean): Int {
        val line = layout.getLineForOffset(offset)
        return if (upstream && line > 0 && offset == layout.getLineStart(line)) line - 1 else line
    }
}

fun interface ContentLambda {
    fun build(host: ComposeHostView)
}

object ContentDefaults {
    @JvmField val LAYOUT_PARAMS = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}

class ComposeHostView(context: Context) : FrameLayout(context) {
    var parentCompositionContext: Any? = null

    /**
     * Builds the views at once on every call, replacing the previous ones. Compose's ComposeView
     * instead keeps the content and composes it once the view is attached to a window.
     */
    fun setContent(content: ContentLambda) {
        removeAllViews()
        content.build(this)
    }
}
