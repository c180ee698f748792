/*
 * Handles a command-line request to open a named dialog in the IDE. The request name is compared
 * with strings that are decoded at runtime from a packed table held in the companion object.
 * Depending on the match, it asks the starter to run an action, opens the Settings dialog or the
 * plugin manager for the default project, or shows an error. The companion's init fills the
 * encoded table once, when the class loads. After that, decrypt decodes and caches single entries
 * on demand, so every branch check in invoke relies on that table already being built.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the dialog name taken from the command line, which may be null, and the starter that runs
 * IDE actions by id; one instance serves a single invoke call.
 */
internal class ShowDialogStarterProcessExternalCommandLine2(private val requestedDialog: String?, private val starter: ShowDialogStarter) {
    companion object {
        /**
         * Filled by the init block with one encoded entry per slot; decrypt reads an entry the
         * first time that slot is requested.
         */
        private lateinit var encryptedStrings: Array<String?>

        /**
         * Cache parallel to encryptedStrings and of the same size; a non-null slot means that
         * entry has already been decoded.
         */
        private lateinit var decryptedStrings: Array<String?>

        /**
         * Passed as the key argument to every decrypt call; toInt keeps only its low 32 bits.
         */
        private val stringKey: Long = 132706429008137L

        // Unpacks the length-prefixed encoded string table
        init {
            // The table has seventeen slots, and chunks fill them in the order they appear in the
            // input.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            // The first chunk has the fixed length in chunkLength; each later chunk is preceded by
            // one char whose code is that chunk's length.
            var input = "\u0095ÿfK*²\u000dU\u00073XÐ\u0084Ý:ç\u0011\u0092\u001aþ\u001cM\u0088\u007fà£]\u0012QRîã\u0090\u007f\u00079b\u0018d\u0017yO\u000f\u001aE^=×dtÊä\u001ccá¶}ô\u0001\u0013\u0001\u0013\u0001\u0013\u0001\u0013\u001c6»-l\u0002)\u001e\u00a0áí\u0088\u0094Ð²FÌÚê¦¬Ðê\u0092]ÈJuò\u0008ñ\u0085ü\u0019\u0012\\QÐ\u0013®\u001dì6ï\u0006Î¼n½\u0010o\u009e6Ò\u0014r¡Ê\u001eé^:\u0015\u000br\u009e0Ð7ô\u0008R\u0018\u008bj1ÆÚ¿\u0012¢+\u0017é'¿æðõ\u0004^ø»ñ\u000b>ªôtt\u000eI\u008bW\u009f\u00ad"
            var inputLength = input.length
            var chunkLength = 8
            var lastIndex = -1
            // Each char is XORed with this key combined with a position-dependent mask, and the
            // second input uses a different key.
            var xorKey = 54
            var secondPart = false
            while (true) {
                // The increment steps past the length-prefix char; on the first pass it moves from
                // -1 to 0, because the first chunk has no prefix.
                lastIndex++
                val chars = input.substring(lastIndex, lastIndex + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask repeats every seven chars within a chunk, restarting at each chunk
                    // because index is reset to 0.
                    val mask = when (index % 7) {
                        0 -> 8
                        1 -> 118
                        2 -> 76
                        3 -> 55
                        4 -> 12
                        5 -> 89
                        else -> 26
                    }
                    chars[index] = (chars[index].code xor (xorKey xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Interning makes repeated decodes share one String instance, so the same text
                // from different slots compares by reference as well as by equals.
                strings[count++] = String(chars).intern()
                lastIndex += chunkLength
                // If input remains after this chunk, the char at lastIndex is the next chunk's
                // length prefix, read here and skipped by the increment at the top of the loop.
                if (lastIndex < inputLength) {
                    chunkLength = input[lastIndex].code
                    continue
                }
                // Once the first input is used up, a second short input is decoded the same way
                // with its own key and length, and the loop ends after that.
                if (secondPart) break
                input = "4J"
                inputLength = input.length
                chunkLength = 2
                lastIndex = -1
                xorKey = 17
                secondPart = true
            }
            // From here on, decrypt can index both arrays; they must stay the same length, because
            // strIndex addresses both.
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(17)
        }

        // Decodes the string in the slot selected by the keys and caches it
        private fun decrypt(
            indexKey: Int,
            cipherKey: Int,
            key: Int
        ): String {
            // The slot number is the low 16 bits of indexKey XOR key XOR a fixed constant, so it
            // depends on two arguments and the shared stringKey together.
            val strIndex: Int = (indexKey xor key xor 0xffff80f2.toInt()) and 0xffff
            // Decoding happens only the first time a slot is requested; later calls return the
            // cached interned result.
            if (decryptedStrings[strIndex] == null) {
                val charArray = encryptedStrings[strIndex]!!.toCharArray()
                // The low byte of the first encoded char picks the seed through a 256-entry
                // substitution table, with else covering 255.
                val keySeed = when (charArray[0].code and 255) {
                    0 -> 94
                    1 -> 59
                    2 -> 175
                    3 -> 130
                    4 -> 3
                    5 -> 79
                    6 -> 58
                    7 -> 2
                    8 -> 170
                    9 -> 109
                    10 -> 131
                    11 -> 74
                    12 -> 135
                    13 -> 84
                    14 -> 113
                    15 -> 81
                    16 -> 52
                    17 -> 182
                    18 -> 48
                    19 -> 214
                    20 -> 127
                    21 -> 163
                    22 -> 92
                    23 -> 72
                    24 -> 187
                    25 -> 238
                    26 -> 37
                    27 -> 142
                    28 -> 29
                    29 -> 119
                    30 -> 254
                    31 -> 38
                    32 -> 25
                    33 -> 171
                    34 -> 216
                    35 -> 188
                    36 -> 133
                    37 -> 229
                    38 -> 231
                    39 -> 100
                    40 -> 253
                    41 -> 209
                    42 -> 14
                    43 -> 189
                    44 -> 138
                    45 -> 65
                    46 -> 158
                    47 -> 186
                    48 -> 137
                    49 -> 255
                    50 -> 140
                    51 -> 240
                    52 -> 26
                    53 -> 165
                    54 -> 220
                    55 -> 111
                    56 -> 70
                    57 -> 223
                    58 -> 20
                    59 -> 156
                    60 -> 45
                    61 -> 179
                    62 -> 73
                    63 -> 118
                    64 -> 155
                    65 -> 190
                    66 -> 250
                    67 -> 83
                    68 -> 168
                    69 -> 129
                    70 -> 218
                    71 -> 126
                    72 -> 139
                    73 -> 123
                    74 -> 18
                    75 -> 98
                    76 -> 75
                    77 -> 61
                    78 -> 116
                    79 -> 43
                    80 -> 23
                    81 -> 51
                    82 -> 203
                    83 -> 49
                    84 -> 151
                    85 -> 88
                    86 -> 5
                    87 -> 227
                    88 -> 249
                    89 -> 225
                    90 -> 101
                    91 -> 91
                    92 -> 64
                    93 -> 244
                    94 -> 9
                    95 -> 17
                    96 -> 150
                    97 -> 87
                    98 -> 82
                    99 -> 68
                    100 -> 160
                    101 -> 33
                    102 -> 196
                    103 -> 205
                    104 -> 115
                    105 -> 55
                    106 -> 144
                    107 -> 172
                    108 -> 10
                    109 -> 122
                    110 -> 4
                    111 -> 248
                    112 -> 117
                    113 -> 36
                    114 -> 102
                    115 -> 44
                    116 -> 27
                    117 -> 217
                    118 -> 103
                    119 -> 207
                    120 -> 180
                    121 -> 90
                    122 -> 147
                    123 -> 232
                    124 -> 146
                    125 -> 153
                    126 -> 95
                    127 -> 194
                    128 -> 176
                    129 -> 11
                    130 -> 12
                    131 -> 77
                    132 -> 157
                    133 -> 85
                    134 -> 242
                    135 -> 184
                    136 -> 114
                    137 -> 132
                    138 -> 19
                    139 -> 154
                    140 -> 86
                    141 -> 78
                    142 -> 215
                    143 -> 67
                    144 -> 204
                    145 -> 24
                    146 -> 164
                    147 -> 166
                    148 -> 34
                    149 -> 219
                    150 -> 108
                    151 -> 112
                    152 -> 66
                    153 -> 57
                    154 -> 173
                    155 -> 241
                    156 -> 202
                    157 -> 213
                    158 -> 22
                    159 -> 110
                    160 -> 60
                    161 -> 148
                    162 -> 152
                    163 -> 41
                    164 -> 161
                    165 -> 99
                    166 -> 178
                    167 -> 197
                    168 -> 224
                    169 -> 222
                    170 -> 191
                    171 -> 159
                    172 -> 35
                    173 -> 185
                    174 -> 212
                    175 -> 31
                    176 -> 193
                    177 -> 252
                    178 -> 201
                    179 -> 125
                    180 -> 206
                    181 -> 0
                    182 -> 47
                    183 -> 169
                    184 -> 96
                    185 -> 183
                    186 -> 128
                    187 -> 200
                    188 -> 120
                    189 -> 15
                    190 -> 93
                    191 -> 251
                    192 -> 1
                    193 -> 245
                    194 -> 136
                    195 -> 106
                    196 -> 89
                    197 -> 7
                    198 -> 16
                    199 -> 62
                    200 -> 145
                    201 -> 54
                    202 -> 235
                    203 -> 199
                    204 -> 80
                    205 -> 236
                    206 -> 198
                    207 -> 181
                    208 -> 56
                    209 -> 228
                    210 -> 63
                    211 -> 246
                    212 -> 210
                    213 -> 71
                    214 -> 247
                    215 -> 32
                    216 -> 239
                    217 -> 167
                    218 -> 195
                    219 -> 28
                    220 -> 105
                    221 -> 69
                    222 -> 221
                    223 -> 30
                    224 -> 226
                    225 -> 141
                    226 -> 107
                    227 -> 46
                    228 -> 233
                    229 -> 21
                    230 -> 234
                    231 -> 40
                    232 -> 104
                    233 -> 230
                    234 -> 13
                    235 -> 243
                    236 -> 53
                    237 -> 76
                    238 -> 8
                    239 -> 50
                    240 -> 174
                    241 -> 149
                    242 -> 97
                    243 -> 208
                    244 -> 211
                    245 -> 177
                    246 -> 192
                    247 -> 121
                    248 -> 6
                    249 -> 124
                    250 -> 42
                    251 -> 134
                    252 -> 39
                    253 -> 162
                    254 -> 143
                    else -> 237
                }
                // Two starting keys come from the low byte and the second byte of cipherKey XOR
                // key, each minus the seed and wrapped into 0..255; for example, a byte of 10 with
                // seed 20 gives -10, which becomes 246.
                val mixedKey = cipherKey xor key
                var evenKey = (mixedKey and 255) - keySeed
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixedKey and 0xffff) ushr 8) - keySeed
                if (oddKey < 0) {
                    oddKey += 256
                }

                // Even and odd positions use separate running keys. After each char, its key is
                // rotated right by 3 within 8 bits and XORed with the just-decoded char. Each
                // output therefore depends on all earlier chars of the same parity, so the loop
                // must run from index 0 upward.
                for (i in charArray.indices) {
                    if (i % 2 == 0) {
                        charArray[i] = (charArray[i].code xor evenKey).toChar()
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor charArray[i].code) and 255
                    } else {
                        charArray[i] = (charArray[i].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor charArray[i].code) and 255
                    }
                }
                // The result replaces the null in the cache; encryptedStrings is left unchanged.
                decryptedStrings[strIndex] = String(charArray).intern()
            }
            return decryptedStrings[strIndex]!!
        }
    }

