/*
 * Decrypts Base64 payloads sealed with AES-CBC, whose key and IV come from PBKDF2 over a password
 * and a salt carried inside the payload, and applies that decryption to chosen string fields of a
 * JSON document. Both password routes, a hex-encoded password or an app id with a decoded suffix,
 * turn their input into a password string and pass it through decryptWithPasswordFunc to
 * decryptAesCbc. decryptSecureFields walks each dotted path in secureDataPaths through
 * updateJsonPath, which changes the parsed JSONObject in place. The result is then serialized
 * again, with each field that fails to decrypt keeping its original text.
 */
@file:JvmName("EncryptUtilKt")

package com.pridalio.android.gamebase.util

import android.os.Build
import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.pridalio.android.gamebase.base.log.Logger
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

val getDefaultStabilityPasswordHex: () -> String = { "DEFAULT_STABILITY_PASSWORD_HEX" }

/**
 * The hex is decoded to raw bytes, and those bytes are read as UTF-8 text.
 */
val funcHexToString: (String) -> String = { hex -> String(hex.hexToBytes()) }

fun decryptWithHexPassword(input: String, passwordHex: String = getDefaultStabilityPasswordHex()): String? {
    return decryptWithPasswordFunc(input, passwordHex, funcHexToString)
}

val getLaunchingSecretKeySuffixHex: () -> String = { "LAUNCHING_SECRET_KEY_SUFFIX_HEX" }

/**
 * Appends the decoded suffix to the app id. For example, app id "abc" with suffix hex "5859"
 * yields the password "abcXY".
 */
val funcAppIdToSecretKey: (String) -> String = { appId -> appId + funcHexToString(getLaunchingSecretKeySuffixHex()) }

fun decryptWithAppId(input: String, appId: String): String? {
    return decryptWithPasswordFunc(input, appId, funcAppIdToSecretKey)
}

fun decryptWithPasswordFunc(
    input: String,
    passwordBase: String,
    passwordConvertFunc: (String) -> String
): String? {
    // The converted value, not passwordBase, is used as the PBE password.
    val passwordHex = passwordConvertFunc(passwordBase)
    return decryptAesCbc(input, passwordHex)
}

// Layout of the decoded data: marker bytes at 8..15, cipher text from 16,
// then a trailing marker and the 8-byte salt at the end.
fun decryptAesCbc(inputString: String, password: String): String? {
    val byteArray: ByteArray
    try {
        // Base64.decode throws on malformed input, and that case returns null instead of
        // propagating.
        byteArray = Base64.decode(inputString, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        Logger.w(TAG, "Failed to decode Base64 : ${e.message}")
        return null
    }

    val eLen = byteArray.size
    // 28 bytes is 16 leading bytes plus 12 trailing bytes (a 4-byte marker and an 8-byte salt). At
    // exactly 28 bytes the cipher text slice is empty. Bytes 0..7 are never read.
    if (eLen < MIN_ENCRYPTED_LENGTH) {
        Logger.w(TAG, "This is wrong encrypted string!")
        return null
    }

    // Markers are compared as hex text, and encodeHex emits lowercase, so the expected constants
    // must be lowercase too.
    val tsHeader = byteArray.slice(8..11)
    val eTsHeader = tsHeader.toByteArray().encodeHex()
    val saltHeader = byteArray.slice(12..15)
    val eSaltHeader = saltHeader.toByteArray().encodeHex()
    // For a 60-byte payload, the trailing marker is bytes 48..51, the salt is bytes 52..59 and the
    // cipher text is bytes 16..47 (32 bytes).
    val tsEnd = byteArray.slice((eLen - 12) until (eLen - 8))
    val eTsEnd = tsEnd.toByteArray().encodeHex()
    if (eTsHeader != TS_HEADER || eSaltHeader != SALT_HEADER || eTsEnd != TS_END) {
        Logger.w(TAG, "This is wrong encrypted string!")
        return null
    }

    val salt = byteArray.slice((eLen - 8) until eLen)
    val cipherText = byteArray.slice(16 until (eLen - 12))

    // On API 19 and above, the And8bit variant keeps deriving from the low 8 bits of each password
    // char, so keys match the ones derived on earlier versions.
    val factory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        SecretKeyFactory.getInstance(ALGORITHM_AFTER_KITKAT)
    } else {
        SecretKeyFactory.getInstance(ALGORITHM_UNTIL_KITKAT)
    }
    // 384 bits gives 48 derived bytes: 32 for an AES-256 key and 16 for the IV.
    val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), PBE_ITERATION_COUNT, PBE_KEY_LENGTH)
    val derivatedKey = factory.generateSecret(spec).encoded

    // The derived bytes hold the AES key followed by the IV.
    val key = derivatedKey.slice(0..31).toByteArray()
    // The IV length equals the 16-byte AES block size that CBC requires.
    val iv = derivatedKey.slice(32..47).toByteArray()

    val ivParameterSpec = IvParameterSpec(iv)
    val secretKeySpec = SecretKeySpec(key, ALGORITHM_NAME)

    return try {
        val cipher = Cipher.getInstance(ENCRYPT_ALGORITHM_AND_PADDING)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        // A wrong password or corrupted cipher text usually fails the padding check in doFinal,
        // and that lands in the catch and returns null.
        String(cipher.doFinal(cipherText.toByteArray()), Charsets.UTF_8)
    } catch (e: Exception) {
        e.printStackTrace()
        Logger.w(TAG, "Failed to decrypt : ${e.message}")
        null
    }
}

