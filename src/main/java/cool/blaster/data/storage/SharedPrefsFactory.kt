/*
 * Supplies the private SharedPreferences file "app_storage", looked up from the Application
 * context on every invocation.
 */
package cool.blaster.data.storage

import android.content.Context
import android.content.SharedPreferences

import cool.blaster.app.Application

internal object SharedPrefsFactory : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        // The !! throws NullPointerException if the context is not yet set.
        val context = Application.context!!
        return context.getSharedPreferences("app_storage", Context.MODE_PRIVATE)
    }
}
