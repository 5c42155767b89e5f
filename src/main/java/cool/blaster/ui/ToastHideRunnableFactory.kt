/*
 * Supplies Runnables that call hideToast on the MainActivity passed to the constructor.
 */
package cool.blaster.ui

private class ToastHideRunnableFactory(
    private val activity: MainActivity
) : () -> Runnable {
    /**
     * Each call returns a new Runnable object; none is cached or reused.
     */
    override fun invoke(): Runnable {
        return object : Runnable {
            override fun run() {
                activity.hideToast()
            }
        }
    }
}
