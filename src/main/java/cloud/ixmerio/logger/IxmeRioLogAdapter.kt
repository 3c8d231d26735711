/*
 * Lists log entries in a RecyclerView, binding each row to one entry's time and message. A new
 * list arrives through submitList. DiffUtil matches old and new rows by logId, then compares whole
 * entries to decide which matched rows must be rebound.
 */
package cloud.ixmerio.logger

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class IxmeRioLogAdapter(): ListAdapter<IxmeRioLog, IxmeRioLogAdapter.ViewHolder>(object : DiffUtil.ItemCallback<IxmeRioLog>() {
    override fun areItemsTheSame(oldItem: IxmeRioLog, newItem: IxmeRioLog): Boolean {
        // Rows count as the same item when their logId matches, so ids must be unique within one
        // submitted list.
        return oldItem.logId == newItem.logId
    }

    /**
     * A row whose logId is unchanged is rebound when its type, message or time differ.
     */
    override fun areContentsTheSame(oldItem: IxmeRioLog, newItem: IxmeRioLog): Boolean {
        return oldItem == newItem
    }

}) {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(getItem(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row root's layout params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_log_ixmerio, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        private val tvMessage = itemView.findViewById<TextView>(R.id.tvMessage)
        fun onBind(item: IxmeRioLog) {
            // The pattern gives a 24-hour clock in the device's default locale and time zone; the
            // next line wraps it in brackets, and the entry type is not shown.
            val logDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val time = "[${logDateFormat.format(Date(item.timeMillis))}]"
            tvTime.text = time
            // A null message leaves the row's message text empty.
            tvMessage.text =item.message
        }
    }
}
