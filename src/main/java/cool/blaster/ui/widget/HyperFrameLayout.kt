/*
 * Exposes 0 to 1 properties that fade the background and slide or scale the first child.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import cool.blaster.util.setScale

class HyperFrameLayout @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

	var bgAlpha = 0f
		set(value) {
			field = value
			background.alpha = (255 * value + 0.5f).toInt()
		}

	var contentYTranslation = 0f
		set(value) {
			field = value
			getChildAt(0)?.let {
				// At 0 the child sits one full height above its place, and at 1 it rests in place;
				// height 200 with value 0.25 gives -150.
				it.translationY = -it.height + it.height * value
			}
		}

	var scaleChild = 0f
		set(value) {
			field = value
			setScale(getChildAt(0), value)
		}

}
