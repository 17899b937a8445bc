/*
 * Base SQLiteOpenHelper pinned to schema version 1 with no cursor factory; subclasses supply
 * createSchema.
 */
package com.assaabloy.mobilekeys.api.analytics.storage

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

abstract class DatabaseHelper(ctx: Context, dbFile: String) : SQLiteOpenHelper(ctx, dbFile, null, 1) {

    abstract fun createSchema()
}
