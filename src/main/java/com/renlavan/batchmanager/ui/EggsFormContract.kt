package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The form that records the eggs of a day or edits such a record.
 */
interface EggsFormContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun showDate(date: String)

        fun showTreys(treys: String)

        fun showEggs(eggs: String)

        fun showDamage(damage: String)

        fun clearInputs()

        fun showEggError()

        fun toggleExpansion(expand: Boolean)

        /**
         * The host hears when the form opens and closes.
         */
        interface FormInteractionListener {

            fun onStartEditing()

            fun onDoneEditing()
        }
    }

    interface Presenter : BasePresenter {

        fun isNew(): Boolean

        fun save(date: String, treys: Int, eggs: Int, damage: Int)

        fun populate()

        /**
         * A null id opens the form for a new record.
         */
        fun startEditing(id: String?)

        fun stopEditing()
    }
}
