package com.assaabloy.mobilekeys.api.internal.migration;

// A migration of keys over the air, made by a SessionFactory.
public interface KeyMigrator {
}
