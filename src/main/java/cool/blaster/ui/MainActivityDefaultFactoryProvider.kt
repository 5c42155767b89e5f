/*
 * Wraps an activity so that each invocation returns that activity's default ViewModel factory,
 * read at call time.
 */
package cool.blaster.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class MainActivityDefaultFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {

	override fun invoke(): ViewModelProvider.Factory {
		return activity.defaultViewModelProviderFactory
	}

}
