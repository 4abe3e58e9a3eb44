/*
 * Wraps one private-mode preference file. Every write uses apply, so a following read sees the new
 * value at once while the disk write happens later. List values go through Gson: putListObject
 * writes the whole list as one JSON string, and getListObject parses that string as an array and
 * converts each element to the requested class.
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * The app's one preference file, Constants.APP_SESSION. Lists are stored as JSON.
 */
class SharedPrefManager private constructor(val context: Context, name: String) {

    companion object {
        /**
         * Each call builds a new wrapper; wrappers with the same name share one underlying
         * SharedPreferences, because Android keeps a single instance per file name. The given
         * context is used only when it has no application context.
         */
        fun getInstance(context: Context, name: String = Constants.APP_SESSION): SharedPrefManager =
            SharedPrefManager(context.applicationContext ?: context, name)
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun contain(key: String): Boolean = preferences.contains(key)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = preferences.getBoolean(key, defaultValue)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getInt(key: String, defaultValue: Int = 0): Int = preferences.getInt(key, defaultValue)

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    /**
     * A missing key and a stored null both come back as "", so callers cannot tell them from an
     * empty string.
     */
    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    /**
     * Gson serializes each element by its runtime class, so getListObject must be given that class
     * to read the list back.
     */
    fun putListObject(key: String, list: ArrayList<Any>) = putString(key, gson.toJson(list))

    /** The stored list with each entry read as [type]; empty when nothing is stored. */
    fun getListObject(key: String, type: Class<*>): ArrayList<Any> {
        val list = ArrayList<Any>()
        val json = getString(key)
        if (json.isNotEmpty()) {
            // Stored JSON that is not an array makes asJsonArray throw; an element that does not
            // fit the type fails inside fromJson.
            JsonParser.parseString(json).asJsonArray.forEach { list.add(gson.fromJson(it, type)) }
        }
        return list
    }
}
