/*
 * A Room row in the farms table for one user's farm. When not given, the defaults are units "g",
 * currency "UGX", water units "ltr" and eggs in a tray from Eggs.EGGS_IN_A_TREY.
 */
package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents a farm and its default units
@Entity(tableName = "farms")
data class Farm(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var userId: String = "",
    var name: String = "",
    var location: String = "",
    var contact: String = "",
    var units: String = "g",
    var currency: String = "UGX",
    var eggsInTray: Int = Eggs.EGGS_IN_A_TREY,
    var waterUnits: String = "ltr"
) {
    /**
     * Room ignores this constructor. It draws a fresh id, and eggsInTray and waterUnits keep their
     * defaults.
     */
    @Ignore
    constructor(userId: String, name: String, location: String, contact: String, units: String, currency: String) :
            this(UUID.randomUUID().toString(), userId, name, location, contact, units, currency)

    /**
     * Only the user and the name are set here. Location and contact stay empty, and units,
     * currency, eggsInTray and waterUnits keep their defaults.
     */
    @Ignore
    constructor(userId: String, name: String) : this(UUID.randomUUID().toString(), userId, name)
}
