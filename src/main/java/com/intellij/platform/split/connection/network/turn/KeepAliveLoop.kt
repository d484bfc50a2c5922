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

internal class KeepAliveLoop(private val turnClient: TurnClient, private val lifetime: Lifetime, private val refreshDelay: Duration) {
    suspend fun keepAlive() {
        val longParam = 10777677058887L
        turnClient.isKeepAliveThreadRunning.set(true)
        TurnClient.logger.info(
            decodeString(
                1604165730 - (-8013).toChar().code, -1604034660 + -(-7854).toChar().code, longParam.toInt()
            )
        )
        try {
            while (lifetime.isAlive) {
                delay(refreshDelay)
                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(
                        decodeString(
                            1604165730 - (-8012).toChar().code, -1604165730 - -(-4499).toChar().code, longParam.toInt()
                        )
                    )
                }
                val info = turnClient.getActiveAllocationOrNull()
                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(
                        decodeString(
                            1604165730 - (-8011).toChar().code,
                            -1604165730 - -(-15988).toChar().code,
                            longParam.toInt()
                        ) + relayedAddressOf(info)
                    )
                }
                if (info == null) {
                    TurnClient.logger.info(
                        decodeString(
                            1604165730 - (-8010).toChar().code, 1604165730 - (-21709).toChar().code, longParam.toInt()
                        )
                    )
                    continue
                }
                if (info.lifetime.isNotAlive) {
                    TurnClient.logger.info(
                        decodeString(
                            1604165730 - (-8009).toChar().code, -1604165730 - -(-4523).toChar().code, longParam.toInt()
                        )
                    )
                    continue
                }
                try {
                    refreshOnce(info, longParam)
                } catch (e: TurnError) {
                    TurnClient.logger.error(
                        decodeString(
                            1604165730 - (-8006).toChar().code,
                            1604165730 - (-5381).toChar().code,
                            longParam.toInt()
                        ) + e.message,
                        e
                    )
                } catch (t: Throwable) {
                    TurnClient.logger.error(
                        decodeString(
                            1604165730 - (-8005).toChar().code, -1604034660 + -(-7791).toChar().code, longParam.toInt()
                        ) + t.message,
                        t
                    )
                }
            }
            TurnClient.logger.info(
                decodeString(
                    1604165730 - (-8004).toChar().code, -1604165730 - -(-8999).toChar().code, longParam.toInt()
                )
            )
        } catch (e: InterruptedException) {
            TurnClient.logger.info(
                decodeString(
                    1604165730 - (-8003).toChar().code, -1604165730 - -(-5515).toChar().code, longParam.toInt()
                )
            )
        } catch (e: CancellationException) {
            TurnClient.logger.info(
                decodeString(
                    1604165730 - (-8002).toChar().code, 1604165730 - (-12028).toChar().code, longParam.toInt()
                )
            )
        } catch (t: Throwable) {
            TurnClient.logger.error(
                decodeString(
                    1604165730 - (-8001).toChar().code, -1604034660 + -(-4763).toChar().code, longParam.toInt()
                ) + t.message, t
            )
        }
    }

    private suspend fun refreshOnce(info: AllocationInfo, longParam: Long) {
        if (info.isRefreshRequired) {
            turnClient.refreshAllocation()
        }
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(
                decodeString(
                    1604165730 - (-8008).toChar().code, 1604165730 - (-4338).toChar().code, longParam.toInt()
                )
            )
        }
        for (ti in turnClient.socket.peersByChannel.values) {
            if (ti.isRefreshRequired) {
                turnClient.channelBind(
                    ti.channelNumber, TransportAddress(ti.peerAddress, Transport.UDP)
                )
            }
        }
    }

    // relayed address for the debug log, or null without an allocation
    private fun relayedAddressOf(nullableX: AllocationInfo?): InetSocketAddress? {
        val x = nullableX ?: return null
        return x.relayedAddress
    }

    private companion object {
        private var encodedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(14)
            var count = 0
            var data = "\u00fe\u00c4\u00ed\u00b0\u00de\u009e\u00fe\u008cl\u00c5\u0084\u009aL\u001c\u0000\u0005xa\u00f43fDv\u0018\u0097_\u0024pD\u00e5\u00b2\u008c\u00a5\u000dVY\u0011\u0012,\u0080\u008f\u00a0\u0006\u0081\u008dG~^\u00802\u00d7HO\u001bTS\u0014\u00cdi@\u000d\u00b7\u00davCS\u00f9\u00e4\u005c/\u00dd\u00bf\u0007?<\u00f9?\u0024\u001b\u00c6\u000b/jS\u0014\u00b9\u00eec\u00c2i,\u0097\u00daC\u0004W\u0084\u00a6\u0010\u00ff\u008e\u0012h\u00f7s\u00b6U\u00dbEg`\u00c1\u00ea~)JQ95\u0022\u00d2\u00fe\u0005n\u00ff\u00fe\u00b2\u001f\u00f3\u00e8\u0017\u00dbD\u0088l\u00f3y\u00f1\u009d\u00e4\u00e3\u00e1.L\u00c2\u007f6#\u008bUK\u00d4\u00a7\u00c4<\u00ae5n\u0008\u0003\u00d5Oe\u0009Y\u0087\u00bd\u001a\u0014Ai\u00f1\u00c6\u0006\u00cef\u0090\u00ad\u00fe\u00b0J&\u008bE\u00dd\u00ab\u00d5\u00ad\u00ed\u00be\u00cf\u00deE\u00b4\u000a\u00edU!H\u00dc\u00d2\u00a5\u0011\u00c3\u00f4\u00e3^\u0097\u00f1\u00c2\u001b\u0004\u0016\u008b\u00e89\u00c5G\u00b7\u00c7\u00a0\u00ea{\u0086\u00c0\u00a0\u001f\u00a7\u00bd\u009a\u00a3\u00dfO\u00ffV\u00e8nZ\u0001t"
            var dataLength = data.length
            var chunkLength = '8'.code
            var offset = -1
            var key = 95
            var secondPass = false
            while (true) {
                offset++
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                var j = 0
                do {
                    val xorKey = when (j % 7) {
                        0 -> '\u0006'
                        1 -> 'r'
                        2 -> '\u0001'
                        3 -> 'k'
                        4 -> '\u0013'
                        5 -> 'N'
                        else -> '\u0017'
                    }
                    chars[j] = (chars[j].code xor (key xor xorKey.code)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset < dataLength) {
                    // each following chunk is prefixed by its length
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPass) {
                    break
                }
                data = "\u0015\u00ae\u009b5\u000c\u0013\u00d6bm\u00b7\u000d\u00ad\u009c\u00f8\u00d8\u00f2\u008f\u00ce\u000d\u00cf\u00fa\u00f9t\u00c5~\u008b\u0093SJq\u00b0\u00e0\u0014\u00e3\u00cb\u00e6\u0013\u00eb\u00d0Ai\u00bc\u00bc\u00d1\u00ee=8\u00a5V8\u00f4\u00cc\u0083\u00b0,4\u00f8\u00ad\u0010?x2\u005c\u00b0\u00a4\u009cj\u00d6Q\u00dc\u00a4\u00b0,\u00dc\u0084!x\u008e\u0018\u00cb\u0008\u00de\u0009A\u0004&\u0090\u00d9\u00fe\u00f5+\u00fb\u00a4%\u00f0p\u00e0\u00f9g\u00cf\u0015\u00f6\u00d4Q\u00a3-\u00ba\u00d0\u0085g\u0009\u00d4,\u0094\u008c\u00c7\u00edo\u00c6\u0094b\u009fe\u00eet\u00cf-\u0003\u0022l\u00f1\u00d5\u008d\u009f\u009d6\u009e2\u00df\u009f\u0008\u00f0\u00bb\u00bak\u0097\u001b-x\u00d6\u009bk\u0098p\u00bfs\u009f#\u0010\u009d\u000c\u00a7d\u00e2\u00ee^\u00dda\u000eO\u0001\u00c9\u0003x\u009e\u00d0f\u00ef\u00c4\u0003\u0096\u00b8\u00f7\u001a\u0099\u0084\u0000\u00cf\u00fc\u00e4w\u00d0q\u0019&y6\u00c7e\u00b0I\u0089Z\u00a5\u0082VLE\u00c0\u00ee\u00b0\u00c90@\u00c1\u00d0y+\u00fb\u0018u\u001e\u005c+(-\u00e0:o\u00d3\u0024\u0098\u0098\u009cZ\u00d5\u00e6\u00aeX\u00a3+Jr4"
                dataLength = data.length
                chunkLength = '='.code
                offset = -1
                key = 50
                secondPass = true
            }
            strings
        }
        private var decodedStrings: Array<String?> = kotlin.arrayOfNulls<String>(14)

        private fun decodeString(indexKey: Int, cipherKey: Int, mask: Int): String? {
            val index = (indexKey xor mask xor 0x6CE8) and 0xFFFF
            if (decodedStrings[index] == null) {
                val encoded = encodedStrings[index]!!.toCharArray()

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
                val combined = cipherKey xor mask

                var previous = ((combined and 0xFF) - shift).let { if (it >= 0) it else it + 256 }

                var current = (((combined and 0xFFFF) ushr 8) - shift).let { if (it >= 0) it else it + 256 }
                for (pos in encoded.indices) {
                    if (pos % 2 == 0) {
                        encoded[pos] = (encoded[pos].code xor previous).toChar()
                        previous = previous.ushr(3) or previous.shl(5) xor encoded[pos].code
                        previous = previous and 0xFF
                    } else {
                        encoded[pos] = (encoded[pos].code xor current).toChar()
                        current = current.ushr(3) or current.shl(5) xor encoded[pos].code
                        current = current and 0xFF
                    }
                }
                decodedStrings[index] = String(encoded).intern()
            }
            return decodedStrings[index]
        }
    }
}