@VisibleForTesting
fun ByteArray.encodeHex(): String {
    // Formatting a negative Byte with %02x prints its two's-complement byte, so -1 becomes "ff".
    return joinToString(separator = "") { b -> "%02x".format(b) }
}

@VisibleForTesting
fun String.hexToBytes(): ByteArray {
    // Each pair of hex digits becomes one byte, so "ff" gives 255, which toByte turns into -1. Any
    // chunk that is not hex throws NumberFormatException.
    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

private const val TAG = "EncryptUtil"
private val TS_HEADER = "24393921"
private val SALT_HEADER = "6d6e5f65"
private val TS_END = "53286b23"
private const val MIN_ENCRYPTED_LENGTH = 28
private const val PBE_ITERATION_COUNT = 325
private const val PBE_KEY_LENGTH = 384
private const val ALGORITHM_NAME = "AES"
private const val ENCRYPT_ALGORITHM_AND_PADDING = "$ALGORITHM_NAME/CBC/PKCS7Padding"
private const val ALGORITHM_UNTIL_KITKAT = "PBKDF2WithHmacSHA1"
private const val ALGORITHM_AFTER_KITKAT = "${ALGORITHM_UNTIL_KITKAT}And8bit"

/**
 * Dotted paths use the segment syntax handled by updateJsonPath: "*" for any key and "[]" after an
 * array key.
 */
private val secureDataPaths = listOf(
    "launching.tcgbClient.stability.appKey",
    "tcProduct.*.appKey",
    "launching.app.idP.*.clientSecret",
    "launching.app.idP.line.channels.[].clientSecret",
    "launching.tcgbClient.forceRemoteSettings.log.appKeyIndicator",
    "launching.tcgbClient.forceRemoteSettings.log.appKeyLog"
)

val funcDecryptLaunchingSecureData: (appId: String) -> ((String) -> String) = { appId ->
    { input -> decryptWithAppId(input, appId) ?: input }
}

fun String?.decryptSecureFields(appId: String): String? {
    // A null receiver returns null, but a non-JSON string makes the JSONObject constructor throw.
    this ?: return null
    val decryptFunc = funcDecryptLaunchingSecureData(appId)
    return this.updateJsonFields(secureDataPaths, decryptFunc)
}

fun String.updateJsonFields(targetList: List<String>, funcUpdate: (String) -> String): String {
    return JSONObject(this).updateJsonPaths(targetList, funcUpdate)
}

fun JSONObject.updateJsonPaths(targetList: List<String>, funcUpdate: (String) -> String): String {
    // Paths are applied one after another to the same object, so each path sees the edits of the
    // ones before it.
    targetList.forEach { target ->
        val path = target.split(".")
        updateJsonPath(funcUpdate, this, path, 0)
    }
    return this.toString()
}

// Path segments: "*" matches every key of an object, "[]" marks the previous segment as an array.
private fun updateJsonPath(
    function: (String) -> String,
    json: JSONObject,
    list: List<String>,
    i: Int
) {
    if (list.isEmpty()) {
        return
    }
    val key = list[i]
    // On the last segment only an existing value is replaced. A failure while reading or writing
    // it is swallowed, and the field is left as it was.
    if (list.size - 1 == i) {
        if (json.has(key)) {
            try {
                val value = json.getString(key)
                json.put(key, function(value))
            } catch (_: Exception) {
                // Do nothing.
            }
        }
        return
    }
    // For "channels.[].clientSecret", the key "channels" is followed by "[]", so each array
    // element is entered at index i + 2, where the segment is "clientSecret".
    val next = if (list.size > i + 1) {
        if (list[i + 1] == "[]") JsonChildType.ARRAY else JsonChildType.OBJECT
    } else {
        JsonChildType.OBJECT
    }
    if (json.has(key)) {
        when (next) {
            JsonChildType.ARRAY -> {
                val array = json.getJSONArray(key)
                for (j in 0 until array.length()) {
                    updateJsonPath(function, array.getJSONObject(j), list, i + 2)
                }
            }
            else -> {
                try {
                    updateJsonPath(function, json.getJSONObject(key), list, i + 1)
                } catch (_: Exception) {
                    // Do nothing.
                }
            }
        }
    }
    // A "*" segment descends into the object of every key, so "tcProduct.*.appKey" updates appKey
    // under each child of tcProduct.
    when (key) {
        "*" -> {
            val keys = json.keys()
            while (keys.hasNext()) {
                val jsonKey = keys.next()
                updateJsonPath(function, json.getJSONObject(jsonKey), list, i + 1)
            }
        }
        else -> JsonChildType.OBJECT
    }
}
