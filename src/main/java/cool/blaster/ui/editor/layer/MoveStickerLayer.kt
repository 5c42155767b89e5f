/*
 * Hosts draggable text stickers over a video editor: it routes taps on them to an edit popup or to
 * time pinning, and renders each sticker to its own PNG for export. Touches pass through the
 * container's overrides, which report drag state to the Callback and hide the popup on moves. A
 * tap on a selected text sticker pins it, reopens it for editing, or shows the popup. The popup
 * hides itself after two seconds through one posted runnable, which both show and hide cancel
 * first, so at most one hide is pending.
 */
package cool.blaster.ui.editor.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.app.Layer
import cool.blaster.sticker.PinToTimeElement
import cool.blaster.sticker.Sticker
import cool.blaster.sticker.TextStickerElement
import cool.blaster.sticker.TrashElementContainerView
import cool.blaster.ui.editor.widget.StickerEditPopup
import cool.blaster.ui.widget.FrameLayout
import cool.camera.Blaster
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.LazyThreadSafetyMode

class MoveStickerLayer constructor(
    layout: FrameLayout?,
    private val callback: Callback,
    private val videoProcessId: String
) : Layer(layout), PinToTimeElement.Callback {

    /**
     * Built on first use without locking. Both menu items dismiss the popup first and act only if
     * the current selection is a text sticker. Edit takes the sticker out of the container before
     * passing it to the callback, so addSticker can later insert a replacement in its place.
     */
    val editStickerPopup: StickerEditPopup by lazy(LazyThreadSafetyMode.NONE) {
        StickerEditPopup(context, object : StickerEditPopup.OnItemClickListener {
            override fun onItemClick(itemId: Int) {
                hideEditStickerPopup()
                val sticker = container.selectElement
                if (sticker == null || sticker !is TextStickerElement) {
                    return
                }
                if (itemId == R.string.preview_sticker_text_edit) {
                    sticker.gone()
                    container.deleteElement(sticker)
                    callback.editSticker(sticker)
                } else if (itemId == R.string.preview_sticker_duration_set) {
                    pinTime(sticker)
                }
            }
        })
    }

    /**
     * Kept as a single instance so removeCallbacks can cancel exactly the delayed hide that
     * showEditStickerPopup posted.
     */
    private val hideStickerPopupRunnable: Runnable = Runnable { hideEditStickerPopup() }

    val container: TrashElementContainerView by lazy {
        object : TrashElementContainerView(context) {
            /**
             * Dragging to the trash is turned off while pin-to-time is active.
             */
            override fun isTrashModeEnabled(): Boolean {
                return !callback.isActivePinToTime()
            }

            /**
             * Side effects run first, and the event always goes on to super, so dragging and
             * selection still work.
             */
            override fun onTouchEvent(event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> callback.onMovingSticker(true)
                    MotionEvent.ACTION_UP -> callback.onMovingSticker(false)
                    MotionEvent.ACTION_MOVE -> hideEditStickerPopup()
                    else -> if (event.pointerCount != 1) {
                        hideEditStickerPopup()
                    }
                }
                return super.onTouchEvent(event)
            }

            override fun selectedClick(event: MotionEvent) {
                super.selectedClick(event)
                val sticker = selectElement
                if (sticker == null || sticker !is TextStickerElement) {
                    return
                }
                if (callback.isActivePinToTime()) {
                    pinTime(sticker)
                } else if (editStickerPopup.isShowing && editStickerPopup.getPreviousClickedSticker() == selectElement) {
                    hideEditStickerPopup()
                    sticker.gone()
                    deleteElement(sticker)
                    callback.editSticker(sticker)
                } else {
                    showEditStickerPopup(sticker)
                }
            }

            /**
             * A blank tap while the popup shows only closes it. Otherwise editSticker(null) is
             * called, meaning no existing sticker, unless isGovnoDevice is set or pin-to-time is
             * active.
             */
            override fun onClickBlank() {
                super.onClickBlank()
                if (editStickerPopup.isShowing) {
                    hideEditStickerPopup()
                    return
                }
                if (!ToggleControl.isGovnoDevice && !callback.isActivePinToTime()) {
                    callback.editSticker(null)
                }
            }
        }
    }
    val currentSticker: cool.blaster.sticker.PinToTimeElement?
        get() = container.selectElement

    val stickers: List<PinToTimeElement>
        get() = container.elementList as List<PinToTimeElement>

    interface Callback {
        fun onActiveSticker(element: cool.blaster.sticker.PinToTimeElement)

        fun editSticker(element: cool.blaster.sticker.TextStickerElement?)

        fun pinTime(element: cool.blaster.sticker.PinToTimeElement)

        fun isActivePinToTime(): Boolean

        fun onMovingSticker(isMoving: Boolean)
    }

    init {
        layout!!.isClickable = true
        layout.isFocusable = true
        Sticker.initialize(context)
        addView(container)
    }

    /**
     * Read once when the layer is built, so isTimeMode() keeps this value even if the callback's
     * state changes later.
     */
    private val isTimeMode = callback.isActivePinToTime()

    /**
     * Dismissing first lets a tap on another sticker move the popup there. The recorded sticker is
     * what the second-tap check in selectedClick compares against.
     */
    fun showEditStickerPopup(element: cool.blaster.sticker.TextStickerElement) {
        editStickerPopup.dismiss()
        editStickerPopup.setPreviousClickedSticker(element)
        editStickerPopup.showAsDropDown(element.contentView, 0, 0, Gravity.CENTER_HORIZONTAL)
        element.contentView?.playSoundEffect(android.view.SoundEffectConstants.CLICK)
        layout?.handler?.run {
            removeCallbacks(hideStickerPopupRunnable)
            postDelayed(hideStickerPopupRunnable, 2_000)
        }
    }

    fun hideEditStickerPopup() {
        layout?.handler?.run {
            removeCallbacks(hideStickerPopupRunnable)
        }
        editStickerPopup.dismiss()
    }

    fun clearSelection() {
        container.unSelectElement()
    }

    /**
     * Passes the playback position to every element so each can apply its own time window.
     */
    fun setCurrentPosition(currentPosition: Long) {
        (container.elementList as MutableList<cool.blaster.sticker.PinToTimeElement>).forEach {
            it.setCurrentPosition(currentPosition)
        }
    }

    override fun pinTime(element: cool.blaster.sticker.PinToTimeElement) {
        callback.pinTime(element)
    }

    override fun onHidden() {
        super.onHidden()
        hideEditStickerPopup()
    }

    override fun isTimeMode(): Boolean = isTimeMode

    /**
     * Empty text is ignored. When an edited sticker is given, the new one copies its time window
     * and its state through setSticker(element). Turning off auto-unselect keeps the new sticker
     * selected.
     */
    fun addSticker(textData: cool.blaster.sticker.StickerTextInfo, element: cool.blaster.sticker.TextStickerElement?) {
        if (textData.isEmpty) {
            return
        }
        container.isNeedAutoUnSelect = false
        val newElement = cool.blaster.sticker.TextStickerElement(context, textData)
        if (element != null) {
            newElement.fromTime = element.fromTime
            newElement.toTime = element.toTime
            newElement.setSticker(element)
        } else {
            newElement.setSticker(textData)
        }
        newElement.callback = this
        container.addElement(newElement)
        container.selectElement(newElement)
        container.update()
    }

    /**
     * Returns null when there are no stickers. It returns an empty list when no element is a text
     * sticker with non-null text.
     */
    fun getTextFromStickers(): ArrayList<String>? {
        if (hasStickers()) {
            val array = arrayListOf<String>()
            for (i in 0 until container.elementList.size) {
                if (container.elementList[i] is cool.blaster.sticker.TextStickerElement) {
                    val element = (container.elementList[i] as cool.blaster.sticker.TextStickerElement)
                    val text = (element.getText())
                    if (text != null) {
                        array.add(text)
                    }
                }
            }
            return array
        }
        return null
    }

    fun saveStickers(width: Float, height: Float, maxWidth: Float, maxHeight: Float): ArrayList<String> {
        if (!hasStickers()) {
            return ArrayList()
        }

        val fontW = container.measuredWidth.toFloat()
        val fontH = container.measuredHeight.toFloat()
        var saveW = 0f
        var saveH = 0f
        var scale = 0f
        val paddingTop: Float
        val paddingLeft: Float
        // Example for the portrait branch: a 360x640 container and a 1080x1920 video with maxWidth
        // 1080 give saveW 720, saveH 1280, scale min(2, 2) = 2 and paddingTop (1280 - 1280) / 2 =
        // 0.
        if (height > fontH) { // Portrait
            saveW = Math.min(720f, maxWidth)
            saveH = saveW * height / width
            scale = Math.min(saveW / fontW, saveH / fontH)
            paddingLeft = 0f
            paddingTop = (saveH - saveW * fontH / fontW) / 2f
        } else { // Landscape
            // Example for the landscape branch: a 1080x1920 container and a 1920x1080 video with
            // maxHeight 1080 give saveH 1080 and saveW 1920. The scale is 0.5625, and paddingLeft
            // is (3413.3 - 1080) / 2 * 0.5625 ≈ 656 to center the content.
            saveH = Math.min(1280f, maxHeight)
            saveW = saveH * width / height
            scale = Math.min(saveH / fontH, saveW / (fontH * width / height))
            paddingTop = 0f
            paddingLeft = Math.max(0f, ((fontH * width / height) - fontW) / 2f * scale)
        }
        val bitmap = Bitmap.createBitmap(saveW.toInt(), saveH.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        Log.d("MoveStickersLayer", "SaveStickers. Margin left: $paddingLeft; Margin top: $paddingTop")
        canvas.translate(paddingLeft, paddingTop)

        val stickers = stickers

        // Files go in a per-process folder under the private folder for videoProcessId.
        val stickerDir = File(Blaster.getPrivateFolder(videoProcessId), "stickers")
        stickerDir.mkdirs()
        val result = ArrayList<String>(stickers.size)
        // Runs from last to first, but the file name uses the list index. Pinned stickers also put
        // fromTime and toTime in the name.
        for (i in stickers.lastIndex downTo 0) {
            val element = stickers[i]
            val outputFile = File(stickerDir,
                if (!element.isPinTime()) "sticker${i}.png" else "sticker${i}_${element.fromTime}_${element.toTime}.png")
            try {
                // The shared bitmap is cleared to transparent before each draw, so each PNG holds
                // one sticker only.
                bitmap.eraseColor(0)
                element.drawSticker(canvas, scale, scale)
                BufferedOutputStream(FileOutputStream(outputFile)).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                }

                result.add(outputFile.absolutePath)
            } catch (e: Throwable) {
                Log.e("MoveStickersLayer", "SaveStickers. Failed to save sticker $i", e)
            }
        }
        // The bitmap is recycled only after the loop, since every sticker reuses it.
        bitmap.recycle()
        return result
    }

    fun hasStickers(): Boolean {
        return container.elementList.isNotEmpty()
    }
}
