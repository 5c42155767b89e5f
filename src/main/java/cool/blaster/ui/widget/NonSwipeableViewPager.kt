/*
 * A ViewPager whose touch handling can be switched off through isUserInputEnabled. When it is
 * false, both touch methods return false without calling super, and exceptions from the superclass
 * handlers count as unhandled.
 */
package cool.blaster.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager(context: Context) : ViewPager(context) {
	var isUserInputEnabled = true
	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent) = isUserInputEnabled && (try {
		super.onTouchEvent(event)
	} catch (ex: Exception) {
		false
	})

	override fun onInterceptTouchEvent(event: MotionEvent) = isUserInputEnabled && (try {
		super.onInterceptTouchEvent(event)
	} catch (ex: Exception) {
		false
	})
}
