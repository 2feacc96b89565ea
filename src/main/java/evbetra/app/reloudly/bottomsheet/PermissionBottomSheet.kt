/*
 * Builds a bottom-sheet dialog with two tappable text rows, stacked vertically, each labelled from
 * a string resource with a check mark appended while its permission is granted. Taps are forwarded
 * to onChoice as a 1-based number. The labels are filled once in the constructor and change
 * afterwards only when updatePermissionSign is called again.
 */
package evbetra.app.reloudly.bottomsheet

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R

/**
 * The two permissions the floating bubble needs: display over other apps (choice 1) and usage access
 * (choice 2), each marked while it is granted.
 */
class PermissionBottomSheet(onChoice: (Int) -> Unit, context: Context) : BottomSheetDialog(context) {
    private val overlayRow = TextView(context)
    private val usageRow = TextView(context)

    init {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        listOf(overlayRow, usageRow).forEachIndexed { index, row ->
            row.setPadding(padding, padding, padding, padding)
            // The index is 0 for the overlay row and 1 for the usage row, so onChoice receives 1
            // or 2.
            row.setOnClickListener { onChoice(index + 1) }
            root.addView(row)
        }
        setContentView(root)
        updatePermissionSign()
    }

    fun updatePermissionSign() {
        val permissionManager = ApplicationGlobal.instance.permissionManager
        overlayRow.text = row(R.string.window_over_others, permissionManager.checkOverlayPermission(context))
        usageRow.text = row(R.string.uses_access_permission, permissionManager.checkUsageAccess(context))
    }

    private fun row(label: Int, granted: Boolean) = context.getString(label) + if (granted) "  ✓" else ""
}
