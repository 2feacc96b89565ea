/*
 * Typed reads and writes over one private preferences file; every setter saves with apply, so a
 * new value is visible at once in memory and written to disk later.
 */
package evbetra.app.speakerlouder90.util

import android.content.Context
import org.json.JSONArray

class SharedPrefManager(context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun contain(key: String) = prefs.contains(key)

    fun getBoolean(key: String, default: Boolean = false) = prefs.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getInt(key: String, default: Int = 0) = prefs.getInt(key, default)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * The elvis keeps the result non-null even though the platform getString is declared nullable.
     */
    fun getString(key: String, default: String = "") = prefs.getString(key, default) ?: default
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * Lists are stored as JSON array text: a missing key reads as an empty list, and a stored
     * ["a","b"] comes back as a and b. A stored string that is not a JSON array makes JSONArray
     * throw.
     */
    fun getListString(key: String): ArrayList<String> {
        val array = JSONArray(getString(key, "[]"))
        return ArrayList((0 until array.length()).map { array.getString(it) })
    }

    fun putListString(key: String, list: ArrayList<String>) = putString(key, JSONArray(list).toString())
}
