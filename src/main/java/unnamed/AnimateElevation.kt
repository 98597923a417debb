/*
 * Moves an AnimatedValue to a target elevation by animating or by snapping. It returns at once if
 * the value already equals the target, and it snaps when executeIfRunning is false. Otherwise a
 * new interaction picks the incoming spec. A null interaction picks an outgoing spec that matches
 * the elevation the value currently sits at. When no spec applies, the value snaps.
 */
package unnamed

internal suspend fun AnimatedValue.animateElevation(
    targetValue: Float,
    anim: ElevationValues,
    executeIfRunning: Boolean,
    interaction: UserAction?
) {
    val current = valueState.value

    if (current == Dimension(targetValue)) {
        return
    }

    if (!executeIfRunning) {
        snapTo(Dimension(targetValue))
        return
    }

    val latest = valueState.value
    // The current value shows which state produced it. For example, a value equal to
    // hoveredElevation maps to HoverAction, so leaving hover uses hoverOutgoingSpec.
    val currentAnim = when (latest) {
        anim.pressedElevation  -> PressAction(0L)
        anim.hoveredElevation  -> HoverAction()
        anim.focusedElevation  -> FocusAction()
        else                   -> null
    }

    val animationToUse: EasingSpec? = if (interaction != null) {
        when (interaction) {
            is PressAction, is DragAction,
            is HoverAction, is FocusAction -> ElevationSpecs.incomingSpec
            else                 -> null
        }
    } else {
        when (currentAnim) {
            null     -> null
            is PressAction, is DragAction -> ElevationSpecs.outgoingSpec
            is HoverAction   -> ElevationSpecs.hoverOutgoingSpec
            is FocusAction   -> ElevationSpecs.outgoingSpec
            else           -> null
        }
    }

    if (animationToUse != null) {
        animateTo(Dimension(targetValue), animationToUse)
    } else {
        snapTo(Dimension(targetValue))
    }
}
