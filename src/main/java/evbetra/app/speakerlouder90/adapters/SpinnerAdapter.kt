/*
 * Shows a list of equalizer presets, highlights the row whose index matches the stored
 * "selected_eq_" value, and lets custom presets be renamed in place or deleted. Rename mode is
 * shared state across all rows: tapping edit sets editPosition and clears isEditable, which blocks
 * clicks, delete and edit on every row. Done checks the new name and then clears both fields, and
 * setData also resets them. Row taps, deletes and accepted renames are passed out by position
 * through the three listener properties.
 */
package evbetra.app.speakerlouder90.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.databinding.ItemSpinnerBinding
import evbetra.app.speakerlouder90.models.CustomSound
import evbetra.app.speakerlouder90.util.SharedPrefManager

class SpinnerAdapter : RecyclerView.Adapter<SpinnerAdapter.ViewHolder>() {
    /**
     * Every entry must be a CustomSound, because binding and the duplicate-name check cast each
     * element without checking.
     */
    private var list = arrayListOf<Any>()
    /**
     * -1 means no row is being renamed; the row at this index hides its edit and delete buttons
     * when bound.
     */
    var editPosition: Int = -1
    /**
     * False while a rename is open; other clicks are ignored or answered with the please_save
     * toast until Done succeeds.
     */
    var isEditable: Boolean = true

    /**
     * Called only after the name passes the empty and duplicate checks; it receives the untrimmed
     * text.
     */
    var doneClickListener: ((position: Int, name: String) -> Unit)? = null
    val sharedPrefManager: SharedPrefManager = ApplicationGlobal.instance.sharedPrefManager

    inner class ViewHolder(val binding: ItemSpinnerBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                if (isEditable) {
                    val position = absoluteAdapterPosition
                    // NO_POSITION occurs while the holder is being removed or a layout update is
                    // pending, so no listener fires then.
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    itemClickListener?.invoke(position)
                }
            }
            binding.itemDelete.setOnClickListener {
                if (isEditable) {
                    val position = absoluteAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    deleteClickListener?.invoke(position)
                } else {
                    Toast.makeText(binding.root.context,
                        binding.root.context.getText(R.string.please_save),
                        Toast.LENGTH_SHORT)
                        .show()
                }
            }

        }
    }

    /**
     * Each position gets its own view type, so a holder created for one index is only rebound to
     * that same index.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    var itemClickListener: ((position: Int) -> Unit)? = null
    var deleteClickListener: ((position: Int) -> Unit)? = null
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = list[position] as CustomSound
        holder.binding.apply {
            // For example, a stored value of 2 gives the third row the selected background and
            // pink text; all other rows are reset because holders are reused.
            if (position == sharedPrefManager.getInt("selected_eq_")) {
                item.isSelected = true
                item.background =
                    ContextCompat.getDrawable(holder.binding.root.context, R.drawable.bg_selected_item)
                eqName.setTextColor(ContextCompat.getColor(holder.binding.root.context,
                    R.color.text_pink))
            } else {
                item.setBackgroundResource(0)
                eqName.setTextColor(ContextCompat.getColor(holder.binding.root.context,
                    R.color.text_blue))
                item.isSelected = false
            }
            eqName.text = model.eqName
            if (model.isCustom) {
                if (editPosition == position) {
                    itemDelete.visibility = View.GONE
                    itemEdit.visibility = View.GONE
                } else {
                    itemDelete.visibility = View.VISIBLE
                    itemEdit.visibility = View.VISIBLE
                }
            } else {
                itemDelete.visibility = View.INVISIBLE
                itemEdit.visibility = View.INVISIBLE
            }
            itemEditName.clearFocus()
            // The handler captures the bound position rather than reading the holder's current
            // one.
            itemEdit.setOnClickListener {
                if (isEditable) {

                    editPosition = position
                    isEditable = false

                    itemEditName.visibility = View.VISIBLE
                    itemDelete.visibility = View.GONE
                    itemEdit.visibility = View.GONE
                    itemDone.visibility = View.VISIBLE
                    eqName.visibility = View.GONE

                    itemEditName.setText(eqName.text)
                    itemEditName.requestFocus()
                    itemEditName.isFocusableInTouchMode = true

                    // Forces the soft keyboard open so typing can start right away in the focused
                    // field.
                    val inputMethodManager: InputMethodManager? =
                        itemEditName.context.getSystemService(
                            Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    inputMethodManager?.showSoftInput(itemEditName, InputMethodManager.SHOW_FORCED)
                } else {
                    Toast.makeText(root.context,
                        root.context.getText(R.string.please_save),
                        Toast.LENGTH_SHORT).show()
                }
            }

            itemDone.setOnClickListener {
                // Reject an empty name or one already used by another preset
                if (itemEditName.text.toString().trim() == "") {
                    Toast.makeText(root.context, root.context.resources.getString(R.string.name_cant_empty), Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
                // Compares the trimmed text with every other entry's name, so renaming row 0 to "
                // Rock " fails if row 3 is "Rock". Keeping the row's own current name passes.
                repeat(list.size) {
                    if (it != position) {
                        val customSound = list[it] as CustomSound
                        if (customSound.eqName == itemEditName.text.toString().trim()) {
                            Toast.makeText(
                                root.context,
                                String.format(root.context.resources.getString(R.string.preset_already_exists),itemEditName.text.toString()),
                            Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                    }
                }
                // Clears rename mode before notifying, so the listener sees the adapter as
                // editable again.
                editPosition = -1

                isEditable = true

                itemDelete.visibility = View.VISIBLE
                itemEdit.visibility = View.VISIBLE
                itemDone.visibility = View.GONE
                itemEditName.visibility = View.GONE
                eqName.visibility = View.VISIBLE

                // The shown name is the raw text, spaces included, even though the checks above
                // used the trimmed text.
                eqName.text = itemEditName.text
                if (position == -1) return@setOnClickListener
                doneClickListener?.invoke(position, itemEditName.text.toString())
                val imm =
                    root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard only after the listener has run.
                imm.hideSoftInputFromWindow(itemEditName.windowToken, 0)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemBinding =
            ItemSpinnerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(itemBinding)
    }


    /**
     * Stores the caller's list itself rather than a copy. The reset after notifyDataSetChanged
     * still applies, because rebinding happens on a later layout pass.
     */
    fun setData(list: ArrayList<Any>) {
        this.list = list
        notifyDataSetChanged()
        isEditable = true
        editPosition = -1
    }
}
