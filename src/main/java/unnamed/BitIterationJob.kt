/*
 * Sends the sink the source's extra values, then base plus each set bit index of the low mask,
 * then of the high mask plus 64.
 */
package unnamed

class BitIterationJob(
    val source: BitSetSource,
) {
    suspend fun run(sink: BitSink) {
        val bits = source.extra
        if (bits != null) {
            for (i in bits.indices) {
                sink.put(bits[i])
            }
        }
        if (source.lowBits != 0L) {
            for (i in 0 until 64) {
                // With base 10 and lowBits 0b101, this emits 10 and 12.
                if (source.lowBits and (1L shl i) != 0L) {
                    sink.put(source.base + i)
                }
            }
        }
        if (source.highBits == 0L) {
            return
        }
        // High mask values start 64 above the base
        for (i in 0 until 64) {
            if (source.highBits and (1L shl i) != 0L) {
                sink.put(source.base + i + 64L)
            }
        }
    }
}
