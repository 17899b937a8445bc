/*
 * Parses a result buffer in which byte 0 is the result code and any further bytes are TLVs whose
 * tag-1 and tag-2 values are kept. auditInfo pairs the code with those values, Base64-encoded
 * inside a small JSON envelope.
 */
package app.ble

import android.util.Base64
import org.json.JSONObject
import model.AuditInfo
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OpResultReport(rawData: ByteArray) {
    private val logger: Logger = LoggerFactory.getLogger(OpResultReport::class.java)

    val rawData: ByteArray

    private var resultCode: Byte = 0
    private var iv: ByteArray? = null
    private var encryptedData: ByteArray? = null

    init {
        // Inputs shorter than 4 bytes skip TLV parsing: an empty input gives code 0 and rawData
        // [0, 0], and [5] gives code 5 and rawData [5, 0].
        if (rawData.size == 0) {
            this.resultCode = 0
            this.rawData = byteArrayOf(0, 0)
        } else if (rawData.size < 4) {
            this.resultCode = rawData.get(0)
            this.rawData = byteArrayOf(this.resultCode, 0)
        } else {
            this.rawData = rawData
            this.resultCode = rawData.get(0)
            val bArr = ByteArray(rawData.size - 1)
            System.arraycopy(rawData, 1, bArr, 0, bArr.size)

            // TLVs are parsed from a copy without the leading code byte; a repeated tag keeps its
            // last value.
            for (tlv in TlvParser.parse(bArr)) {
                if (tlv.getTag() == 1L) {
                    this.iv = tlv.getValue()
                } else if (tlv.getTag() == 2L) {
                    this.encryptedData = tlv.getValue()
                }
            }
        }
    }

    val auditInfo: AuditInfo
        get() {
            var encodedAuditInfo: String? = null
            try {
                val auditData = this.decryptData()
                if (auditData != null) {
                    val jSONObject = JSONObject()
                    jSONObject.put("data", Base64.encodeToString(auditData, Base64.NO_WRAP))
                    jSONObject.put("version", "v1")
                    encodedAuditInfo = Base64.encodeToString(jSONObject.toString().toByteArray(charset("UTF-8")), Base64.NO_WRAP)
                }
            } catch (e: Exception) {
                logger.error("Error parsing audit trail information")
                return AuditInfo(this.resultCode, null)
            }
            return AuditInfo(this.resultCode, encodedAuditInfo)
        }

    /**
     * Returns the tag-2 value followed by the tag-1 value, or null unless both were found; the
     * bytes are only concatenated.
     */
    fun decryptData(): ByteArray? {
        if (this.encryptedData == null || this.iv == null) {
            return null
        }
        return ByteUtils.concatenate(this.encryptedData!!, this.iv!!)
    }

    companion object {
    }
}
