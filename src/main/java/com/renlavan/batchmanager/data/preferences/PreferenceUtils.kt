/*
 * Keeps the signed-in user's identity and the current farm's settings in shared preferences
 * through the Prefs wrapper, while the user's display name and login state are read live from
 * FirebaseAuth. setFarm is the write path: it copies one Farm's id, currency, weight units, tray
 * size and water units into storage. The getters return those stored values, or fixed fallbacks
 * when nothing has been saved yet. The read-only properties near the end mirror the getters for
 * callers that use property syntax.
 */
package com.renlavan.batchmanager.data.preferences

import com.google.firebase.auth.FirebaseAuth
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.models.Farm
import com.pixplicity.easyprefs.library.Prefs
import java.util.Calendar
import java.util.Locale

object PreferenceUtils {

    /**
     * Callers elsewhere can read and write through Prefs with these public key names, while the
     * private keys below can only be reached through this object's accessors.
     */
    const val USER = "user"
    const val USER_ID = "user_id"
    const val USER_EMAIL = "email"
    const val USER_TOKEN = "token"

    private const val FARM_ID = "farm_id"
    private const val CURRENCY = "default_currency"
    private const val LAST_LOG_TIME = "last_log_time"
    private const val WATER_UNIT = "water_units"
    private const val EGGS_IN_A_TRAY = "eggs_in_a_tray"
    private const val WEIGHT_UNITS = "measuring_units"


    const val NOTIFICATION_LOCK = "notification_lock"
    const val CURRENT_BATCH = "current_batch"
    const val LIMITED = "limited"
    const val LICENCE = "licence"

    const val weightUnits = "g"


    fun getUser(): String? = FirebaseAuth.getInstance().currentUser!!.displayName
    fun getUserId(): String = Prefs.getString(USER_ID, "")
    fun isNotLoggedIn(): Boolean = FirebaseAuth.getInstance().currentUser == null
    /**
     * A missing token reads as "0", whereas a missing user id or farm id reads as an empty string.
     */
    fun getUserToken(): String = Prefs.getString(USER_TOKEN, "0")

    fun getFarmId(): String = Prefs.getString(FARM_ID, "")
    fun setFarmId(farmId: String) = Prefs.putString(FARM_ID, farmId)
    fun setFarm(farm: Farm) {
        Prefs.putString(FARM_ID, farm.id)
        Prefs.putString(CURRENCY, farm.currency)
        Prefs.putString(WEIGHT_UNITS, farm.units)
        // If the farm has no positive tray size, Eggs.EGGS_IN_A_TREY is stored in its place, so a
        // farm with 0 eggs in a tray saves the shared default rather than 0.
        Prefs.putInt(EGGS_IN_A_TRAY, if (farm.eggsInTray > 0) farm.eggsInTray else Eggs.EGGS_IN_A_TREY)
        Prefs.putString(WATER_UNIT, farm.waterUnits)
    }

    /***** Defaults ******/
    fun getCurrency(): String = Prefs.getString(CURRENCY, "UGX")
    fun setCurrency(currency: String) = Prefs.putString(CURRENCY, currency)

    fun getLastLogTime(): String {
        val currentCal = Calendar.getInstance()
        // The form DateUtils.now() writes log times in; this is only the fallback when no last
        // log time has been saved.
        val currentTime = String.format(
            Locale.UK, "%1\$tY-%1\$tm-%1\$td %1\$tH:%1\$tM:%1\$tS",
            currentCal
        )
        // The fallback is built fresh on each call, so until a time is saved, two calls a second
        // apart return different strings.
        return Prefs.getString(LAST_LOG_TIME, currentTime)
    }
    fun setLastLogTime(time: String) = Prefs.putString(LAST_LOG_TIME, time)
    fun getEggsInATray(): Int = Prefs.getInt(EGGS_IN_A_TRAY, Eggs.EGGS_IN_A_TREY)

    fun getWaterUnits(): String {
        return Prefs.getString(WATER_UNIT, "ltr")
    }

    // Callers read these as properties; the JVM names keep them apart from the getX() functions.
    @get:JvmName("userValue") val user get() = getUser()
    @get:JvmName("userIdValue") val userId get() = getUserId()
    @get:JvmName("farmIdValue") val farmId get() = getFarmId()
    @get:JvmName("currencyValue") val currency get() = getCurrency()
    @get:JvmName("lastLogTimeValue") val lastLogTime get() = getLastLogTime()
    @get:JvmName("eggsInATrayValue") val eggsInATray get() = getEggsInATray()

    fun isRebrand(): Boolean = isRebrand
    /**
     * The getter reads the "rebrand" flag and gives false until that flag has been written.
     */
    @get:JvmName("getRebrand")
    var isRebrand: Boolean
        set(value) = Prefs.putBoolean("rebrand", true)
        get() = Prefs.getBoolean("rebrand", false)

}
