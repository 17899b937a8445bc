package params

enum class ProtocolVersion {
    V1, V2
}
