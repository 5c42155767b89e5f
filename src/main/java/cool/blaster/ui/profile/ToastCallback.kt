/*
 * Callback form of toast that shows each message string it receives.
 */
package cool.blaster.ui.profile

import cool.blaster.util.toast

class ToastCallback : (String) -> Unit {
    override fun invoke(message: String){
        toast(message)
    }
}
