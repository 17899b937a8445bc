package model

/** The lock's answer to an opening: its result code and the audit trail entry (base64 JSON), if any. */
data class AuditInfo(val resultCode: Byte, val encoded: String?)
