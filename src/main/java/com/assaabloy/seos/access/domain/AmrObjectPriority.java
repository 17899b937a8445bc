package com.assaabloy.seos.access.domain;

/**
 * Order in which writable objects are put into an access-management record.
 */
public enum AmrObjectPriority {
    DIVERSIFIER_PRIORITY,
    RESERVED_TAGS_PRIORITY
}
