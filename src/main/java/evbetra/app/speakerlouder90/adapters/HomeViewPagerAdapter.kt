/*
 * Feeds the pager a list of fragment instances. setData replaces the list and redraws it, and
 * createFragment returns the stored instance at that position instead of making a new one.
 */
package evbetra.app.speakerlouder90.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The home screen's tabs, one fragment each. */
class HomeViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private var fragments: List<Fragment> = emptyList()

    fun setData(list: List<Fragment>) {
        fragments = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]
}
