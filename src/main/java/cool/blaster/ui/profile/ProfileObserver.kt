/*
 * Wraps a lambda as a LiveData Observer and passes each value straight through.
 */
package cool.blaster.ui.profile

import androidx.lifecycle.Observer

class ProfileObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        function(t)
    }
}
