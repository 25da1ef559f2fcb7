/*
 * Builds three fixed lists of named icons once, when the object is first used: main features, farm
 * features and settings entries. Each list pairs a name array with an icon array by index in the
 * init block, and only the main features also go into a name-keyed map.
 */
package com.renlavan.batchmanager

object Features {
    /**
     * An array of features items.
     */
    val ITEMS: ArrayList<FeatureItem> = ArrayList()
    val FARM_ITEMS: ArrayList<FeatureItem> = ArrayList()
    val SETTINGS_ITEMS: ArrayList<FeatureItem> = ArrayList()
    /**
     * A map of feature items, by name.
     */
    private val ITEM_MAP: MutableMap<String, FeatureItem> = HashMap()
    private val FEATURES = arrayOf(
            "Mortality", "Feeding", "Water", "Body Weight", "Vaccination", "Eggs"
    )
    /**
     * Read by index alongside FEATURES, and the init loop stops at FEATURES.size, so this array
     * must be at least as long as FEATURES.
     */
    private val FEATURE_ICONS = arrayOf<Int>(
            R.drawable.cardiogram,
            R.drawable.cereal,
            R.drawable.water,
            R.drawable.weight_scale,
            R.drawable.ic_injection,
            R.drawable.nest,
            R.drawable.invoice,
            R.drawable.coin
    )

    private val SETTINGS = arrayOf(
            "Account", "Farm", "Contact Us", "share", "About", "Log out"
    )
    private val SETTINGS_ICONS = arrayOf<Int>(
            R.drawable.ic_action_account,
            R.drawable.ic_action_farm,
            R.drawable.ic_action_whatsapp,
            R.drawable.ic_action_share,
            R.drawable.ic_action_info,
            R.drawable.ic_action_logout
    )

    private val FARM_FEATURES = arrayOf(
            "Expenses", "Sales", "Vaccination"
    )
    private val FARM_FEATURES_ICONS = arrayOf<Int>(
     R.drawable.coin,
     R.drawable.invoice,
            R.drawable.syringe,
            R.drawable.share,
            R.drawable.settings,
            R.drawable.value
    )

    init {
        var i = 0
        while (i < FEATURES.size) {
            addItem(createFeature(i++))
        }
        i = 0
        // Arguments are evaluated left to right, so the name and the icon read the same i before
        // i++ takes effect; with i = 0 this adds Expenses with the coin icon and leaves i at 1.
        while (i < FARM_FEATURES.size) {
            FARM_ITEMS.add(FeatureItem(FARM_FEATURES[i], "", FARM_FEATURES_ICONS[i++]))
        }
        i = 0
        while (i < SETTINGS.size) {
            SETTINGS_ITEMS.add(
                    FeatureItem(
                            SETTINGS[i], "", SETTINGS_ICONS[i++]
                    )
            )
        }
    }

    private fun addItem(item: FeatureItem) {
        ITEMS.add(item)
        // A repeated name replaces the earlier map entry, while the list keeps both.
        ITEM_MAP[item.name] = item
    }

    private fun createFeature(position: Int): FeatureItem {
        return FeatureItem(
                FEATURES[position], "", FEATURE_ICONS[position])
    }

    /**
     * A Feature item representing a piece of content.
     */
    class FeatureItem(val name: String, val content: String, val icon: Int) {
        /**
         * Returns content, which every item built here leaves empty.
         */
        override fun toString(): String {
            return content
        }
    }
}
