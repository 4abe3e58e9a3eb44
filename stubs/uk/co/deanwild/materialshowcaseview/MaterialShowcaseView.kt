// Stand-in for the MaterialShowcaseView library (not served here): a plain overlay over the
// activity that outlines its target and shows the content text with a dismiss button.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

class MaterialShowcaseView private constructor(private val activity: Activity) : FrameLayout(activity) {
    private var target: View? = null
    private var shape: RectangleShape? = null
    private val contentView = TextView(activity).apply { setTextColor(Color.WHITE) }
    private val dismissButton = Button(activity)
    private val outline = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    internal var onDismissed: (() -> Unit)? = null

    init {
        setBackgroundColor(0xB3000000.toInt())
        setWillNotDraw(false)
        // The overlay takes every touch, so only the dismiss button goes on.
        isClickable = true
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(contentView)
            addView(dismissButton)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        dismissButton.setOnClickListener {
            (parent as? ViewGroup)?.removeView(this)
            onDismissed?.invoke()
        }
    }

    /**
     * In the library show is public; here only code in this module, such as
     * MaterialShowcaseSequence, can call it.
     */
    internal fun show() {
        (activity.window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val target = target ?: return
        val position = IntArray(2)
        target.getLocationInWindow(position)
        val x = position[0].toFloat()
        val y = position[1].toFloat()
        // With no shape set, this outlines the target's own bounds. The library defaults to a
        // circle and clears a hole in the overlay rather than drawing a stroke.
        canvas.drawRect(x, y, x + (shape?.width ?: target.width), y + (shape?.height ?: target.height), outline)
    }

    class Builder(activity: Activity?) {
        private val view = MaterialShowcaseView(activity!!)

        fun setTarget(target: View?): Builder {
            view.target = target
            return this
        }

        fun setContentText(text: CharSequence): Builder {
            view.contentView.text = text
            return this
        }

        fun setDismissText(text: CharSequence): Builder {
            view.dismissButton.text = text
            return this
        }

        fun setShape(shape: RectangleShape): Builder {
            view.shape = shape
            return this
        }

        fun build() = view
    }
}
