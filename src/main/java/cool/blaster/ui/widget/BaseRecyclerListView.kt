package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Layout manager setters of RecyclerListView. They live in Kotlin so callers can name the
 * arguments (setGridLayoutManager(columns = 3)); RecyclerListView itself is Java so its listener
 * interfaces take platform-typed views.
 */
open class BaseRecyclerListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        // A list shows as a vertical list until its screen sets another layout manager.
        layoutManager = LinearLayoutManager(context)
    }

    fun setVerticalManger(): LinearLayoutManager =
        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false).also { layoutManager = it }

    fun setHorizontalManager(): LinearLayoutManager =
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).also { layoutManager = it }

    fun setGridLayoutManager(columns: Int): GridLayoutManager =
        GridLayoutManager(context, columns).also { layoutManager = it }
}
