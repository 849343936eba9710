package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import org.jetbrains.anko.doAsync
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Issues stored before 5.4.0 are zip files in the issues folder; the reader wants them unpacked.
 * Each <name>.zip becomes the folder <name> and the zip is removed. Folders stay as they are,
 * and so does a zip that can't be read.
 */
class ProgressiveMigrator(private val path: String) {

    fun execute() {
        doAsync {
            File(path).listFiles { file -> file.isFile && file.name.endsWith(".zip") }?.forEach { zip ->
                try {
                    val folder = File(path, zip.name.removeSuffix(".zip"))
                    ZipFile(zip).use { archive ->
                        for (entry in archive.entries()) {
                            val target = File(folder, entry.name)
                            if (entry.isDirectory) {
                                target.mkdirs()
                            } else {
                                target.parentFile.mkdirs()
                                archive.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                            }
                        }
                    }
                    zip.delete()
                } catch (e: IOException) {
                    // A zip that can't be read is left as it is; the others are still unpacked.
                    LogUtils.w(IssueManager.LOG_TAG, "Issue " + zip.name + " could not be unpacked: " + e)
                }
            }
        }
    }
}
