// Stand-in for MaterialShowcaseView's sequence (not served here): shows its items one at a time
// over the activity, the next one when the shown one is dismissed.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.view.View

class MaterialShowcaseSequence(private val activity: Activity) {
    private val items = ArrayDeque<MaterialShowcaseView>()
    private var shown: MaterialShowcaseView? = null

    fun addSequenceItem(target: View?, content: String, dismissText: String): MaterialShowcaseSequence =
        addSequenceItem(
            MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(content)
                .setDismissText(dismissText)
                .build()
        )

    fun addSequenceItem(item: MaterialShowcaseView): MaterialShowcaseSequence {
        items.addLast(item)
        return this
    }

    fun start() {
        if (shown == null) showNext()
    }

    private fun showNext() {
        val item = items.removeFirstOrNull() ?: return
        shown = item
        item.onDismissed = {
            shown = null
            showNext()
        }
        item.show()
    }
}
