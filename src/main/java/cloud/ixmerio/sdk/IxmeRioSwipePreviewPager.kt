/*
 * Adapts a list of Unit items into pages in which position 1 shows an IxmeRioPreview and every
 * other position shows an empty view. The preview holder binds nothing. When its view attaches, it
 * publishes its preview into the shared property and subscribes to the property's LiveData, then
 * forwards each value it receives to the preview. On detach it unsubscribes, clears the shared
 * reference, hides the parent view and releases the preview, so attach and detach calls must pair
 * up.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

internal class IxmeRioSwipePreviewPager(
    private val property: IxmeRioSwipePreviewPagerProperty
) : ListAdapter<Unit, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<Unit>() {
    /**
     * Items carry no data, so any two items count as the same and unchanged; page content comes
     * from the property, not from the list.
     */
    override fun areItemsTheSame(oldItem: Unit, newItem: Unit): Boolean = true
    override fun areContentsTheSame(oldItem: Unit, newItem: Unit): Boolean = true
}) {
    companion object {
        const val TYPE_EMPTY = 0
        const val TYPE_PREVIEW = 1
    }

    // For example, positions 0 and 2 both get TYPE_EMPTY; only position 1 gets the preview layout.
    override fun getItemViewType(position: Int): Int =
        when (position) {
            1 -> TYPE_PREVIEW
            else -> TYPE_EMPTY
        }

    // Nothing is bound here because holders read their state from the property's LiveData while
    // attached.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_PREVIEW -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_preview_wrapper_ixmerio, parent, false)
                    .run {
                        PreviewViewHolder(this)
                    }
            }
            else -> {
                LayoutInflater.from(parent.context).inflate(R.layout.view_empty_ixmerio, parent, false)
                    .run {
                        EmptyViewHolder(this)
                    }
            }
        }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Only preview holders subscribe; empty holders have no state to wire.
        if(holder is PreviewViewHolder) {
            holder.onViewAttachedToWindow()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is PreviewViewHolder) {
            holder.onViewDetachedFromWindow()
        }
    }

    inner class EmptyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {}

    inner class PreviewViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val preview: IxmeRioPreview = itemView.findViewById(R.id.preview)

        private val lifecycleObserver: Observer<LifecycleOwner> = Observer<LifecycleOwner> {
            preview.setLifecycleObserver(it)
        }

        private val startObserver: Observer<Triple<String?, String?, String?>> =
            Observer<Triple<String?, String?, String?>> {
                // Start needs non-null first and second values, while the third is passed through
                // even when null; a Triple with either of the first two null is ignored.
                if (it.first != null && it.second != null) {
                    preview.start(it.first!!, it.second!!, it.third)
                }
            }

        private val releaseObserver: Observer<Boolean> = Observer<Boolean> {
            // A false value is ignored, so only true triggers a release.
            if (it) preview.release()
        }

        private val onCloseListenerObserver: Observer<IxmeRioPreview.OnCloseListener> =
            Observer<IxmeRioPreview.OnCloseListener> {
                preview.setOnCloseListener(it)
            }

        private val onClickListenerObserver: Observer<View.OnClickListener?> =
            Observer<View.OnClickListener?> {
                preview.setOnClickListener(it)
            }

        private val useCloseButtonObserver: Observer<Boolean> = Observer<Boolean> {
            preview.useCloseButton(it)
        }

        init {
            preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
                override fun onRatio(ratio: String) {
                    (preview.context as? Activity)?.let {
                        if (it.isFinishing) {
                            return
                        }
                        (it as? LifecycleOwner)?.lifecycleScope?.launch {
                            try {
                                val layoutParams = property.pager.layoutParams
                                (layoutParams as? ConstraintLayout.LayoutParams)?.let {
                                    it.dimensionRatio = ratio
                                    property.pager.layoutParams = it
                                }

                            } catch (e: Exception) {
                                // no-op
                            }
                        }
                    }
                }
            })
        }

        fun onViewAttachedToWindow() {
            // The shared reference points at whichever preview attached last.
            property.preview.set(preview)
            // observeForever delivers the current value at once if one is set, so a newly attached
            // preview catches up on the start, listener and close-button state.
            property.startLiveData.observeForever(startObserver)
            property.lifecycleOwnerLiveData.observeForever(lifecycleObserver)
            property.releaseLiveData.observeForever(releaseObserver)
            property.onCloseListenerLiveData.observeForever(onCloseListenerObserver)
            property.onClickListenerLiveData.observeForever(onClickListenerObserver)
            property.useCloseButtonLiveData.observeForever(useCloseButtonObserver)
        }
        fun onViewDetachedFromWindow() {
            // Observers added with observeForever stay registered until removed, so these removals
            // must mirror the attach calls or a detached holder would keep driving its preview.
            property.startLiveData.removeObserver(startObserver)
            property.lifecycleOwnerLiveData.removeObserver(lifecycleObserver)
            property.releaseLiveData.removeObserver(releaseObserver)
            property.onCloseListenerLiveData.removeObserver(onCloseListenerObserver)
            property.onClickListenerLiveData.removeObserver(onClickListenerObserver)
            property.useCloseButtonLiveData.removeObserver(useCloseButtonObserver)
            property.preview.set(null)
            property.parent.visibility = View.GONE
            preview.release()
        }
    }
}
