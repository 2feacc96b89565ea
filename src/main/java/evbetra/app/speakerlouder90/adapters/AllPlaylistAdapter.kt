/*
 * Binds playlists to rows showing each name and routes taps on the name and on the delete button
 * to callbacks that the owner registers. Without a delete callback the button stays hidden, so a
 * list used only for picking shows no delete. updateData replaces the whole list and redraws every
 * row. Callbacks receive the row's adapter position, which indexes dataList.
 */
package evbetra.app.speakerlouder90.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.databinding.ItemPlaylistBinding
import evbetra.app.speakerlouder90.music_player.room.CreatePlaylistModel

/** A row per playlist: a tap selects it, its delete button (shown when deleting is offered) deletes it. */
class AllPlaylistAdapter : RecyclerView.Adapter<AllPlaylistAdapter.ViewHolder>() {
    class ViewHolder(val binding: ItemPlaylistBinding) : RecyclerView.ViewHolder(binding.root)

    var dataList = ArrayList<CreatePlaylistModel>()
        private set
    private var onDelete: ((Int) -> Unit)? = null
    private var onSelect: ((Int) -> Unit)? = null

    fun setDeletePlaylist(onDelete: (Int) -> Unit) {
        this.onDelete = onDelete
    }

    fun setSelectPlaylist(onSelect: (Int) -> Unit) {
        this.onSelect = onSelect
    }

    fun updateData(list: ArrayList<CreatePlaylistModel>?) {
        // A null list becomes empty, so dataList is never null.
        dataList = list ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvName.text = dataList[position].name
        // The position is read at tap time rather than bind time, so it follows later moves; it is
        // NO_POSITION (-1) while the row is being removed.
        holder.binding.tvName.setOnClickListener { onSelect?.invoke(holder.absoluteAdapterPosition) }
        holder.binding.btnDelete.visibility = if (onDelete == null) View.GONE else View.VISIBLE
        holder.binding.btnDelete.setOnClickListener { onDelete?.invoke(holder.absoluteAdapterPosition) }
    }

    override fun getItemCount() = dataList.size
}
