// Заглушка ПК-сервера удалённого рабочего стола, с которым говорит OmniClient (порты 8888 и 8889).
// Не часть приложения: её запускают тесты в своём процессе и команда из README вручную, на 127.0.0.1.
// Она понимает только то, что OmniClient шлёт и читает.
package stubs

import ru.welvirio.omnideskremote.OmniClient
import ru.welvirio.omnideskremote.OmniCrypto
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class PcServer(
    private val roomId: Int,
    password: String,
    private val outgoingFile: File,
    private val inbox: File,
    screens: List<File>
) : Closeable {
    private val hash = OmniClient.generateHash(password)
    // Кадры мониторов, уже зашифрованные ключом своего монитора: (данные, ширина, высота)
    private val frames = screens.mapIndexed { id, file ->
        val image = ImageIO.read(file)
        Triple(file.readBytes().also { OmniCrypto.processData(it, id * 123456789L) }, image.width, image.height)
    }
    private val control = ServerSocket(8888, 50, InetAddress.getLoopbackAddress())
    private val video = ServerSocket(8889, 50, InetAddress.getLoopbackAddress())
    @Volatile private var clientOut: DataOutputStream? = null
    val events = LinkedBlockingQueue<String>()

    init {
        inbox.mkdirs()
        serve(control, ::handleControl)
        serve(video, ::handleVideo)
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (e: IOException) { break }
            thread(isDaemon = true) { socket.use { try { handle(it) } catch (e: Exception) {} } }
        }
    }

    private fun say(message: String) {
        println(message)
        events.add(message)
    }

    private fun text(input: DataInputStream, size: Int) =
        String(ByteArray(size).also { input.readFully(it) }, Charsets.UTF_8).trimEnd('\u0000')

    private fun handleControl(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        val mode = input.readByte().toInt()
        val room = Integer.reverseBytes(input.readInt())
        val login = if (mode == 5) text(input, 32) else ""
        val allowed = room == roomId && text(input, 32) == hash
        output.writeInt(Integer.reverseBytes(if (allowed) 0 else -1))
        if (!allowed) return say("Отказ: режим $mode, комната $room $login")
        say("Вход: режим $mode, комната $room $login")

        input.readFully(ByteArray(38)) // 2, режим, комната, имя[32]
        clientOut = output
        val handshake = ByteBuffer.allocate(168).order(ByteOrder.LITTLE_ENDIAN).put(1, 1).putInt(4, frames.size)
        output.write(handshake.array())
        try {
            while (true) when (val cmd = input.readUnsignedByte()) {
                28 -> say("Home")
                21 -> { input.readInt(); sendFile(output) }
                8 -> receiveFile(input)
                else -> say("Неизвестная команда $cmd")
            }
        } catch (e: IOException) {
            say("Клиент отключился")
        }
    }

    private fun sendFile(output: DataOutputStream) {
        val data = outgoingFile.readBytes()
        synchronized(output) {
            output.writeByte(24)
            val name = outgoingFile.name.toByteArray(Charsets.UTF_16LE).copyOf(520)
            output.write(ByteBuffer.allocate(528).order(ByteOrder.LITTLE_ENDIAN).putLong(data.size.toLong()).put(name).array())
            for (start in data.indices step 65536) {
                val chunk = data.copyOfRange(start, minOf(start + 65536, data.size))
                OmniCrypto.processData(chunk, 7L)
                output.writeInt(Integer.reverseBytes(chunk.size))
                output.write(chunk)
            }
            output.flush()
        }
        say("Отправлен файл ${outgoingFile.name} (${data.size} байт)")
    }

    private fun receiveFile(input: DataInputStream) {
        val header = ByteArray(528).also { input.readFully(it) }
        val size = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getLong()
        val name = String(header, 8, 520, Charsets.UTF_16LE).trimEnd('\u0000')
        val data = ByteArrayOutputStream()
        while (data.size() < size) {
            val chunk = ByteArray(Integer.reverseBytes(input.readInt())).also { input.readFully(it) }
            OmniCrypto.processData(chunk, 7L)
            data.write(chunk)
        }
        File(inbox, name).writeBytes(data.toByteArray())
        say("Получен файл $name (${data.size()} байт)")
    }

    private fun handleVideo(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream().buffered())
        input.readFully(ByteArray(6)) // 4, комната, 10
        while (true) {
            for ((id, frame) in frames.withIndex()) {
                val (data, w, h) = frame
                output.writeInt(Integer.reverseBytes(0x4F4D4E49))
                output.writeInt(Integer.reverseBytes(id))
                output.writeLong(java.lang.Long.reverseBytes(data.size.toLong()))
                output.writeInt(Integer.reverseBytes(w))
                output.writeInt(Integer.reverseBytes(h))
                output.write(data)
                output.flush()
                input.readByte() // 75 от клиента
            }
            Thread.sleep(200)
        }
    }

    fun sendOs(flag: Int) = send(26, flag)

    fun sendLayout(state: Int) = send(25, state)

    private fun send(cmd: Int, value: Int) {
        val output = clientOut ?: return say("Нет клиента")
        synchronized(output) {
            output.writeByte(cmd)
            output.writeByte(value)
            output.flush()
        }
        say("Отправлено: $cmd $value")
    }

    override fun close() {
        control.close()
        video.close()
    }
}

// Аргументы: комната пароль файл-для-выдачи папка-для-приёма экран0.png [экран1.png ...]
// Ввод: "os N" шлёт флаг ОС (26), "layout N" — состояние раскладки (25).
fun main(args: Array<String>) {
    val usage = "Ввод: os N | layout N"
    val server = PcServer(args[0].toInt(), args[1], File(args[2]), File(args[3]), args.drop(4).map(::File))
    println("Заглушка сервера на 127.0.0.1:8888/8889, мониторов: ${args.size - 4}. $usage")
    generateSequence(::readLine).forEach { line ->
        val (what, value) = line.trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1)?.toIntOrNull() }
        when {
            value != null && what == "os" -> server.sendOs(value)
            value != null && what == "layout" -> server.sendLayout(value)
            else -> println(usage)
        }
    }
    server.close()
}
