/*
 * Keeps a remote-desktop session with a server over two TCP connections. The control socket on
 * port 8888 carries login, handshake, commands and file transfers, and the video socket on port
 * 8889 streams frames. connect runs the login and handshake on a worker thread, then starts one
 * reader thread per socket. Each send method spawns its own thread and locks on controlOutput, so
 * its messages don't interleave with others on the shared stream. Multi-byte integers travel
 * little-endian, byte-reversed before DataOutputStream's big-endian writes, and every callback
 * fires on these worker threads.
 */
package ru.welvirio.omnideskremote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * passwordHash is written as its first 32 UTF-8 bytes, so it must encode to at least 32 bytes; a
 * generateHash result is 32 hex characters, exactly that length.
 */
class OmniClient(
    private val context: Context,
    private val serverIp: String,
    private val roomId: Int,
    private val passwordHash: String,
    private val specialistLogin: String,
    private val onHandshakeReceived: (maxMonitors: Int) -> Unit,
    private val onConnected: () -> Unit,
    private val onFrameReceived: (bitmap: Bitmap, w: Int, h: Int) -> Unit,
    private val onError: (error: String) -> Unit,
    private val onLayoutChanged: (isExtended: Boolean) -> Unit,
    private val onFileReceived: (filename: String, fileBytes: ByteArray) -> Unit,
    private val onOsChanged: (serverOsFlag: Int) -> Unit
) {
    /**
     * Both sockets stay open until disconnect closes them, and the reader threads block on them
     * until then.
     */
    private var controlSocket: Socket? = null
    private var videoSocket: Socket? = null
    /**
     * Volatile because disconnect clears it from another thread while both reader loops check it;
     * once it is false, exceptions from the closed sockets are no longer reported through onError.
     */
    @Volatile private var isRunning = false
    /**
     * Published as soon as the control socket opens and used as the lock object by every sender;
     * while it is still null the send methods return without writing, so callers should wait for
     * onConnected.
     */
    var controlOutput: DataOutputStream? = null
    /**
     * Written from outside and read by the video thread for each frame; frames tagged with any
     * other monitor are read and dropped.
     */
    @Volatile var activeMonitorId = 0

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    fun connect() {
        // Set before the worker starts so both reader loops run as soon as they are launched.
        isRunning = true

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running so the reader threads continue with the screen
        // off; disconnect releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OmniDesk::ClientWakeLock")
        wakeLock?.acquire()

        // Использование FULL_HIGH_PERF
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "OmniDesk::ClientWifiLock")
        // Acquired without a timeout, so it stays held until disconnect releases it together with
        // the wake lock.
        wifiLock?.acquire()

        Thread {
            try {
                val isSpecialist = specialistLogin.isNotEmpty()
                // Mode 5 logs in as a specialist by login and hash, mode 2 joins by room and hash
                // only; the same byte is repeated in the proposal below.
                val protocolMode = if (isSpecialist) 5 else 2

                controlSocket = Socket(serverIp, 8888)
                controlSocket?.keepAlive = true
                controlSocket?.tcpNoDelay = true

                val out = DataOutputStream(controlSocket?.getOutputStream())
                val input = DataInputStream(controlSocket?.getInputStream())
                controlOutput = out

                out.writeByte(protocolMode)
                // reverseBytes before a big-endian writeInt puts the value on the wire
                // little-endian: room 1 goes out as 01 00 00 00.
                out.writeInt(Integer.reverseBytes(roomId))

                if (isSpecialist) {
                    val logBytes = ByteArray(32)
                    val lBytes = specialistLogin.toByteArray(Charsets.UTF_8)
                    // At most 31 login bytes are copied, so byte 31 of the 32-byte field stays
                    // zero; a 40-byte login is cut to 31.
                    System.arraycopy(lBytes, 0, logBytes, 0, minOf(lBytes.size, 31))
                    out.write(logBytes, 0, 32)
                    val pBytes = passwordHash.toByteArray(Charsets.UTF_8)
                    out.write(pBytes, 0, 32)
                } else {
                    val pBytes = passwordHash.toByteArray(Charsets.UTF_8)
                    out.write(pBytes, 0, 32)
                }
                out.flush()

                // The reply is little-endian too; any negative value is a refusal, reported with
                // its code before the session is torn down.
                val authResponse = Integer.reverseBytes(input.readInt())
                if (authResponse < 0) {
                    onError("Ошибка авторизации: $authResponse")
                    disconnect()
                    return@Thread
                }

                // Second message: byte 2, then the mode and room again, then a 32-byte payload
                // naming this side.
                out.writeByte(2)
                out.writeByte(protocolMode)
                out.writeInt(Integer.reverseBytes(roomId))

                val proposePayload = ByteArray(32)
                if (isSpecialist) {
                    val lBytes = specialistLogin.toByteArray(Charsets.UTF_8)
                    System.arraycopy(lBytes, 0, proposePayload, 0, minOf(lBytes.size, 31))
                } else {
                    val nBytes = "Android-Client".toByteArray(Charsets.UTF_8)
                    // "Android-Client" is 14 bytes, so it fits well inside the 31 free bytes.
                    System.arraycopy(nBytes, 0, proposePayload, 0, nBytes.size)
                }
                // The last payload byte is set to 1 after the name copy, which is why names are
                // limited to 31 bytes.
                proposePayload[31] = 1
                out.write(proposePayload, 0, 32)
                out.flush()

                val rawHandshakeData = ByteArray(168)
                // readFully blocks until all 168 bytes arrive; if the stream ends first it throws
                // and the outer catch reports a network error.
                input.readFully(rawHandshakeData)

                // Byte 1 of the handshake carries the server's protocol version, and the session
                // continues only if it equals 1.
                val serverVersion = rawHandshakeData[1].toInt() and 0xFF
                // Логируем версию протокола
                if (serverVersion != 1) {
                    Log.e("OmniDeskDebag", "[PROTOCOL MISMATCH] Server v$serverVersion, client v1")
                    onError("Несовместимая версия протокола!\nКлиент: 1\nСервер: $serverVersion\n\nОбновите OmniDesk на обоих устройствах до последней версии.")
                    disconnect()
                    return@Thread
                }
                Log.e("OmniDeskDebag", "[PROTOCOL OK] Connected to server, protocol v1")

                val buffer = ByteBuffer.wrap(rawHandshakeData).order(ByteOrder.LITTLE_ENDIAN)

                // Absolute getInt reads bytes 4 to 7 as a little-endian count regardless of the
                // buffer's position, so 02 00 00 00 there yields 2 monitors.
                val maxMonitors = buffer.getInt(4)
                onHandshakeReceived(maxMonitors)

                videoSocket = Socket(serverIp, 8889)
                videoSocket?.keepAlive = true
                videoSocket?.tcpNoDelay = true

                val videoOut = DataOutputStream(videoSocket?.getOutputStream())
                // Video greeting: byte 4, the room id little-endian, then byte 10; the reader
                // threads start right after without waiting for a reply.
                videoOut.writeByte(4)
                videoOut.writeInt(Integer.reverseBytes(roomId))
                videoOut.writeByte(10)

                // Both readers start before onConnected fires, so frames or commands can reach
                // their callbacks before that one.
                startVideoReceiver()
                startControlReceiver(input)

                onConnected()
            } catch (e: Exception) {
                onError("Ошибка сети: ${e.message}")
            }
        }.start()
    }
    // Функция Home
    fun sendHomeAction() {
        Thread {
            try {
                // Returns quietly if the control stream is not open yet; the lock keeps this
                // single byte from landing inside a file transfer or another command.
                val out = controlOutput ?: return@Thread
                synchronized(out) {
                    out.writeByte(28) // Home
                    out.flush()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    /**
     * Reads one command byte at a time and dispatches it; only 24, 25 and 26 are handled, and any
     * other byte is skipped without consuming what follows, so the next byte is read as a new
     * command.
     */
    private fun startControlReceiver(inCtrl: DataInputStream) {
        Thread {
            try {
                while (isRunning) {
                    val cmd = inCtrl.readByte().toInt() and 0xFF
                    when (cmd) {
                        26 -> { // Server OS Flag Changed
                            // readByte is signed, so a flag byte 0xFF reaches onOsChanged as -1.
                            val osFlag = inCtrl.readByte().toInt()
                            onOsChanged(osFlag)
                        }
                        25 -> {
                            val state = inCtrl.readByte().toInt()
                            // Only the value 1 means extended; 0 or any other byte reports false.
                            onLayoutChanged(state == 1)
                        }
                        24 -> { // Accept file from PC
                            // 528-byte header: an 8-byte little-endian size followed by a 520-byte
                            // UTF-16LE name, the same layout both sendFile overloads write.
                            val headerBuf = ByteArray(528)
                            inCtrl.readFully(headerBuf)

                            val bb = ByteBuffer.wrap(headerBuf).order(ByteOrder.LITTLE_ENDIAN)
                            val fileSize = bb.getLong()
                            val nameBytes = ByteArray(520)
                            bb.get(nameBytes)

                            // Each character takes two bytes, so 520 bytes hold up to 260 code
                            // units; the trailing zero padding is stripped, turning a.txt followed
                            // by zeros into "a.txt".
                            val filename = String(nameBytes, Charsets.UTF_16LE).trimEnd('\u0000')

                            val fileData = ByteArray(fileSize.toInt())
                            var offset = 0

                            // The body comes as chunks, each a little-endian int length followed
                            // by that many bytes, until the offset reaches the declared size; a
                            // 100000-byte file sent in 65536-byte pieces arrives as 65536 and then
                            // 34464.
                            while (offset < fileSize) {
                                val chunkSize = Integer.reverseBytes(inCtrl.readInt())
                                val chunk = ByteArray(chunkSize)
                                inCtrl.readFully(chunk)

                                // Each chunk goes through OmniCrypto.processData with key 7L, the
                                // same key both senders use, before it is copied into place.
                                OmniCrypto.processData(chunk, 7L)
                                System.arraycopy(chunk, 0, fileData, offset, chunkSize)
                                offset += chunkSize
                            }
                            // The whole file is held in memory and handed over on this reader
                            // thread.
                            onFileReceived(filename, fileData)
                        }
                    }
                }
            } catch (e: Exception) {
                if (isRunning) onError("Поток управления прерван: ${e.message}")
            }
        }.start()
    }

    private fun startVideoReceiver() {
        Thread {
            try {
                val videoIn = DataInputStream(videoSocket?.getInputStream())
                val videoOut = DataOutputStream(videoSocket?.getOutputStream())

                while (isRunning) {
                    // Each frame starts with a 4-byte marker; on a mismatch the loop simply reads
                    // the next 4 bytes, so the stream realigns only in 4-byte steps.
                    val marker = Integer.reverseBytes(videoIn.readInt())
                    if (marker == 0x4F4D4E49) {
                        val monitorId = Integer.reverseBytes(videoIn.readInt())
                        // A length of 0 means nothing follows, not even width and height, and gets
                        // only the heartbeat reply.
                        val length = java.lang.Long.reverseBytes(videoIn.readLong())

                        if (length == 0L) {
                            videoOut.writeByte(75) // keepalive
                            continue
                        }

                        val w = Integer.reverseBytes(videoIn.readInt())
                        val h = Integer.reverseBytes(videoIn.readInt())
                        val imgData = ByteArray(length.toInt())
                        // The image bytes are always read, even for another monitor, so the stream
                        // stays aligned on the next frame header.
                        videoIn.readFully(imgData)

                        if (monitorId == activeMonitorId) {
                            // The key depends on the monitor: monitor 2 uses 2 × 123456789 =
                            // 246913578.
                            OmniCrypto.processData(imgData, (monitorId * 123456789L))

                            // decodeByteArray returns null for bytes it can't decode; such frames
                            // are dropped while the stream continues.
                            val bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.size)
                            if (bitmap != null) {
                                // w and h come from the frame header, not from the bitmap, and are
                                // passed on as the server sent them.
                                onFrameReceived(bitmap, w, h)
                            }
                        }

                        // Sent after every non-empty frame, whether shown or skipped.
                        videoOut.writeByte(75) // keepalive heartbeat
                    }
                }
            } catch (e: Exception) {
                if (isRunning) onError("Поток видео прерван: ${e.message}")
            }
        }.start()
    }

    // Метод для запроса файла со стороны клиента
    fun requestFileFromPc() {
        // Writes byte 21 and a little-endian zero int under the control-stream lock; incoming
        // files are read separately by the command 24 branch of the control reader.
        Thread {
            try {
                val out = controlOutput ?: return@Thread
                synchronized(out) {
                    out.writeByte(21)
                    out.writeInt(Integer.reverseBytes(0))
                    out.flush()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }
    /**
     * Streams a content Uri as command 8 in the same header and chunk format as the File overload;
     * the size in the header should match the bytes sent, so it is checked two ways before
     * streaming.
     */
    fun sendFile(uri: Uri, context: Context) {
        Thread {
            var fileSize = -1L
            var declaredSize = -1L
            var physicalSize = -1L
            var fileName = "android_file"

            var inputStream: InputStream? = null
            var tempFile: File? = null

            try {
                // 1. Получаем метаданные
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (nameIndex != -1) fileName = cursor.getString(nameIndex)

                        val sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                        if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                            declaredSize = cursor.getLong(sizeIndex)
                        }
                    }
                }

                inputStream = context.contentResolver.openInputStream(uri) ?: return@Thread

                // 2. Просим у открытого файла его реальный размер (Страховка)
                try {
                    // The descriptor length is -1 (AssetFileDescriptor.UNKNOWN_LENGTH) when the
                    // provider can't tell, leaving physicalSize unusable; any failure here is
                    // ignored.
                    context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                        physicalSize = afd.length
                    }
                } catch (e: Exception) { /* Игнорируем */ }

                // Если основной размер отсутствует, берем физический
                if (declaredSize <= 0 && physicalSize > 0) declaredSize = physicalSize

                // 3. Определяем, совпадает ли заявленный размер файла с реальным
                val useTempFile = declaredSize <= 0 || (declaredSize > 0 && physicalSize > 0 && physicalSize != declaredSize)

                // Example: a declared 1000 with a physical 1200 copies first, while a declared 0
                // with a physical 500 becomes 500 and streams directly.
                if (useTempFile) {
                    // Копируем во временный файл и берем его реальный размер
                    tempFile = File.createTempFile("omni_upload_", ".tmp", context.cacheDir)
                    tempFile.outputStream().use { outStream ->
                        inputStream.copyTo(outStream, bufferSize = 65536)
                    }
                    inputStream.close()
                    // From here the temp file replaces the original stream, and its length becomes
                    // the announced size.
                    inputStream = tempFile.inputStream()
                    fileSize = tempFile.length()
                } else {
                    // Читаем напрямую, используя размер от ContentResolver
                    fileSize = declaredSize
                }

                // A zero or unknown size aborts before any byte is written, and the message goes
                // to onError.
                if (fileSize <= 0) throw IllegalStateException("Не удалось определить размер файла")

                val reader = DataInputStream(inputStream)
                val out = controlOutput ?: return@Thread

                // The lock is held for the whole transfer, so Home, file requests and other sends
                // wait until the last chunk is flushed.
                synchronized(out) {
                    out.writeByte(8)

                    // LE для имени и размера
                    val nameBytes = fileName.toByteArray(Charsets.UTF_16LE)
                    val paddedName = ByteArray(520)
                    // Names longer than 260 UTF-16 units are cut to 520 bytes, and shorter ones
                    // are zero-padded, which the receiving side trims.
                    System.arraycopy(nameBytes, 0, paddedName, 0, minOf(nameBytes.size, 520))

                    val headerBb = ByteBuffer.allocate(528).order(ByteOrder.LITTLE_ENDIAN)
                    headerBb.putLong(fileSize)
                    headerBb.put(paddedName)
                    out.write(headerBb.array())

                    val buffer = ByteArray(65536)
                    var bytesRead: Int

                    // read returns -1 at end of stream, ending the loop; each chunk is copied to
                    // exactly bytesRead bytes so it matches its length prefix.
                    while (reader.read(buffer).also { bytesRead = it } > 0) {
                        val chunk = buffer.copyOf(bytesRead)
                        OmniCrypto.processData(chunk, 7L)

                        // Written little-endian, so 65536 goes out as 00 00 01 00.
                        val chunkSizeBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytesRead).array()
                        out.write(chunkSizeBytes)
                        out.write(chunk)
                    }
                    out.flush()
                }
            } catch (e: Exception) {
                onError("Ошибка отправки файла: ${e.message}")
            } finally {
                // Гарантия очистки ресурсов и удаления мусора
                try { inputStream?.close() } catch (e: Exception) {}
                // The finally block runs on success and on failure, so a temp copy in the cache
                // directory is deleted either way.
                try { tempFile?.delete() } catch (e: Exception) {}
            }
        }.start()
    }
    // Перегруженная функция отправки файла на сервер
    fun sendFile(file: File) {
        Thread {
            try {
                // Missing or empty files are reported through onError before any bytes are
                // written.
                if (!file.exists() || file.length() == 0L) { onError("Ошибка: Файл не существует или пуст"); return@Thread }
                // The characters \ / : * ? " < > | become underscores and surrounding spaces are
                // trimmed, so "a:b?.txt" is sent as "a_b_.txt".
                val filename = file.name.replace("[\\\\/:*?\"<>|]".toRegex(), "_").trim()
                val size = file.length()
                val out = controlOutput ?: return@Thread
                synchronized(out) {
                    out.writeByte(8)
                    val nameBytes = filename.toByteArray(Charsets.UTF_16LE)
                    val paddedName = ByteArray(520)
                    System.arraycopy(nameBytes, 0, paddedName, 0, minOf(nameBytes.size, 520))
                    val headerBb = ByteBuffer.allocate(528).order(ByteOrder.LITTLE_ENDIAN)
                    headerBb.putLong(size)
                    headerBb.put(paddedName)
                    out.write(headerBb.array())

                    FileInputStream(file).use { fis ->
                        val buffer = ByteArray(65536); var bytesRead: Int
                        while (fis.read(buffer).also { bytesRead = it } > 0) {
                            val chunk = buffer.copyOf(bytesRead)
                            OmniCrypto.processData(chunk, 7L)
                            val chunkSizeBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytesRead).array()
                            out.write(chunkSizeBytes); out.write(chunk)
                        }
                    }
                    out.flush()
                }
            } catch (e: Exception) { onError("Ошибка отправки файла: ${e.message}") }
        }.start()
    }

    /**
     * Callable from any thread, including connect's worker after a refused login. The isHeld
     * checks keep a repeated call from releasing a lock twice, and closing the sockets unblocks
     * the reader threads, whose exceptions then go unreported because isRunning is already false.
     */
    fun disconnect() {
        isRunning = false
        // Освобождаем все локи
        if (wakeLock?.isHeld == true) wakeLock?.release()
        if (wifiLock?.isHeld == true) wifiLock?.release()
        try {
            controlSocket?.close()
            videoSocket?.close()
        } catch (e: Exception) {}
    }

    companion object {
        /**
         * Folds each UTF-16 code unit into two 64-bit states: h2 as a base-31 polynomial, and h1
         * rotated left by 7 bits, then XORed with the code and the new h2. Arithmetic wraps on
         * overflow.
         */
        fun generateHash(password: String): String {
            var h1: Long = 6172840432191406099L
            var h2: Long = -7460683158682411846L

            for (char in password) {
                val code = char.code.toLong()
                h2 = h2 * 31 + code
                h1 = ((h1 shl 7) or (h1.ushr(57))) xor code xor h2
            }
            // %016x prints each Long as 16 hex digits, negative values as two's complement, giving
            // a 32-character lowercase string.
            return String.format("%016x%016x", h1, h2)
        }
    }
}
