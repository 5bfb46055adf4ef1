/*
 * Drives MainActivity through its views with Robolectric against a PcServer on loopback. The
 * server has room 42, password "secret", two monitors (red 40×30 and blue 20×10), a 150 000-byte
 * file to hand out and an inbox folder. Client work happens off the main thread and results come
 * back as posted UI tasks. For that reason every check goes through waitFor, which also runs the
 * main looper. Each test gets a fresh server and activity, and stop closes the server so the next
 * test can bind the same ports.
 */
package ru.welvirio.omnideskremote

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPowerManager
import stubs.PcServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var server: PcServer
    private lateinit var pcFile: File
    private lateinit var inbox: File
    private val activity get() = controller.get()

    @Before
    fun start() {
        // A fixed seed gives the same bytes every run; 150 000 bytes cross the stub's 65 536-byte
        // chunk size, so the transfer takes three chunks (65 536 + 65 536 + 18 928).
        pcFile = tmp.newFile("отчёт.bin").apply { writeBytes(Random(1).nextBytes(150_000)) }
        inbox = tmp.newFolder("inbox")
        // List order sets monitor ids: red is 0, blue is 1.
        server = PcServer(42, "secret", pcFile, inbox, listOf(screen(40, 30, 0xFF0000), screen(20, 10, 0x0000FF)))
        // setup() takes the activity through create, start and resume, so onCreate has wired the
        // buttons.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stop() {
        // Skips teardown when a test already destroyed the activity, as
        // closingDisconnectsAndFreesTheWakeLock does.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        server.close()
    }

    private fun screen(w: Int, h: Int, rgb: Int) = tmp.newFile().also { file ->
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) image.setRGB(x, y, rgb)
        ImageIO.write(image, "png", file)
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun status() = activity.findViewById<TextView>(R.id.status).text.toString()

    private fun shown() = (activity.findViewById<ImageView>(R.id.screen).drawable as? BitmapDrawable)?.bitmap

    /**
     * Polls for up to 10 s; each round sleeps 20 ms and then idles the main looper so
     * runOnUiThread tasks run. On timeout it fails with the current status and the server's event
     * log.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "не дождались; статус: ${status()}; сервер: ${server.events}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun serverSaid(prefix: String) = waitFor { server.events.any { it.startsWith(prefix) } }

    private fun connect(password: String = "secret", login: String = "", room: String = "42") {
        type(R.id.address, "127.0.0.1")
        type(R.id.room, room)
        type(R.id.password, password)
        type(R.id.login, login)
        click(R.id.connect)
        // A non-numeric room sets its error synchronously, so there is nothing to wait for;
        // otherwise it waits until a callback replaces "Подключение...".
        if (room.toIntOrNull() != null) waitFor { status() != "Подключение..." }
    }

    @Test
    fun connectsAsClientAndAsSpecialist() {
        connect()
        assertEquals("Подключено", status())
        serverSaid("Вход: режим 2, комната 42")
        connect(login = "admin")
        assertEquals("Подключено", status())
        serverSaid("Вход: режим 5, комната 42 admin")
    }

    @Test
    fun connectErrorsShowInStatus() {
        connect(room = "сорок")
        assertEquals("ID комнаты должен быть числом", status())
        // The rejected room left no client behind.
        assertNull(activity.client)
        connect(password = "wrong")
        // The stub answers -1 to a wrong hash, and the client shows that code.
        assertEquals("Ошибка авторизации: -1", status())
        waitFor { !ShadowPowerManager.getLatestWakeLock().isHeld }
        // With both server sockets closed, the next connect must fail with a network error.
        server.close()
        connect()
        waitFor { status().startsWith("Ошибка сети:") }
    }

    @Test
    fun showsTheActiveMonitorsFrames() {
        connect()
        // The first frames are monitor 0's, so the 40×30 red image appears.
        waitFor { shown()?.width == 40 }
        assertEquals(30, shown()!!.height)
        assertEquals(Color.RED, shown()!!.getPixel(5, 5))
        // The handshake reported 2 monitors, so one press moves to monitor 1 and its blue 20×10
        // frames.
        click(R.id.monitor)
        waitFor { shown()?.width == 20 }
        assertEquals(Color.BLUE, shown()!!.getPixel(5, 5))
        click(R.id.monitor)
        // A second press wraps from 1 back to 0.
        assertEquals(0, activity.client!!.activeMonitorId)
    }

    @Test
    fun serverEventsShow() {
        connect()
        server.sendOs(3)
        waitFor { status() == "ОС сервера: 3" }
        server.sendLayout(1)
        waitFor { status() == "Раскладка: расширенная" }
        server.sendLayout(0)
        waitFor { status() == "Раскладка: обычная" }
    }

    @Test
    fun getFileKeepsThePcsFile() {
        connect()
        click(R.id.get_file)
        // The received file lands in the app's Downloads folder under the PC file's name.
        val kept = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pcFile.name)
        waitFor { status() == "Файл сохранён: ${kept.path}" }
        assertArrayEquals(pcFile.readBytes(), kept.readBytes())
    }

    @Test
    fun sentFilesReachThePc() {
        connect()
        val picked = tmp.newFile("фото.jpg").apply { writeBytes(Random(2).nextBytes(70_000)) }
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        click(R.id.send_file)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Acts as the file picker returning the chosen file's URI, which reaches onActivityResult.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked${picked.path}")))
        serverSaid("Получен файл фото.jpg (70000 байт)")
        assertArrayEquals(picked.readBytes(), File(inbox, picked.name).readBytes())

        // The File overload with an empty file must be refused with an error status.
        activity.client!!.sendFile(tmp.newFile("пустой.txt"))
        waitFor { status() == "Ошибка: Файл не существует или пуст" }
    }

    @Test
    fun homeReachesThePc() {
        connect()
        click(R.id.home)
        serverSaid("Home")
    }

    @Test
    fun closingDisconnectsAndFreesTheWakeLock() {
        connect()
        // Destroying the activity runs onDestroy, which disconnects, so the server sees the socket
        // close.
        controller.pause().stop().destroy()
        serverSaid("Клиент отключился")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    // Поставщик файлов, которые «выбрал» пользователь: content://picked/путь
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row with the file's name and length taken from the URI path; projection,
         * selection and sort are ignored.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            File(uri.path!!).let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) } }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The remaining operations are not needed by the picker flow and return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
