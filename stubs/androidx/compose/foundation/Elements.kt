// Stand-in for Compose foundation's modifier elements: plain values that keep their arguments.
package androidx.compose.foundation

import unnamed.BringIntoViewConfig
import unnamed.FlingConfig
import unnamed.IndicationSpec
import unnamed.MutableInteractions
import unnamed.NoArgFunction
import unnamed.OutlineShape
import unnamed.ScrollOrientation
import unnamed.ScrollableModel
import unnamed.SemanticRole
import unnamed.UiModifier

/**
 * This stub keeps only a color and a shape, while the Compose element also carries a brush and an
 * alpha.
 */
data class BackgroundElement(val color: Long, val shape: OutlineShape) : UiModifier

data class ClickableElement(
    val interactionSource: MutableInteractions?,
    val indication: IndicationSpec?,
    val useLocalIndication: Boolean,
    val enabled: Boolean,
    val onClickLabel: String?,
    val role: SemanticRole?,
    val onClick: NoArgFunction,
) : UiModifier

data class FocusableElement(val interactionSource: MutableInteractions?) : UiModifier

data class IndicationModifierElement(val interactionSource: MutableInteractions?, val indication: IndicationSpec) : UiModifier

data class ScrollingContainerElement(
    val bringIntoViewSpec: BringIntoViewConfig?,
    val flingBehavior: FlingConfig?,
    val interactionSource: MutableInteractions?,
    val orientation: ScrollOrientation,
    val state: ScrollableModel,
    val reverseScrolling: Boolean,
    val enabled: Boolean,
) : UiModifier
