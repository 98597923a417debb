/*
 * Either caches one horizontal text position, keyed by offset and side, over a TextLayoutWrapper,
 * or sums the amounts a DeltaHandler consumes. The constructor used decides which role an instance
 * plays, and the matching method casts cachedIn to that type.
 */
package unnamed

class OffsetCache {
    val cachedIn: Any
    var key: Int
    var total = 0f

    constructor(layout: TextLayoutWrapper) {
        this.cachedIn = layout
        this.key = -1
    }

    constructor(
        key: Int,
        cachedIn: DeltaHandler<Float>
    ) {
        this.key = key
        this.cachedIn = cachedIn
    }

    fun horizontalPosition(
        atOffset: Int,
        invert: Boolean,
        clamped: Boolean,
        isStart: Boolean
    ): Float {
        val layoutInfo = cachedIn as TextLayoutWrapper
        val isLineBoundary = if (invert) {
            val line = LayoutUtils.getLineForOffset(layoutInfo.layout, atOffset, invert)
            val lineStart = layoutInfo.layout.getLineStart(line)
            val lineEnd = layoutInfo.getLineEnd(line)
            atOffset == lineStart || atOffset == lineEnd
        } else {
            false
        }
        // Four slots per offset: side (start/other) combined with the line-boundary flag
        val key = 4 * atOffset + if (isStart) {
            if (isLineBoundary) 0 else 1
        } else {
            if (isLineBoundary) 2 else 3
        }
        if (this.key == key) return total

        val result = if (isStart) {
            layoutInfo.getPrimaryHorizontal(atOffset, invert)
        } else {
            layoutInfo.getSecondaryHorizontal(atOffset, invert)
        }
        // Only clamped lookups refresh the cache, so an unclamped call returns its result without
        // replacing the stored one.
        if (clamped) {
            this.key = key
            total = result
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun addDelta(value: Float) {
        val consumed = (cachedIn as DeltaHandler<Float>).handle(value)
        this.total += consumed
    }
}
