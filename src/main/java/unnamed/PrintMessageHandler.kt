/*
 * Handles one incoming JSON message. A head with a session_id counts as a subscription
 * acknowledgement; otherwise the body is checked for an error and its base64 payload is decoded.
 * The bytes are then sent to a TCP host:port, to the stored default Bluetooth printer, or to a
 * bonded device matched by name. Every outcome, failures included, is written to logger rather
 * than thrown, and blocking socket work runs on Dispatchers.IO.
 */
package unnamed

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.calnorex.hiboulink.R
import com.calnorex.hiboulink.service.PrintService
import java.io.IOException
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class PrintMessageHandler(private val printService: PrintService) {
    private val logger  = LogBook.get(printService)
    private val printerStore = SettingsRepo.get(printService)

    suspend fun handleMessage(message: String) {
        val head = try {
            // A missing head becomes an empty object, so the session_id check falls through to
            // body handling; text that cannot be parsed is logged and dropped.
            JSONObject(message).optJSONObject("head") ?: JSONObject()
        } catch (e: Exception) {
            logger.append(printService.getString(R.string.log_bad_message, e.message ?: "JSON"))
            return
        }

        // -1 is the default for an absent key, so only an explicit session_id other than -1 ends
        // processing here.
        if (head.optInt("session_id", -1) != -1) {
            logger.append("Subscribed successfully")
            return
        }

        val body = try {
            JSONObject(message).optJSONObject("body") ?: JSONObject()
        } catch (e: Exception) {
            logger.append(printService.getString(R.string.log_bad_message, e.message ?: "JSON"))
            return
        }

        val error = body.optString("error")
        // optString returns "" for an absent key and the text "null" for a JSON null, so both mean
        // there is no error.
        if (error.isNotEmpty() && error != "null") {
            val code   = body.optString("error_code")
            val errMsg = body.optString("error_description")
            logger.append(printService.getString(R.string.log_msg_error,
                code.ifEmpty { error },
                errMsg.ifEmpty { error }))
            return
        }

        val payload = body.optString("payload")
        if (payload.isEmpty()) return

        val data = try {
            Base64.decode(payload, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            logger.append(printService.getString(R.string.log_bad_payload))
            return
        }

        logger.append(printService.getString(R.string.log_msg_received, data.size))

        val socketName = body.optString("socket").trim()
        val targetName = body.optString("name").trim()

        // Target precedence: socket wins over name. The name "default" selects the stored printer
        // address, and any other non-empty name is looked up among bonded devices.
        try {
            when {
                socketName.isNotEmpty() -> withContext(Dispatchers.IO) {
                    // Splitting at the last colon turns "printer:9100" into host "printer" and
                    // port 9100. With no colon, both parts are the whole string, so toInt throws
                    // and the catch below logs the failure.
                    val host = socketName.substringBeforeLast(':')
                    val port = socketName.substringAfterLast(':').toInt()
                    Socket(host, port).use { socket ->
                        socket.getOutputStream().write(data)
                        socket.getOutputStream().flush()
                    }
                }
                targetName.equals("default", ignoreCase = true) -> {
                    val address = printerStore.settings.first().printerAddress
                    if (address.isEmpty()) {
                        logger.append(printService.getString(R.string.log_no_default_printer))
                        return
                    }
                    val adapter = (printService.getSystemService(Context.BLUETOOTH_SERVICE)
                        as? BluetoothManager)?.adapter ?: throw IOException("Bluetooth unavailable")
                    // From API level S onward, the connection needs the BLUETOOTH_CONNECT runtime
                    // permission. Throwing sends a refusal to the catch below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (Permissions.checkSelfPermission(printService, Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            throw IOException("BLUETOOTH_CONNECT permission not granted")
                        }
                    }
                    val device = adapter.getRemoteDevice(address)
                    withContext(Dispatchers.IO) {
                        device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID).use { socket ->
                            socket.connect()
                            socket.outputStream.write(data)
                            socket.outputStream.flush()
                        }
                    }
                }
                targetName.isNotEmpty() -> printToBondedDevice(
                    targetName, data
                )
                else -> logger.append(printService.getString(R.string.log_no_target))
            }
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            logger.append(printService.getString(R.string.log_print_failed, msg))
        }
    }

    /**
     * Sends data to a bonded device whose name matches targetName, ignoring case. It makes the
     * same adapter and permission checks as the default path, and logs a missing match instead of
     * throwing.
     */
    private suspend fun printToBondedDevice(
        targetName: String,
        data: ByteArray
    ) {
        val adapter = (printService.getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager)?.adapter ?: throw IOException("Bluetooth unavailable")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Permissions.checkSelfPermission(printService, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) throw IOException("BLUETOOTH_CONNECT permission not granted")
        }
        // The first match in the adapter's bonded set is used when several devices share the name.
        val device = adapter.bondedDevices.firstOrNull { it.name.equals(targetName, ignoreCase = true) }
        if (device == null) {
            logger.append(printService.getString(R.string.log_bt_not_found, targetName))
            return
        }
        withContext(Dispatchers.IO) {
            // use closes the socket after the flush and also when connect or write fails. Those
            // errors propagate to the catch in handleMessage.
            device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID).use { socket ->
                socket.connect()
                socket.outputStream.write(data)
                socket.outputStream.flush()
            }
        }
    }

    companion object {
        val SERIAL_PORT_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
