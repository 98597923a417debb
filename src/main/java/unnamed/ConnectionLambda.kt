/*
 * Wraps a suspend block: kind 0 returns the block's Connection after marking its status closed,
 * and any other kind runs the block and returns Unit.
 */
package unnamed

class ConnectionLambda(
    val block: suspend (Any?) -> Any?,
    val kind: Int,
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(item: Any?): Any? {
        return when (kind) {
            0 -> {
                val connection = block(item) as Connection
                connection.status.closed.set(true)
                connection
            }
            else -> {
                block(item)
                Unit
            }
        }
    }
}
