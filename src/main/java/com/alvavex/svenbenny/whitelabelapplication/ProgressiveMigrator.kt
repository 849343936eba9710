package com.alvavex.svenbenny.whitelabelapplication

import org.jetbrains.anko.doAsync
import java.io.File
import java.util.zip.ZipFile

/**
 * Issues stored before 5.4.0 are zip files in the issues folder; the reader wants them unpacked.
 * Each <name>.zip becomes the folder <name> and the zip is removed. Folders stay as they are.
 */
class ProgressiveMigrator(private val path: String) {

    fun execute() {
        doAsync {
            File(path).listFiles { file -> file.isFile && file.name.endsWith(".zip") }?.forEach { zip ->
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
            }
        }
    }
}
