/*
 * A TabLayout with no added behaviour; @JvmOverloads supplies the constructors that XML inflation
 * calls.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.tabs.TabLayout

class MusicTabsLayout @JvmOverloads constructor(
	context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0
) : TabLayout(context, set, defStyleAttr)
