package status

/** The lock's operation result code; the values are this project's. */
class ResultCode private constructor() {
    enum class Result(val code: Byte) {
        ACCEPTED(0x01), REJECTED(0x02), UNKNOWN_RESULT(0x00)
    }

    companion object {
        fun fromCode(code: Byte): Result =
            Result.values().firstOrNull { it.code == code && it != Result.UNKNOWN_RESULT } ?: Result.UNKNOWN_RESULT
    }
}
