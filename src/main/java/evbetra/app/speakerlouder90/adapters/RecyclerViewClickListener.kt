/*
 * A tapped row's view and its position, passed to the listener.
 */
package evbetra.app.speakerlouder90.adapters

import android.view.View

interface RecyclerViewClickListener {
    fun onItemClick(view: View, position: Int)
}
