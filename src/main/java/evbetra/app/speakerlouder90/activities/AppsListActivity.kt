/*
 * Lists installed apps with checkboxes and saves the checked package names in shared preferences
 * under "selected_packages". Loading runs on the IO dispatcher and marks apps already in the saved
 * list. The list is sorted with selected apps first, then by name. appsListFull holds every app,
 * while appsList holds the search matches the adapter shows. Both lists hold the same InstalledApp
 * objects, so toggling an app in one shows in the other. Each change rewrites the whole saved list
 * and re-syncs the select-all checkbox.
 */
package evbetra.app.speakerlouder90.activities

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.speakerlouder90.adapters.AppListAdapter
import evbetra.app.speakerlouder90.databinding.ActivityAppsListBinding
import evbetra.app.speakerlouder90.models.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppsListActivity: BaseActivity<ActivityAppsListBinding>() {

    private var job: Job? = null

    override var className = "AppsListActivity"
    override fun getViewBinding(): ActivityAppsListBinding {
        return ActivityAppsListBinding.inflate(layoutInflater)
    }

    private val appsListFull = ArrayList<InstalledApp>()
    private val appsList = ArrayList<InstalledApp>()
    private val appListAdapter = AppListAdapter()

    private val adapterListener = object : AppListAdapter.ClickListener {
        override fun itemClicked(view: View, item: Any, position: Int) {
            log("adapterListener : itemClicked : item = $item : position = $position")
            if (item is InstalledApp) {
                // Assumes the adapter position indexes appsList. Because the object is shared, the
                // new state also reaches appsListFull, which updateSelected reads.
                appsList[position].state = !item.state
                appListAdapter.notifyItemChanged(position)
                updateSelectAllCheckBox()
                updateSelected()
                AdMobUtil.buttonClickCount(this@AppsListActivity)

            }
        }
    }

    private val searchListener =
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                log("onQueryTextSubmit : query = $query")
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                log("onQueryTextChange : query = $query")
                // While loading, appsListFull is still incomplete, so filtering is skipped; the
                // query is applied again once loading finishes.
                if (binding.progressBar.visibility == View.VISIBLE) {
                    return false
                }
                appsList.clear()
                // Case-insensitive match on name or package; for example "cam" matches an app
                // whose package contains "Camera". An empty query matches every app.
                appsList.addAll(appsListFull.filter {
                    it.appName.contains(
                        query,
                        true
                    ) || it.packageName.contains(query, true)
                })
                appListAdapter.setData(appsList)
                return false
            }

        }

    private val checkListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                // Covers the full list, so apps hidden by the current search are changed too.
                for (app in appsListFull) {
                    app.state = isChecked
                }
                // Rows refresh with the new states because appsList shares its objects with
                // appsListFull.
                appListAdapter.setData(appsList)
                updateSelected()

                AdMobUtil.buttonClickCount(this)
            }


        }

    private fun getSelectedApps(): ArrayList<String> {
        log("getSelectedApps")
        return sharedPrefManager.getListString("selected_packages")
    }

    private fun getAllInstalledApps() {
        log("getInstalledApps")
        binding.progressBar.visibility = View.VISIBLE

        // Read on the main thread before launching, then handed to the background loader.
        val selectedAppList = getSelectedApps()

        // The activity's scope ends the job when the activity is destroyed; onBackPressed also
        // cancels it.
        job = lifecycleScope.launch(Dispatchers.IO) {
            val installedApps = getAllInstalledApps(this@AppsListActivity, selectedAppList)

            withContext(Dispatchers.Main) {
                // sortedByDescending is stable, so name order is kept within each group: [B
                // selected, A, C selected] sorts by name to A, B, C, then to B, C, A.
                appsListFull.addAll(
                    installedApps.sortedBy { it.appName }.sortedByDescending { it.state })
                binding.progressBar.visibility = View.GONE
                // Shows the apps that match a query typed while loading; an empty one shows all.
                searchListener.onQueryTextChange(binding.searchView.query.toString())
                updateSelectAllCheckBox()
            }
        }
    }

    /**
     * Returns true for an empty list, so the select-all box shows checked until apps are loaded.
     */
    private fun isAllSelected(): Boolean {
        log("isAllSelected")

        var statusAll = true
        for (app in appsListFull) {
            if (!app.state) {
                statusAll = false
                break
            }
        }
        return statusAll
    }

    fun updateSelectAllCheckBox() {
        log("updateSelectAllCheckBox")
        binding.checkBoxAll.isChecked = isAllSelected()
    }

    /**
     * Rebuilt from the full list, so apps hidden by the search keep their saved state; the stored
     * list is replaced as a whole.
     */
    private fun updateSelected() {
        log("updateSelected")
        val selectedApps = ArrayList<String>()
        for (app in appsListFull) {
            if (app.state) {
                selectedApps.add(app.packageName)
            }
        }
        sharedPrefManager.putListString("selected_packages", selectedApps)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")

        binding.rvAppsList.adapter = appListAdapter

        binding.searchView.setOnQueryTextListener(searchListener)
        binding.checkBoxAll.setOnCheckedChangeListener(checkListener)
        appListAdapter.setListener(adapterListener)

        binding.btnBack.setOnClickListener {
            log("btnBack.setOnClickListener")
            onBackPressed()
        }

        // Called after the listeners are attached, so the post-load query refresh and checkbox
        // update reach a wired-up view.
        getAllInstalledApps()
        AdMobUtil.screenOpenCount(this)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        log("onBackPressed")
        // Stops loading that is still running when the user leaves before it finishes.
        job?.cancel()
    }


}
