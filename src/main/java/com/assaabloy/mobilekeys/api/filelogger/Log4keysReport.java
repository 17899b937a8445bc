package com.assaabloy.mobilekeys.api.filelogger;

/** What the file logging engine hands back when logging stops. */
public class Log4keysReport {
}
