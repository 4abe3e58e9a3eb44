package evbetra.app.speakerlouder90.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A round dial. Progress p points at -150 + p * 5.8 degrees (clockwise from the top), the angle
 * its callers turn the indicator to, and runs from 1 to 51 (0 to 100 %).
 */
class AnalogController @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface OnProgressChangeListener {
        fun onProgressChanged(progress: Int, id: Int)
    }

    private var listener: OnProgressChangeListener? = null
    private var listenerId = 0
    private val scalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f
        color = Color.LTGRAY
    }
    private val selectedPaint = Paint(scalePaint).apply { color = Color.DKGRAY }
    private val arc = RectF()

    /** Set from code, it only redraws; the listener hears touches alone. */
    var progress: Int = MIN_PROGRESS
        set(value) {
            field = value
            invalidate()
        }

    fun setOnProgressChangedListener(listener: OnProgressChangeListener, id: Int) {
        this.listener = listener
        this.listenerId = id
    }

    fun setSelectedColor(color: Int) {
        selectedPaint.color = color
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                // Clockwise angle from the top of the view's centre to the touch.
                val angle = Math.toDegrees(
                    atan2((event.x - width / 2f).toDouble(), (height / 2f - event.y).toDouble())
                )
                progress = ((angle - START_ANGLE) / DEGREES_PER_STEP).roundToInt()
                    .coerceIn(MIN_PROGRESS, MAX_PROGRESS)
                listener?.onProgressChanged(progress, listenerId)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = scalePaint.strokeWidth
        val size = min(width, height) - 2 * inset
        arc.set(
            (width - size) / 2, (height - size) / 2,
            (width + size) / 2, (height + size) / 2
        )
        // Canvas angles start at 3 o'clock, so the top is -90.
        val start = START_ANGLE - 90
        canvas.drawArc(arc, start, MAX_PROGRESS * DEGREES_PER_STEP, false, scalePaint)
        canvas.drawArc(arc, start, progress * DEGREES_PER_STEP, false, selectedPaint)
    }

    companion object {
        private const val START_ANGLE = -150f
        private const val DEGREES_PER_STEP = 5.8f
        private const val MIN_PROGRESS = 1
        private const val MAX_PROGRESS = 51
    }
}
