/*
 * Shows each installed app as a checkbox labelled with its name and ticked from its state. A tap
 * passes the view, the app item and the row position to the registered ClickListener. The adapter
 * never changes state itself, so a rebind resets the tick to state; a tap's tick lasts only if the
 * listener updates state.
 */
package evbetra.app.speakerlouder90.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.databinding.ItemAppBinding
import evbetra.app.speakerlouder90.models.InstalledApp

/** The installed apps, each with its check. */
class AppListAdapter : RecyclerView.Adapter<AppListAdapter.ViewHolder>() {
    interface ClickListener {
        fun itemClicked(view: View, item: Any, position: Int)
    }

    class ViewHolder(val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root)

    private var list: List<InstalledApp> = emptyList()
    private var listener: ClickListener? = null

    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    fun setData(list: List<InstalledApp>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = list[position]
        holder.binding.cbApp.text = app.appName
        holder.binding.cbApp.isChecked = app.state
        holder.binding.cbApp.setOnClickListener { listener?.itemClicked(it, app, holder.absoluteAdapterPosition) }
    }

    override fun getItemCount() = list.size
}
