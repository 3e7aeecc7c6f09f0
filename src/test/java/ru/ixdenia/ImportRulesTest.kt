/*
 * Checks AngConfigManager's import rules against the stored server list and subscriptions, and
 * checks that Utils.decode reads every base64 form share links use.
 */
package ru.ixdenia

import com.v2ray.ang.dto.ServerConfig
import com.v2ray.ang.util.AngConfigManager
import com.v2ray.ang.util.MmkvManager
import com.v2ray.ang.util.Utils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportRulesTest : AppTest() {
    /**
     * The stored servers' configs, in list order.
     */
    private fun configs() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }

    @Test
    fun importRules() {
        // Null, blank, and text with neither a link nor a valid URL all import nothing.
        assertEquals(listOf(0, 0, 0), listOf(null, " ", "nothing here\nhttp//x").map { AngConfigManager.importBatchConfig(it, "s", true) })
        // The unknown scheme line is skipped, so four of the five lines count.
        assertEquals(4, AngConfigManager.importBatchConfig("$LINKS\nunknown://x@y:1#No", "sub1", false))
        assertEquals(
            listOf(ServerConfig("vless", "Alpha", "127.0.0.1", 1001, "sub1", "vless://id@127.0.0.1:1001#Alpha"),
                ServerConfig("trojan", "Beta", "127.0.0.1", 1002, "sub1", "trojan://pw@127.0.0.1:1002#Beta"),
                ServerConfig("ss", "Till 31.12.2026", "127.0.0.1", 1003, "sub1", "ss://YWVzOnB3@127.0.0.1:1003#Till%2031.12.2026"),
                ServerConfig("vmess", "Gamma", "127.0.0.1", 1004, "sub1", "vmess://$VMESS")),
            configs())

        AngConfigManager.importBatchConfig("vless://a@127.0.0.1:9#Other", "sub2", false)
        // Replacing sub1 removes only its servers, and the new one is placed after sub2's.
        AngConfigManager.importBatchConfig("vless://a@127.0.0.1:8#Replaced", "sub1", false)
        assertEquals(listOf("Other", "Replaced"), remarks())
        // With append, the new server joins sub1's without removing any.
        AngConfigManager.importBatchConfig("vless://a@127.0.0.1:7#Appended", "sub1", true)
        assertEquals(listOf("Other", "Replaced", "Appended"), remarks())

        // A URL adds a subscription named after its host and leaves the three servers alone.
        assertEquals(1, AngConfigManager.importBatchConfig("https://subs.example/x?token=1", "", true))
        assertEquals("subs.example" to "https://subs.example/x?token=1", MmkvManager.decodeSubscriptions().single().second.let { it.remarks to it.url })
        assertEquals(3, configs().size)
    }

    @Test
    fun decodeTakesEachBase64Form() {
        val text = "vless://a?b>c"
        // Padded, unpadded, URL-safe and line-wrapped forms all give the same text.
        for (encoded in listOf("dmxlc3M6Ly9hP2I+Yw==", "dmxlc3M6Ly9hP2I+Yw", "dmxlc3M6Ly9hP2I-Yw", "dmxlc3M6Ly9h\nP2I+Yw==")) {
            assertEquals(text, Utils.decode(encoded))
        }
        // Text with characters outside base64 gives "".
        assertEquals("", Utils.decode("vless://a@b:1#c"))
    }
}
