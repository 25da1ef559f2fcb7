/*
 * Drives a screen that shows one farm's details and lets the user edit, save or delete it. The
 * presenter itself is the repository callback for the initial load, while update and delete use
 * their own anonymous callbacks. showFarm caches the last farm it displayed in mFarm. deleteFarm
 * needs that cached farm, so a delete works only after a load or save has succeeded.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.repository.FarmRepository
import com.renlavan.batchmanager.ui.FarmDetailsContract

class FarmDetailsPresenter(private val mFarmId: String, private val farmRepo: FarmRepository, private val mView: FarmDetailsContract.View) : FarmDetailsContract.Presenter, FarmDataSource.FarmCallback {

    /**
     * Set only in showFarm, so it stays null until the first successful load or update.
     */
    private var mFarm: Farm? = null

    init {
        mView.setPresenter(this)
    }

    override fun start() {
        loadFarmData(true)
    }

    override fun loadFarmData(showLoading: Boolean) {
        if (showLoading && mView.isActive) {
            mView.showProgress(true)
        }
        farmRepo.getFarm(mFarmId, this)
    }

    /**
     * On success, the farm handed back by the callback is redrawn and cached, not the argument
     * passed in.
     */
    override fun updateFarm(farm: Farm) {
        farmRepo.updateFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                if (mView.isActive) {
                    showFarm(farm)
                    mView.showSuccessMessage("Saved")
                }
            }

            override fun onFail(message: String) {
                if (mView.isActive) {
                    mView.showError(message)
                }
            }
        })
    }

    override fun deleteFarm() {
        if (mView.isActive) {
            mView.showProgress(true)
        }
        // mFarm!! throws NullPointerException if no farm has been shown yet.
        farmRepo.deleteFarm(mFarm!!, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.exits()
                }
            }

            override fun onFail(message: String) {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.showError(message)
                }
            }
        })
    }

    override fun refresh() {}

    override fun editFarm() {
        if (mView.isActive) {
            mView.showForm(mFarmId)
        }
    }

    override fun onLoad(farm: Farm) {
        showFarm(farm)
    }

    private fun showFarm(farm: Farm) {
        // The farm is cached even when the view is inactive, so a later delete still has it.
        mFarm = farm
        if (mView.isActive) {
            mView.showFarm(farm)
            mView.showProgress(false)
            mView.showName(farm.name)
            mView.showLocation(farm.location)
            mView.showContacts(farm.contact)
            mView.showUnits(farm.units)
            mView.showCurrency(farm.currency)
        }
    }

    override fun onFail(message: String) {
        if (mView.isActive) {
            mView.showProgress(false)
            mView.showError(message)
        }
    }


}
