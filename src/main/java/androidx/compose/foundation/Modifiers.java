/*
 * Provides modifier builders for background, click, focus and scrolling, plus a key check. Each
 * builder takes the caller's modifier, builds one element or a short chain from its arguments and
 * appends it with then. Calls therefore compose by nesting: clickable(background(m, ...), ...)
 * gives m, then the background, then the click element. The masked clickable resolves defaulted
 * arguments before building its element. The scrolling builder first picks a clip shape from the
 * orientation. isClick is the only member that reads input instead of building a modifier.
 */
package androidx.compose.foundation;

import android.view.KeyEvent;

import unnamed.BringIntoViewConfig;
import unnamed.ClipModifiers;
import unnamed.ComposedModifiers;
import unnamed.CoreUtils;
import unnamed.EmptyUiModifier;
import unnamed.FlingConfig;
import unnamed.KeyCodes;
import unnamed.MutableInteractions;
import unnamed.NoArgFunction;
import unnamed.NodeIndication;
import unnamed.OutlineShape;
import unnamed.ScrollClipShapes;
import unnamed.ScrollOrientation;
import unnamed.ScrollableModel;
import unnamed.SemanticRole;
import unnamed.UiModifier;

/**
 * Static helpers that each append one element to a modifier chain. The passed modifier always
 * stays first, so anything added here comes after it.
 */
public abstract class Modifiers {
    /**
     * The long color and the shape go into BackgroundElement as given. Nothing is checked here.
     */
    public static final UiModifier background(UiModifier modifier, long color, OutlineShape shape) {
        return modifier.then(new BackgroundElement(color, shape));
    }

    /**
     * Mask bits mark arguments left at their defaults. Only bit 0x10 (role) is read here, so a set
     * bit turns the role into null even when one was passed.
     */
    public static UiModifier clickable(UiModifier modifier, MutableInteractions interactionSource, NodeIndication indication, boolean enabled, SemanticRole role, NoArgFunction onClick, int mask) {
        UiModifier modifierElement;
        // bit 0x10 of the mask marks the role argument as left at its default
        SemanticRole resolvedRole = null;
        // Example: a mask of 0x12 has bit 0x10 set, because 0x12 & 0x10 is 0x10, so resolvedRole
        // stays null even when a role was passed. A mask of 0x02 leaves the bit clear, so the
        // passed role is kept.
        if ((mask & 0x10) == 0) {
            resolvedRole = role;
        }

        // The indication is passed straight to the click element. When it is null, the element
        // gets null and draws no indication.
        if (indication != null) {
            // The caller's interaction source, null included, goes to the element unchanged. No
            // remembered source is created on this path.
            modifierElement = new ClickableElement(interactionSource, indication, false, enabled, null, resolvedRole, onClick);
        } else if (indication == null) {
            modifierElement = new ClickableElement(interactionSource, null, false, enabled, null, resolvedRole, onClick);
        } else {
            UiModifier empty = EmptyUiModifier.INSTANCE;
            if (interactionSource != null) {
                UiModifier element = new ClickableElement(interactionSource, null, false, enabled, null, resolvedRole, onClick);
                modifierElement = Indications.indication(empty, interactionSource, indication).then(element);
            } else {
                modifierElement = ComposedModifiers.composed(empty, new ComposedClickable(indication, enabled, resolvedRole, onClick));
            }
        }
        return modifier.then(modifierElement);
    }

    /**
     * Both the interaction source and the indication are null, and the third flag is true. The
     * element is always enabled, and the label is passed through.
     */
    public static UiModifier clickable(UiModifier modifier, String label, NoArgFunction onClick) {
        // No mask is read and the role is always null, so this overload cannot set a role.
        return modifier.then(new ClickableElement(null, null, true, true, label, null, onClick));
    }

    /**
     * When disabled, the empty modifier is appended, so the chain gains no focus element and the
     * interaction source goes unused.
     */
    public static final UiModifier focusable(UiModifier modifier, boolean enabled, MutableInteractions interactionSource) {
        // When enabled, the interaction source goes to FocusableElement as given, null included.
        return modifier.then(enabled ? new FocusableElement(interactionSource) : EmptyUiModifier.INSTANCE);
    }

    /**
     * True only for the four activation keys: D-pad center, Enter, numpad Enter and space. Every
     * other key gives false.
     */
    public static final boolean isClick(KeyEvent event) {
        // The key is read from the event once, and each check goes through KeyCodes.matches. The
        // || chain stops at the first match, so Enter needs two comparisons and space needs four.
        // Only the key is compared; nothing else in the event is read here.
        long key = CoreUtils.keyOf(event);
        return KeyCodes.matches(key, KeyCodes.DIRECTION_CENTER)
                || KeyCodes.matches(key, KeyCodes.ENTER)
                || KeyCodes.matches(key, KeyCodes.NUMPAD_ENTER)
                || KeyCodes.matches(key, KeyCodes.SPACEBAR);
    }

    /**
     * The clip is added before the scrolling element, so content is clipped along the scroll axis.
     * Any orientation other than Vertical takes the horizontal clip shape.
     */
    public static UiModifier scrollingContainer(UiModifier modifier, ScrollableModel state, ScrollOrientation orientation, boolean reverseScrolling, FlingConfig flingBehavior, MutableInteractions interactionSource, boolean enabled, BringIntoViewConfig bringIntoViewSpec) {
        UiModifier gesture;
        if (orientation == ScrollOrientation.Vertical) {
            // Both branches clip an empty modifier, so gesture holds only the clip and is joined
            // to the caller's chain below.
            gesture = ClipModifiers.clip(EmptyUiModifier.INSTANCE, ScrollClipShapes.vertical);
        } else {
            gesture = ClipModifiers.clip(EmptyUiModifier.INSTANCE, ScrollClipShapes.horizontal);
        }

        // The final order is the caller's modifier, then the clip, then ScrollingContainerElement.
        // That constructor takes bringIntoViewSpec and flingBehavior first, an order that differs
        // from this method's parameters, so match the arguments by name when editing.
        return modifier.then(gesture).then(
                new ScrollingContainerElement(bringIntoViewSpec, flingBehavior, interactionSource, orientation, state, reverseScrolling, enabled)
        );
    }
}
