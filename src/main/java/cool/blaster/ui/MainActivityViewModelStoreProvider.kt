/*
 * Returns the wrapped activity's ViewModel store on each invocation, read at call time.
 */
package cool.blaster.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class MainActivityViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {

	override fun invoke(): ViewModelStore {
		return activity.viewModelStore
	}

}
