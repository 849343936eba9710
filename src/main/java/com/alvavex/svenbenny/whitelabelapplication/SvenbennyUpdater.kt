/*
 * Runs a one-time storage migration, keyed on a version string kept in private shared preferences.
 * It reads the stored version, stops if the marker "8.2.3" is already there, and otherwise parses
 * the version. If that version is below 5.4.0, it runs ProgressiveMigrator on the "my_issues"
 * folder under the external downloads directory. It then writes the marker. Version parses and
 * orders three-part numeric version strings.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import java.io.File

object SvenbennyUpdater {

    /**
     * Stored versions below this trigger the migration.
     */
    private val PROGRESSIVE_RELEASE = Version(5, 4, 0)

    private val PREFS_FILE = "svenbenny_update_prefs"
    private val VERSION_KEY = "svenbenny_version"

    internal fun update(context: Context) {
        val svenbennyPreferences = context
                .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

        // With no stored version the previous version is taken as "0.0.0", so the migration runs
        // because 0.0.0 < 5.4.0; "8.2.3" is written only once it has started.
        val prevVersionName = svenbennyPreferences.getString(VERSION_KEY, null) ?: "0.0.0"

        // The marker is checked as a plain string before parsing, so it never reaches Version.
        if (prevVersionName == "8.2.3") {
            return
        }

        // Any other stored value must have at least three numeric dot-separated parts, or parsing
        // throws.
        val version = Version(prevVersionName)
        if (version < PROGRESSIVE_RELEASE) {
            // With no external files dir this returns before writing the version, so the
            // migration is tried again on the next call.
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.run {
                val path = absolutePath + File.separator + "my_issues"
                ProgressiveMigrator(path).execute()
            } ?: return
        }

        // Versions at or above 5.4.0 skip the migration but still get the marker, so the next call
        // returns early.
        svenbennyPreferences.edit().putString(VERSION_KEY, "8.2.3").apply()
    }

    class Version: Comparable<Version> {
        var major: Int = 0
        var minor: Int = 0
        var maintenance: Int = 0

        constructor(version: String) {
            // The split is on literal dots, and trailing empty pieces are dropped, so "5.4." gives
            // two parts and data[2] throws.
            val data = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            major = data[0].toInt()
            minor = data[1].toInt()
            maintenance = data[2].toInt()
        }

        constructor(major: Int, minor: Int, maintenance: Int) {
            this.major = major
            this.minor = minor
            this.maintenance = maintenance
        }

        /**
         * Compares major, then minor, then maintenance. For example, 5.3.9 against 5.4.0 has equal
         * majors, and minor 3 < 4 gives -1.
         */
        override fun compareTo(other: Version): Int {
            return when {
                major != other.major -> {
                    if (major < other.major) -1 else 1
                }
                minor != other.minor -> {
                    if (minor < other.minor) -1 else 1
                }
                maintenance != other.maintenance -> {
                    if (maintenance < other.maintenance) -1 else 1
                }
                else -> 0
            }
        }

        /**
         * Equal exactly when all three parts match, which agrees with compareTo returning 0.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o.javaClass) return false

            val version = o as Version

            if (maintenance != version.maintenance) return false
            return if (major != version.major) false else minor == version.minor

        }
    }
}
