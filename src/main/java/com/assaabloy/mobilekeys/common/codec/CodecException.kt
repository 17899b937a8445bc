/*
 * Unchecked exception that carries only a message, so code throwing it needs no throws
 * declaration.
 */
package com.assaabloy.mobilekeys.common.codec

public class CodecException(message : String):RuntimeException(message)
