/*
 * Builds, during composition, a modifier that pairs an optional indication with a click element.
 * invoke opens a composer group with a fixed key and takes the MutableInteractions kept in the
 * composer's remembered slot, creating it on the first pass. It hands that source to
 * Indications.indication and then appends a ClickableElement built on the same instance before
 * closing the group. Because the source is remembered, every recomposition reuses it. The enabled
 * flag, role and onClick are fixed in the constructor and passed through unchanged each time.
 */
package androidx.compose.foundation;

import unnamed.ComposerKeys;
import unnamed.EmptyUiModifier;
import unnamed.IndicationSpec;
import unnamed.MutableInteractions;
import unnamed.NoArgFunction;
import unnamed.SemanticRole;
import unnamed.ThreeArgFunction;
import unnamed.UiComposer;
import unnamed.UiModifier;

/**
 * Deferred modifier factory. On each composition it returns indication and click elements that
 * share one remembered interaction source.
 */
public final class ComposedClickable implements ThreeArgFunction {
    public final IndicationSpec indication;
    public final boolean enabled;
    public final SemanticRole role;
    public final NoArgFunction onClick;

    public ComposedClickable(IndicationSpec indication, boolean enabled, SemanticRole role, NoArgFunction onClick) {
        this.indication = indication;
        this.enabled = enabled;
        this.role = role;
        this.onClick = onClick;
    }

    /**
     * Only composerArg is read. It must be a UiComposer, or the cast fails.
     */
    @Override
    public final Object invoke(Object receiver, Object composerArg, Object changed) {
        UiComposer composer = (UiComposer) composerArg;
        // The group key must stay constant so the remembered value is found in the same slot on
        // recomposition.
        composer.startGroup(-1525724089);
        Object composedKey = composer.rememberedValue();
        // EMPTY means nothing is remembered yet. The source is created once and stored, so later
        // compositions get the same instance.
        if (composedKey == ComposerKeys.EMPTY) {
            composedKey = new MutableInteractions();
            composer.updateRememberedValue(composedKey);
        }
        MutableInteractions interactionSource = (MutableInteractions) composedKey;
        // A null indication leaves the modifier unchanged (see Indications.indication), so only the
        // click element is added.
        UiModifier modifier = Indications.indication(
                EmptyUiModifier.INSTANCE,
                interactionSource,
                this.indication
        );

        // The click element gets the same remembered instance that the indication received, so
        // both are built on one source. Its second and fifth arguments are null and the third is
        // false.
        UiModifier clickableModifier = modifier.then(
                new ClickableElement(interactionSource, null, false, this.enabled, null, this.role, this.onClick)
        );
        // Closes the group opened by startGroup above; the two must stay paired.
        composer.endGroup(false);
        return clickableModifier;
    }
}
