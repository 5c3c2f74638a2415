package tool.fff.profilepicturegenerator

/** Helper class to provide a function, not only a class name to Runnable instances */
class RunnableAdapter(
    private val function: () -> Unit
) : Runnable {
    /**
     * Each run() calls the wrapped function once, on the calling thread.
     */
    override fun run() = function.invoke()
}
