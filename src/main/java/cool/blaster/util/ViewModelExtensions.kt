package cool.blaster.util

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * A fragment-scoped view model built by creator from the fragment's arguments, on first access.
 */
inline fun <reified VM : ViewModel> Fragment.lazyViewModelWithArgs(noinline creator: (Bundle) -> VM): Lazy<VM> {
    return viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = creator(requireArguments()) as T
        }
    }
}