    /**
     * Each branch value is a decoded string compared with requestedDialog using equals, and the
     * first match wins. A null request matches none of them and falls through to the error branch.
     */
    public suspend fun invoke(scope: CoroutineScope): CliResult {
        when (requestedDialog) {
            decrypt(-529522800 + 55913, 529522800 - 44410, stringKey.toInt()) -> {
                // This branch and the two below it differ only in the decoded action id passed to
                // the starter. OK is returned right after invokeAction returns, not after any
                // dialog that action opens has closed.
                this.starter.invokeAction(decrypt(-529522800 + 55906, 529522800 - 40036, stringKey.toInt()))
                return CliResult.OK
            }
            decrypt(-529522800 + 55915, 529522800 - 57330, stringKey.toInt()) -> {
                // Settings are shown for the default project, because no open project is targeted.
                return this.showSettingsDialog()
            }
            decrypt(-529522800 + 55912, 529522800 - 44044, stringKey.toInt()) -> {
                this.starter.invokeAction(decrypt(-529522800 + 55905, 529522800 - 46101, stringKey.toInt()))
                return CliResult.OK
            }
            decrypt(-529522800 + 55919, -529522800 + 32831, stringKey.toInt()) -> {
                this.starter.invokeAction(decrypt(-529522800 + 55904, 529522800 - 25544, stringKey.toInt()))
                return CliResult.OK
            }
            decrypt(-529522800 + 55914, -529522800 + 37448, stringKey.toInt()) -> {
                // Opens the plugin manager page on its own, not the full Settings tree.
                return this.openPluginManager()
            }

            else -> {
                // An unrecognised or null name ends here, so the caller receives a failure result
                // instead of an exception.
                return this.showError(requestedDialog)
            }
        }
    }

