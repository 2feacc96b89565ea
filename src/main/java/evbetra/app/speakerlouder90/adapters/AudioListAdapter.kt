/*
 * Binds tracks to rows showing title and artist. A tap on the title calls the play callback with
 * the row's position and the track, and the more button calls the more callback with the position
 * alone. loadData copies the given list, so later changes to the caller's list show only after
 * another loadData call, which redraws every row.
 */
package evbetra.app.speakerlouder90.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.databinding.ItemAudioBinding
import evbetra.app.speakerlouder90.models.AudioDetailsModel

/** A row per track with its title and artist: a tap plays it, its more button offers the playlists. */
class AudioListAdapter : RecyclerView.Adapter<AudioListAdapter.ViewHolder>() {
    class ViewHolder(val binding: ItemAudioBinding) : RecyclerView.ViewHolder(binding.root)

    private var list: List<AudioDetailsModel> = emptyList()
    private var onPlay: ((Int, AudioDetailsModel) -> Unit)? = null
    private var onMore: ((Int) -> Unit)? = null

    fun setSingleAudioPlayListener(onPlay: (Int, AudioDetailsModel) -> Unit) {
        this.onPlay = onPlay
    }

    fun setMoreOptionListener(onMore: (Int) -> Unit) {
        this.onMore = onMore
    }

    fun loadData(list: List<AudioDetailsModel>) {
        this.list = ArrayList(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAudioBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val audio = list[position]
        holder.binding.tvTitle.text = audio.title
        holder.binding.tvArtist.text = audio.artist
        // The track is captured at bind time, while the position is read at tap time.
        holder.binding.tvTitle.setOnClickListener { onPlay?.invoke(holder.absoluteAdapterPosition, audio) }
        holder.binding.btnMore.setOnClickListener { onMore?.invoke(holder.absoluteAdapterPosition) }
    }

    override fun getItemCount() = list.size
}
