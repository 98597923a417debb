/*
 * Holds the composition local for indications and the helper that appends an indication element to
 * a modifier chain. The local is created once, when the class loads, from the factory made in the
 * static block. indication() is the single place here that turns a non-null spec and an
 * interaction source into an IndicationModifierElement.
 */
package androidx.compose.foundation;

import unnamed.IndexedLambda;
import unnamed.IndicationSpec;
import unnamed.MutableInteractions;
import unnamed.StaticLocal;
import unnamed.UiModifier;

public abstract class Indications {
    /**
     * Composition local whose default comes from the factory built in the static block.
     */
    public static final StaticLocal localIndication;

    static {
        IndexedLambda createFactory = new IndexedLambda(12);
        localIndication = new StaticLocal(createFactory);
    }

    /**
     * A null indication returns the modifier untouched, so callers may pass null.
     */
    public static final UiModifier indication(UiModifier modifier, MutableInteractions interactionSource, IndicationSpec indication) {
        if (indication == null) {
            return modifier;
        }
        // The element goes after the given modifier, so anything the caller already chained stays
        // in front of it.
        return modifier.then(new IndicationModifierElement(interactionSource, indication));
    }
}
