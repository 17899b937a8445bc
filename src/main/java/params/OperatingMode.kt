package params

enum class OperatingMode {
    STANDARD_MODE
}
