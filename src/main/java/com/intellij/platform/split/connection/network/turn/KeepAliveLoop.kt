/*
 * Keeps a TURN allocation and its channel bindings alive. While a lifetime stays alive, it wakes
 * every refreshDelay, fetches the client's active allocation, and refreshes that allocation and
 * any channel bindings that report a refresh is due. keepAlive runs the loop and sets the client's
 * keep-alive flag, and refreshOnce does the work of each round. A failure in one round is logged
 * and the loop goes on, while cancellation or an error outside the round ends it with a normal
 * return. Log texts come from a companion decoder that unpacks 14 encoded strings once at class
 * init, then decodes each entry on first use and caches it.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.AllocationInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * All connection state lives in turnClient: this class reads the active allocation and the
 * socket's channel bindings from it and asks it to refresh them, and it keeps no state of its own
 * between rounds.
 */
internal class KeepAliveLoop(private val turnClient: TurnClient, private val lifetime: Lifetime, private val refreshDelay: Duration) {
    /**
     * Returns normally in every handled case: when the lifetime ends, on interruption, on
     * coroutine cancellation, or on any other Throwable escaping the loop. Each case is logged
     * first, and none is rethrown to the caller.
     */
    suspend fun keepAlive() {
        // Passed as the mask to every decodeString call through toInt(), which keeps only the low
        // 32 bits. Every slot index and cipher key in this method is therefore computed against
        // the same mask.
        val seed = 10777677058887L
        // Set before the first log and the first delay, so readers of the flag see the loop as
        // running even while the first round is still waiting.
        turnClient.isKeepAliveThreadRunning.set(true)
        // The first argument, after the mask is applied, selects one of the 14 cached slots, and
        // the second supplies the slot's cipher key. (-8013).toChar().code is 57523, because
        // converting an Int to a Char keeps only the low 16 bits.
        TurnClient.logger.info(
            decodeString(
                1604165730 - (-8013).toChar().code, -1604034660 + -(-7854).toChar().code, seed.toInt()
            )
        )
        try {
            // The condition is only checked between rounds. If the lifetime ends on its own,
            // without cancelling this coroutine, the current delay and round still run to
            // completion before the loop exits.
            while (lifetime.isAlive) {
                // The delay comes first, so the first refresh happens one refreshDelay after start
                // rather than immediately, and every skipped round also waits a full delay.
                delay(refreshDelay)
                // The guard skips decoding and string concatenation when debug logging is off.
                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(
                        decodeString(
                            1604165730 - (-8012).toChar().code, -1604165730 - -(-4499).toChar().code, seed.toInt()
                        )
                    )
                }
                // Fetched fresh each round, so an allocation replaced elsewhere in the client is
                // picked up on the next wake-up.
                val info = turnClient.getActiveAllocationOrNull()
                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(
                        decodeString(
                            1604165730 - (-8011).toChar().code,
                            -1604165730 - -(-15988).toChar().code,
                            seed.toInt()
                        ) + relayedAddressOf(info)
                    )
                }
                // With no allocation there is nothing to refresh: the round is logged and skipped,
                // and continue goes back to the lifetime check and the next delay.
                if (info == null) {
                    TurnClient.logger.info(
                        decodeString(
                            1604165730 - (-8010).toChar().code, 1604165730 - (-21709).toChar().code, seed.toInt()
                        )
                    )
                    continue
                }
                // An allocation whose own lifetime has ended is skipped the same way, and the next
                // round fetches again.
                if (info.lifetime.isNotAlive) {
                    TurnClient.logger.info(
                        decodeString(
                            1604165730 - (-8009).toChar().code, -1604165730 - -(-4523).toChar().code, seed.toInt()
                        )
                    )
                    continue
                }
                // This inner try keeps one failed round from ending the loop: TurnError and any
                // other Throwable are logged with their message, and the next round still runs.
                try {
                    refreshOnce(info, seed)
                } catch (e: TurnError) {
                    TurnClient.logger.error(
                        decodeString(
                            1604165730 - (-8006).toChar().code,
                            1604165730 - (-5381).toChar().code,
                            seed.toInt()
                        ) + e.message,
                        e
                    )
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not swallowed by the Throwable branch below; it
                    // reaches the outer handler, which logs it and returns.
                    throw e
                } catch (t: Throwable) {
                    TurnClient.logger.error(
                        decodeString(
                            1604165730 - (-8005).toChar().code, -1604034660 + -(-7791).toChar().code, seed.toInt()
                        ) + t.message,
                        t
                    )
                }
            }
            // Reached only when the loop condition finds the lifetime no longer alive.
            TurnClient.logger.info(
                decodeString(
                    1604165730 - (-8004).toChar().code, -1604165730 - -(-8999).toChar().code, seed.toInt()
                )
            )
        } catch (e: InterruptedException) {
            // Logged at info level, and keepAlive returns without rethrowing.
            TurnClient.logger.info(
                decodeString(
                    1604165730 - (-8003).toChar().code, -1604165730 - -(-5515).toChar().code, seed.toInt()
                )
            )
        } catch (e: CancellationException) {
            // Catches coroutine cancellation, including the one rethrown from the inner handler.
            // It is not rethrown, so the caller sees a normal return.
            TurnClient.logger.info(
                decodeString(
                    1604165730 - (-8002).toChar().code, 1604165730 - (-12028).toChar().code, seed.toInt()
                )
            )
        } catch (t: Throwable) {
            // Catches anything thrown outside the inner try, for example by
            // getActiveAllocationOrNull. The loop is not restarted after this.
            TurnClient.logger.error(
                decodeString(
                    1604165730 - (-8001).toChar().code, -1604034660 + -(-4763).toChar().code, seed.toInt()
                ) + t.message, t
            )
        }
    }

    /**
     * The allocation is refreshed before any bindings. If refreshAllocation throws, no binding is
     * refreshed this round and the caller logs the error.
     */
    private suspend fun refreshOnce(info: AllocationInfo, seed: Long) {
        if (info.isRefreshRequired) {
            turnClient.refreshAllocation()
        }
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(
                decodeString(
                    1604165730 - (-8008).toChar().code, 1604165730 - (-4338).toChar().code, seed.toInt()
                )
            )
        }
        // Each binding that reports a refresh is due is bound again with its own channel number
        // and peer address over UDP. If channelBind throws, the remaining bindings wait until the
        // next round.
        for (binding in turnClient.socket.peersByChannel.values) {
            if (binding.isRefreshRequired) {
                turnClient.channelBind(
                    binding.channelNumber, TransportAddress(binding.peerAddress, Transport.UDP)
                )
            }
        }
    }

    // relayed address for the debug log, or null without an allocation
    private fun relayedAddressOf(info: AllocationInfo?): InetSocketAddress? {
        // A null allocation yields null, which the debug log prints as "null".
        return info?.relayedAddress
    }

    private companion object {
        /**
         * Built once when the companion initialises. Two packed data strings are split into
         * chunks, and each chunk becomes one slot, filling 14 slots in order. This count must
         * match the size of decodedStrings and the indices that decodeString computes.
         */
        private var encodedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(14)
            var count = 0
            var data = "þÄí°Þ\u009eþ\u008clÅ\u0084\u009aL\u001c\u0000\u0005xaô3fDv\u0018\u0097_\u0024pDå²\u008c¥\u000dVY\u0011\u0012,\u0080\u008f\u00a0\u0006\u0081\u008dG~^\u00802×HO\u001bTS\u0014Íi@\u000d·ÚvCSùä\u005c/Ý¿\u0007?<ù?\u0024\u001bÆ\u000b/jS\u0014¹îcÂi,\u0097ÚC\u0004W\u0084¦\u0010ÿ\u008e\u0012h÷s¶UÛEg`Áê~)JQ95\u0022Òþ\u0005nÿþ²\u001fóè\u0017ÛD\u0088lóyñ\u009däãá.LÂ\u007f6#\u008bUKÔ§Ä<®5n\u0008\u0003ÕOe\u0009Y\u0087½\u001a\u0014AiñÆ\u0006Îf\u0090\u00adþ°J&\u008bEÝ«Õ\u00adí¾ÏÞE´\u000aíU!HÜÒ¥\u0011Ãôã^\u0097ñÂ\u001b\u0004\u0016\u008bè9ÅG·Ç\u00a0ê{\u0086À\u00a0\u001f§½\u009a£ßOÿVènZ\u0001t"
            var dataLength = data.length
            // 56, the length of the first chunk of the first data string. Every later chunk's
            // length is read from the character just before it.
            var chunkLength = '8'.code
            // Starts at -1 because the loop increments before slicing. For example, offset becomes
            // 0 and the chunk is 0 until 56. Then offset becomes 56, data[56] gives the next
            // length, and the increment moves to 57, past that length character.
            var offset = -1
            // The per-pass base key: 95 for the first data string and 50 for the second.
            var key = 95
            var secondPass = false
            while (true) {
                offset++
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                var j = 0
                do {
                    // The pad cycles through seven values by position, so for example j = 8 uses
                    // the same entry as j = 1.
                    val xorKey = when (j % 7) {
                        0 -> '\u0006'
                        1 -> 'r'
                        2 -> '\u0001'
                        3 -> 'k'
                        4 -> '\u0013'
                        5 -> 'N'
                        else -> '\u0017'
                    }
                    // Each character is XORed with the pass key combined with the pad value.
                    // Applying the same XOR again restores the character, so one routine serves
                    // both directions.
                    chars[j] = (chars[j].code xor (key xor xorKey.code)).toChar()
                    j++
                } while (j < chars.size)
                // Interned so that equal strings share one instance.
                strings[count++] = String(chars).intern()
                offset += chunkLength
                // While data remains, the character at offset holds the next chunk's length.
                if (offset < dataLength) {
                    // each following chunk is prefixed by its length
                    chunkLength = data[offset].code
                    continue
                }
                // The loop ends only after the second data string has been used up.
                if (secondPass) {
                    break
                }
                // Switches to the second data string and resets the chunk length (61), offset and
                // key, so that the loop continues with the same slot counter.
                data = "\u0015®\u009b5\u000c\u0013Öbm·\u000d\u00ad\u009cøØò\u008fÎ\u000dÏúùtÅ~\u008b\u0093SJq°à\u0014ãËæ\u0013ëÐAi¼¼Ñî=8¥V8ôÌ\u0083°,4ø\u00ad\u0010?x2\u005c°¤\u009cjÖQÜ¤°,Ü\u0084!x\u008e\u0018Ë\u0008Þ\u0009A\u0004&\u0090Ùþõ+û¤%ðpàùgÏ\u0015öÔQ£-ºÐ\u0085g\u0009Ô,\u0094\u008cÇíoÆ\u0094b\u009feîtÏ-\u0003\u0022lñÕ\u008d\u009f\u009d6\u009e2ß\u009f\u0008ð»ºk\u0097\u001b-xÖ\u009bk\u0098p¿s\u009f#\u0010\u009d\u000c§dâî^Ýa\u000eO\u0001É\u0003x\u009eÐfïÄ\u0003\u0096¸÷\u001a\u0099\u0084\u0000ÏüäwÐq\u0019&y6Çe°I\u0089Z¥\u0082VLEÀî°É0@ÁÐy+û\u0018u\u001e\u005c+(-à:oÓ\u0024\u0098\u0098\u009cZÕæ®X£+Jr4"
                dataLength = data.length
                chunkLength = '='.code
                offset = -1
                key = 50
                secondPass = true
            }
            strings
        }
        /**
         * The cache runs parallel to encodedStrings: a null slot means that entry has not been
         * decoded yet.
         */
        private var decodedStrings: Array<String?> = arrayOfNulls<String>(14)

        /**
         * Returns the decoded text for one slot. The slot index comes from indexKey and the mask,
         * and the decoding keys come from cipherKey and the mask. The first call for a slot
         * decodes and caches it, and later calls return the cached string.
         */
        private fun decodeString(indexKey: Int, cipherKey: Int, mask: Int): String? {
            // Masking to 16 bits keeps the index non-negative, but it must still fall within
            // 0..13, otherwise the array access throws.
            val index = (indexKey xor mask xor 0x6CE8) and 0xFFFF
            if (decodedStrings[index] == null) {
                // toCharArray returns a new array, so decoding happens in place without altering
                // the encoded entry.
                val encoded = encodedStrings[index]!!.toCharArray()

                // The low byte of the entry's first character selects a shift from a 256-entry
                // table, and that first character is itself decoded below.
                val shift = when (encoded[0].code and 0xFF) {
                    0 -> 155
                    1 -> 204
                    2 -> 96
                    3 -> 186
                    4 -> 148
                    5 -> 109
                    6 -> 139
                    7 -> 214
                    8 -> 21
                    9 -> 48
                    10 -> 5
                    11 -> 200
                    12 -> 60
                    13 -> 58
                    14 -> 138
                    15 -> 143
                    16 -> 101
                    17 -> 94
                    18 -> 192
                    19 -> 22
                    20 -> 78
                    21 -> 44
                    22 -> 99
                    23 -> 31
                    24 -> 122
                    25 -> 118
                    26 -> 247
                    27 -> 125
                    28 -> 55
                    29 -> 9
                    30 -> 131
                    31 -> 154
                    32 -> 133
                    33 -> 171
                    34 -> 27
                    35 -> 211
                    36 -> 228
                    37 -> 250
                    38 -> 19
                    39 -> 88
                    40 -> 218
                    41 -> 209
                    42 -> 223
                    43 -> 183
                    44 -> 142
                    45 -> 248
                    46 -> 147
                    47 -> 189
                    48 -> 91
                    49 -> 89
                    50 -> 215
                    51 -> 129
                    52 -> 162
                    53 -> 226
                    54 -> 253
                    55 -> 81
                    56 -> 90
                    57 -> 93
                    58 -> 37
                    59 -> 246
                    60 -> 2
                    61 -> 255
                    62 -> 224
                    63 -> 110
                    64 -> 240
                    65 -> 102
                    66 -> 106
                    67 -> 239
                    68 -> 243
                    69 -> 46
                    70 -> 34
                    71 -> 16
                    72 -> 158
                    73 -> 108
                    74 -> 153
                    75 -> 107
                    76 -> 235
                    77 -> 36
                    78 -> 176
                    79 -> 85
                    80 -> 174
                    81 -> 7
                    82 -> 98
                    83 -> 59
                    84 -> 151
                    85 -> 73
                    86 -> 51
                    87 -> 199
                    88 -> 20
                    89 -> 178
                    90 -> 25
                    91 -> 254
                    92 -> 80
                    93 -> 4
                    94 -> 225
                    95 -> 182
                    96 -> 193
                    97 -> 203
                    98 -> 68
                    99 -> 10
                    100 -> 210
                    101 -> 8
                    102 -> 127
                    103 -> 65
                    104 -> 15
                    105 -> 145
                    106 -> 219
                    107 -> 160
                    108 -> 63
                    109 -> 95
                    110 -> 217
                    111 -> 222
                    112 -> 231
                    113 -> 229
                    114 -> 111
                    115 -> 135
                    116 -> 136
                    117 -> 104
                    118 -> 100
                    119 -> 156
                    120 -> 52
                    121 -> 61
                    122 -> 42
                    123 -> 216
                    124 -> 221
                    125 -> 157
                    126 -> 115
                    127 -> 43
                    128 -> 82
                    129 -> 170
                    130 -> 50
                    131 -> 185
                    132 -> 244
                    133 -> 79
                    134 -> 71
                    135 -> 83
                    136 -> 205
                    137 -> 165
                    138 -> 24
                    139 -> 161
                    140 -> 62
                    141 -> 28
                    142 -> 173
                    143 -> 177
                    144 -> 119
                    145 -> 18
                    146 -> 249
                    147 -> 117
                    148 -> 140
                    149 -> 166
                    150 -> 149
                    151 -> 39
                    152 -> 152
                    153 -> 181
                    154 -> 128
                    155 -> 26
                    156 -> 180
                    157 -> 169
                    158 -> 197
                    159 -> 252
                    160 -> 74
                    161 -> 112
                    162 -> 137
                    163 -> 202
                    164 -> 194
                    165 -> 201
                    166 -> 53
                    167 -> 33
                    168 -> 238
                    169 -> 13
                    170 -> 227
                    171 -> 141
                    172 -> 56
                    173 -> 168
                    174 -> 76
                    175 -> 241
                    176 -> 14
                    177 -> 57
                    178 -> 54
                    179 -> 159
                    180 -> 84
                    181 -> 66
                    182 -> 3
                    183 -> 251
                    184 -> 23
                    185 -> 41
                    186 -> 208
                    187 -> 132
                    188 -> 198
                    189 -> 72
                    190 -> 121
                    191 -> 237
                    192 -> 17
                    193 -> 213
                    194 -> 146
                    195 -> 29
                    196 -> 167
                    197 -> 187
                    198 -> 49
                    199 -> 32
                    200 -> 1
                    201 -> 175
                    202 -> 64
                    203 -> 234
                    204 -> 123
                    205 -> 69
                    206 -> 77
                    207 -> 103
                    208 -> 130
                    209 -> 86
                    210 -> 0
                    211 -> 207
                    212 -> 191
                    213 -> 40
                    214 -> 124
                    215 -> 120
                    216 -> 230
                    217 -> 75
                    218 -> 236
                    219 -> 190
                    220 -> 97
                    221 -> 195
                    222 -> 67
                    223 -> 87
                    224 -> 70
                    225 -> 126
                    226 -> 92
                    227 -> 134
                    228 -> 242
                    229 -> 245
                    230 -> 113
                    231 -> 233
                    232 -> 188
                    233 -> 164
                    234 -> 11
                    235 -> 212
                    236 -> 45
                    237 -> 196
                    238 -> 105
                    239 -> 232
                    240 -> 163
                    241 -> 150
                    242 -> 116
                    243 -> 144
                    244 -> 179
                    245 -> 172
                    246 -> 6
                    247 -> 206
                    248 -> 220
                    249 -> 184
                    250 -> 38
                    251 -> 12
                    252 -> 114
                    253 -> 30
                    254 -> 47
                    else -> 35
                }
                // XOR with the mask gives two starting keys: bits 0 to 7 for even positions and
                // bits 8 to 15 for odd positions. Each is reduced by the shift and wrapped into
                // 0..255; for example, 10 minus 20 gives -10, which becomes 246.
                val combined = cipherKey xor mask

                var previous = ((combined and 0xFF) - shift).let { if (it >= 0) it else it + 256 }

                var current = (((combined and 0xFFFF) ushr 8) - shift).let { if (it >= 0) it else it + 256 }
                // Even and odd positions are decoded as two interleaved streams, each with its own
                // running key.
                for (pos in encoded.indices) {
                    if (pos % 2 == 0) {
                        encoded[pos] = (encoded[pos].code xor previous).toChar()
                        // The key is updated to a right rotation by 3 within 8 bits, XORed with
                        // the just-decoded character. For example, a key of 1 becomes 32 XOR that
                        // character's code, so each character's key depends on every earlier
                        // character of the same parity.
                        previous = previous.ushr(3) or previous.shl(5) xor encoded[pos].code
                        // Masking keeps the key in 0..255 even when shl(5) or a decoded character
                        // carries bits above 8.
                        previous = previous and 0xFF
                    } else {
                        encoded[pos] = (encoded[pos].code xor current).toChar()
                        // The odd stream is updated in the same way, independently of the even
                        // stream.
                        current = current.ushr(3) or current.shl(5) xor encoded[pos].code
                        current = current and 0xFF
                    }
                }
                // Later calls with the same slot skip decoding and return this interned string.
                decodedStrings[index] = String(encoded).intern()
            }
            return decodedStrings[index]
        }
    }
}