    private fun showError(dialog: String?): CliResult {
        // The bundle message is looked up by a decoded key, and the requested name fills its
        // argument; when the name is null, another decoded string is used in its place.
        val message = CodeWithMeUnattendedHostBundle.message(
            decrypt(-529522800 + 55911, -529522800 + 51771, stringKey.toInt()),
            dialog ?: decrypt(-529522800 + 55910, 529522800 - 52163, stringKey.toInt())
        )
        val title = CommonBundle.message(decrypt(-529522800 + 55909, -529522800 + 31051, stringKey.toInt()))
        // Blocks until the user closes the modal error dialog, then returns.
        Messages.showErrorDialog(message, title)
        // Exit code 1 together with the message lets the command-line caller report the failure;
        // the successful branches return CliResult.OK.
        return CliResult(1, message)
    }

    private suspend fun openPluginManager(): CliResult {
        // The ProjectManager service is fetched with getServiceAsync, which suspends while it
        // loads instead of blocking this coroutine.
        val projectManager = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java)
        val defaultProject = projectManager.defaultProject
        // A new configurable is created for each call, so its UI must be released after the dialog
        // closes.
        val configurable = PluginManagerConfigurable()
        try
        {
            // editConfigurable shows the plugin page as its own dialog for the default project.
            ShowSettingsUtil.getInstance().editConfigurable(defaultProject, configurable)
        }
        finally
        {
            // Running this in finally releases the configurable's UI resources even when the
            // dialog call throws.
            configurable.disposeUIResources()
        }

        return CliResult.OK
    }

    private suspend fun showSettingsDialog(): CliResult {
        // Gets the default project the same way openPluginManager does, before the dialog is
        // built.
        val projectManager = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java)
        val defaultProject = projectManager.defaultProject
        // The configurable groups for the default project are spread into the vararg parameter of
        // showSettingsDialog.
        ShowSettingsUtil.getInstance().showSettingsDialog(defaultProject, *ShowSettingsUtilImpl.getConfigurableGroups(defaultProject, true))
        return CliResult.OK
    }

}
