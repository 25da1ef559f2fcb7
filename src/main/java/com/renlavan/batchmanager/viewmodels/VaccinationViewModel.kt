/*
 * Keeps the vaccination and vaccination schedule repositories given to its constructor as public
 * properties, plus private LiveData holders for a farm id and a schedule id.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renlavan.batchmanager.data.repository.VaccinationRepository
import com.renlavan.batchmanager.data.repository.VaccinationScheduleRepository

class VaccinationViewModel constructor(

    val vaccinationRepository: VaccinationRepository,
    val vaccinationScheduleRepository: VaccinationScheduleRepository,

) : ViewModel()
{
    private val farmId = MutableLiveData<String>()
    private val scheduleId =MutableLiveData<String>()

}
