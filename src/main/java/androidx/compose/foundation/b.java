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
public final class b implements ThreeArgFunction {
    public final IndicationSpec e;
    public final boolean f;
    public final SemanticRole g;
    public final NoArgFunction h;

    public b(IndicationSpec indication, boolean enabled, SemanticRole role, NoArgFunction onClick) {
        this.e = indication;
        this.f = enabled;
        this.g = role;
        this.h = onClick;
    }

    @Override
    public final Object invoke(Object receiver, Object composerArg, Object changed) {
        UiComposer composer = (UiComposer) composerArg;
        ((Number) changed).intValue();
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
        // A null indication leaves the modifier unchanged (see c.a), so only the click element is
        // added.
        UiModifier modifier = c.a(
                EmptyUiModifier.INSTANCE,
                interactionSource,
                this.e
        );

        UiModifier clickableModifier = modifier.then(
                new ClickableElement(interactionSource, null, false, this.f, null, this.g, this.h)
        );
        // Closes the group opened by startGroup above; the two must stay paired.
        composer.endGroup(false);
        return clickableModifier;
    }
}
