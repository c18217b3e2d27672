/*
 * Keeps per-configuration trip state as JSON files under a folder named from the configuration
 * key. The currentTrip and lastCheckIn properties re-read their file on every get and rewrite it
 * on every set, through shared generic load and save helpers. Assigning null deletes the file.
 * clear removes only the current trip, so the last check-in survives.
 */
package net.belteria.cibo

import kotlinx.serialization.KSerializer
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.util.Context
import net.belteria.common.util.jsonNonstrict
import kotlin.text.substringBeforeLast

/**
 * Used to store relevant data to the file system.
 */
internal class Storage(config: Configuration, context: Context) {

    /**
     * These flags live only in memory and start false for each new Storage.
     */
    var isCheckInRunning = false
    var isCheckOutRunning = false

    private val baseDir = "cibo/${config.key}"
    private val currentTripFile: File = context.resourcesManager.createFileInDocumentsFolder("$baseDir/current_trip.json")
    private val lastCheckInFile: File = context.resourcesManager.createFileInDocumentsFolder("$baseDir/last_check_in.json")

    init {
        // Both files share baseDir, so creating the parent of one, for example "cibo/k", covers
        // both.
        FileManager.mkdirs(currentTripFile.path().substringBeforeLast('/'))
    }

    var currentTrip: CurrentTrip?
        get() = loadCurrentTrip()
        set(value) {
            saveCurrentTrip(value)
        }

    /**
     * The payload of the last successful check-in; it stays after the trip ends.
     */
    var lastCheckIn: CheckInRequest.Payload?
        get() = load(CheckInRequest.Payload.serializer(), lastCheckInFile)
        set(value) {
            save(value, CheckInRequest.Payload.serializer(), lastCheckInFile)
        }

    private fun loadCurrentTrip(): CurrentTrip? {
        return load(CurrentTrip.serializer(), currentTripFile)
    }

    private fun saveCurrentTrip(currentTrip: CurrentTrip?) {
        save(currentTrip, CurrentTrip.serializer(), currentTripFile)
    }

    private fun <T> load(serializer: KSerializer<T>, file: File): T? {
        // A missing file or null text yields null, but decoding errors are not caught here.
        return if (!file.exists())
            null
        else
            file.readText()?.let { jsonNonstrict.decodeFromString(serializer, it) }
    }

    private fun <T> save(value: T?, serializer: KSerializer<T>, file: File) {
        if (value == null) {
            file.remove()
        } else {
            file.write(jsonNonstrict.encodeToString(serializer, value))
            file.close()
        }
    }

    fun clear() {
        currentTripFile.remove()
    }
}
