/*
 * Shows an in-app log panel with checkboxes that filter entries by type, a button that collapses
 * the list and a close button. Entries arrive through addLog, and show() appends copies of the
 * fixed logs that the companion keeps for the whole process. Both paths, and every checkbox
 * change, rebuild the filtered list through refresh. Closing clears the panel's own entries and
 * notifies the listener, while the fixed logs remain for the next show().
 */
package cloud.ixmerio.logger

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R

class IxmeRioLogViewer @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0): ConstraintLayout(context, attributeSet, defStyleAttr) {
    companion object {
        /**
         * Shared by every viewer in the process; entries stay until clearFixedLogs is called.
         */
        private val fixedLogs = ArrayList<IxmeRioLog>()

        /**
         * 고정 로그를 추가
         */
        fun addFixedLog(message: String) {
            // The id is its index here; show() gives each shown copy its place in the viewer's list.
            fixedLogs.add(IxmeRioLog(fixedLogs.size, IxmeRioLogType.APP, System.currentTimeMillis(), message))
        }

        /**
         * 고정 로그를 삭제
         */
        fun clearFixedLogs() {
            fixedLogs.clear()
        }
    }

    interface Listener {
        fun onClose()
    }

    private var listener: Listener? = null
    /**
     * Inflating with this viewer as root attaches the layout to it and returns the viewer itself,
     * so the lookups below search its children; the first lazy view read in init triggers this.
     */
    private val view by lazy {
        View.inflate(context, R.layout.view_log_viewer_ixmerio, this)
    }

    private val logLayout: ConstraintLayout by lazy {
        view.findViewById<ConstraintLayout>(R.id.logLayout)
    }

    private val ckWeb by lazy {
        view.findViewById<CheckBox>(R.id.ckWeb)
    }
    private val ckCallback by lazy {
        view.findViewById<CheckBox>(R.id.ckCallback)
    }
    private val ckApp by lazy {
        view.findViewById<CheckBox>(R.id.ckApp)
    }

    private val recyclerView: RecyclerView by lazy {
        view.findViewById<RecyclerView>(R.id.recyclerView)
    }

    private val btHide: Button by lazy {
        view.findViewById<Button>(R.id.btHide)
    }
    private val btClose: Button by lazy {
        view.findViewById<Button>(R.id.btClose)
    }

    private val adapter by lazy {
        IxmeRioLogAdapter()
    }
    private val logs = ArrayList<IxmeRioLog>()

    private val checkBoxChangeListener = CompoundButton.OnCheckedChangeListener { _, _ ->
        refresh()
    }
    init {
        // Reading recyclerView here forces the inflation. The lazy fields and the checkbox
        // listener are declared above init, so they are ready when it runs.
        recyclerView.adapter = adapter
        ckWeb.setOnCheckedChangeListener(checkBoxChangeListener)
        ckApp.setOnCheckedChangeListener(checkBoxChangeListener)
        ckCallback.setOnCheckedChangeListener(checkBoxChangeListener)
        btHide.setOnClickListener {
            // Only VISIBLE counts as shown, so an INVISIBLE layout becomes VISIBLE on the first
            // tap.
            logLayout.visibility = if (logLayout.visibility == VISIBLE) GONE else VISIBLE
        }
        btClose.setOnClickListener {
            // New ids come from logs.size, so ids restart at zero after this.
            logs.clear()
            adapter.submitList(emptyList())
            listener?.onClose()
        }
    }


    private fun refresh() {

        // Builds a bit mask from the checked types; each type owns a different bit, so adding the
        // values works like OR-ing them.
        val mask = if (!IxmeRioLogType.entries.any { type ->
                when (type) {
                    IxmeRioLogType.APP -> ckApp.isChecked
                    IxmeRioLogType.WEB -> ckWeb.isChecked
                    IxmeRioLogType.CALLBACK -> ckCallback.isChecked
                }
            }) {
            //아무것도 체크되어 있지 않으면 모두 보여주기
            IxmeRioLogType.APP.value + IxmeRioLogType.WEB.value + IxmeRioLogType.CALLBACK.value
        } else {
            var tmp = 0
            if (ckApp.isChecked) {
                tmp += IxmeRioLogType.APP.value
            }
            if (ckWeb.isChecked) {
                tmp += IxmeRioLogType.WEB.value
            }
            if (ckCallback.isChecked) {
                tmp += IxmeRioLogType.CALLBACK.value
            }
            tmp
        }
        adapter.submitList(logs.filter {
            // With only Web and Callback checked the mask is 2+4 = 6. An APP entry gives 1 and 6 =
            // 0 and is dropped, while a WEB entry gives 2 and 6 = 2 and stays.
            it.type.value and mask > 0
        })
    }

    fun addLog(type: IxmeRioLogType, message: String) {
        // The id is the entry's index in logs, which stays unique while logs only grows.
        logs.add(IxmeRioLog(logs.size, type, System.currentTimeMillis(), message))
        refresh()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun show() {
        // Copies are renumbered from the current end of logs, so their ids follow the entries
        // already present; fixedLogs itself is not changed.
        logs.addAll(fixedLogs.mapIndexed { index, log -> log.copy(logId = logs.size + index) })
        refresh()
    }

}
