/*
 * Serves as the app's single screen. It reads the address, room, password and login fields, builds
 * an OmniClient with callbacks that update the status line and the screen image, and routes button
 * presses to that client. Every button except connect does nothing until a client exists, because
 * each one calls the client through a null-safe call. Callbacks are posted to the main thread
 * through runOnUiThread or show before they touch views, because they may arrive on other threads.
 * The exception is onFileReceived, which writes its file on whatever thread calls it.
 */
package ru.welvirio.omnideskremote

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.File

class MainActivity : Activity() {
    /**
     * Stays null until a connect with a numeric room, and is replaced on each later connect; tests
     * read it directly.
     */
    var client: OmniClient? = null
    /**
     * Set from the handshake's monitor count; until then it is 1, so the monitor button keeps the
     * id at 0.
     */
    private var maxMonitors = 1
    private lateinit var status: TextView
    private lateinit var screen: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        screen = findViewById(R.id.screen)

        onClick(R.id.connect) { connect() }
        onClick(R.id.home) { client?.sendHomeAction() }
        onClick(R.id.get_file) { client?.requestFileFromPc() }
        onClick(R.id.monitor) {
            client?.let {
                // Cycles and wraps, e.g. with 2 monitors: 0 → 1, then 1 + 1 is not below 2, so
                // back to 0.
                it.activeMonitorId = if (it.activeMonitorId + 1 < maxMonitors) it.activeMonitorId + 1 else 0
                status.text = "Монитор: ${it.activeMonitorId}"
            }
        }
        onClick(R.id.send_file) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PICK_FILE)
        }
    }

    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    private fun field(id: Int) = findViewById<EditText>(id).text.toString().trim()

    /**
     * Lets callbacks on any thread change the status; the text changes only when the main thread
     * runs the posted task.
     */
    private fun show(message: String) = runOnUiThread { status.text = message }

    private fun connect() {
        val room = field(R.id.room).toIntOrNull()
        // A non-numeric room stops here, so no client is created and any existing one is kept.
        if (room == null) {
            status.text = "ID комнаты должен быть числом"
            return
        }
        // The old client is disconnected before the field is overwritten, after which nothing here
        // can reach it.
        client?.disconnect()
        status.text = "Подключение..."
        client = OmniClient(
            this, field(R.id.address), room, OmniClient.generateHash(field(R.id.password)), field(R.id.login),
            onHandshakeReceived = { runOnUiThread { maxMonitors = it } },
            onConnected = { show("Подключено") },
            onFrameReceived = { bitmap, _, _ -> runOnUiThread { screen.setImageBitmap(bitmap) } },
            onError = { show(it) },
            onLayoutChanged = { show(if (it) "Раскладка: расширенная" else "Раскладка: обычная") },
            onFileReceived = { name, bytes ->
                val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
                file.writeBytes(bytes)
                show("Файл сохранён: ${file.path}")
            },
            onOsChanged = { show("ОС сервера: $it") }
        )
        client?.connect()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled picks, other request codes, a missing URI or no client all do nothing.
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && uri != null) client?.sendFile(uri, this)
    }

    override fun onDestroy() {
        client?.disconnect()
        super.onDestroy()
    }

    companion object {
        private const val PICK_FILE = 1
    }
}
