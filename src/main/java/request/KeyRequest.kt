package request

/** The hand-shake's key request is the public retrieve parameters. */
typealias KeyRequest = params.DigitalKeyRetrieveParams
