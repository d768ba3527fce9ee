package closing

/**
 * Closes an AutoCloseable; a failure while closing propagates unchanged to the caller.
 */
object Closer {
    @JvmStatic
    fun close(closeable: AutoCloseable) {
        closeable.close()
    }
}
