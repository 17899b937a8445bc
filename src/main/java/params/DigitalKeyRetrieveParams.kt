package params

/** What the lock told about itself: the installation and the unit the key must be for. */
data class DigitalKeyRetrieveParams(val installationId: String?, val unitId: String?)
