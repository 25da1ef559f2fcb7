/*
 * Backs a form that either creates a farm or edits an existing one, depending on whether farmId is
 * null. In edit mode, start loads the farm, and onLoad fills the fields and stores the farm in
 * mFarm. saveFarm then builds an updated Farm that keeps the stored owner id. In create mode, the
 * stored user id becomes the owner, and after creation the view opens the details screen using the
 * id from the callback's farm.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.FarmRepository
import com.renlavan.batchmanager.ui.FarmFormContract

class FarmFormPresenter(private val farmId: String?, private val farmRepo: FarmRepository, private val mView: FarmFormContract.View) : FarmFormContract.Presenter, FarmDataSource.FarmCallback {
    /**
     * Filled by onLoad. updateFarm and deleteFarm both dereference it with !!, so both need a
     * completed load first.
     */
    private var mFarm: Farm? = null

    init {
        mView.setPresenter(this)
    }

    override fun start() {
        // A new farm has nothing to load, so in create mode the form starts empty.
        if (isEdit())
            loadData(true)
    }

    override fun saveFarm(name: String, location: String, contact: String, units: String, currency: String) {
        if (isEdit()) {
            updateFarm(name, location, contact, units, currency)
        } else {
            createFarm(name, location, contact, units, currency)
        }
    }

    override fun loadData(showProgress: Boolean) {
        if (showProgress && mView.isActive) {
            mView.showProgress(showProgress)
        }
        // Valid only in edit mode, because with a null farmId the !! throws.
        farmRepo.getFarm(farmId!!, this)
    }

    override fun isEdit(): Boolean {
        return farmId != null
    }

    override fun refresh() {
        farmRepo.refresh()
    }

    override fun deleteFarm() {
        if (mView.isActive) {
            mView.showProgress(true)
        }
        farmRepo.deleteFarm(mFarm!!, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.exit()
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

    override fun onLoad(farm: Farm) {
        mFarm = farm
        if (mView.isActive) {
            mView.showProgress(false)
            mView.showName(farm.name)
            mView.showCurrency(farm.currency)
            mView.showContacts(farm.contact)
            mView.showUnits(farm.units)
            mView.showLocation(farm.location)
        }
    }

    override fun onFail(message: String) {
        if (mView.isActive) {
            mView.showProgress(false)
            mView.showError(message)
        }
    }

    private fun updateFarm(name: String, location: String, contact: String, units: String, currency: String) {
        if (mView.isActive) {
            mView.showProgress(true)
        }

        // The id and the owner come from the existing record rather than from the form, so the
        // owner stays as loaded.
        val farm = Farm(farmId!!, mFarm!!.userId, name, location, contact, units, currency)
        farmRepo.updateFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.exit()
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

    private fun createFarm(name: String, location: String, contact: String, units: String, currency: String) {
        // No id is supplied here. The created farm's id is read from the farm passed to the
        // callback and used to open its details.
        val farm = Farm(PreferenceUtils.getUserId(), name, location, contact, units, currency)
        farmRepo.createFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.showDetails(farm.id)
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
}
