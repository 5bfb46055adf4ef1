package ru.welvirio.omnideskremote

// Шифрование протокола: XOR с потоком ключей (SplitMix64), заданным ключом.
// Повторный вызов с тем же ключом возвращает исходные байты.
object OmniCrypto {
    fun processData(data: ByteArray, key: Long) {
        var state = key
        var word = 0L
        for (i in data.indices) {
            if (i % 8 == 0) {
                state += -7046029254386353131L // 0x9E3779B97F4A7C15
                var z = state
                z = (z xor (z ushr 30)) * -4658895280553007687L
                z = (z xor (z ushr 27)) * -7723592293110705685L
                word = z xor (z ushr 31)
            }
            data[i] = (data[i].toInt() xor (word ushr (8 * (i % 8))).toInt()).toByte()
        }
    }
}
