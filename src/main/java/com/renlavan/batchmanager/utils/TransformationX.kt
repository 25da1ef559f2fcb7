package com.renlavan.batchmanager.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Recombines all sources whenever any one emits, posting the newest emission's combine result,
 * null included.
 */
class TransformationX<R>(
    liveData: Array<LiveData<*>>,
    private val combine: suspend (List<Any?>) -> R?
) : MediatorLiveData<R>() {

    /**
     * Slot i mirrors source i and stays null until that source first emits.
     */
    private val data: MutableList<Any?> = MutableList(liveData.size) { null }

    /**
     * Counts the emissions, so a combine that finishes after a later one's posts nothing.
     */
    private var emissions = 0

    init {
        for (i in liveData.indices) {
            // MediatorLiveData throws IllegalArgumentException if the same LiveData appears twice
            // in the array.
            addSource(liveData[i]) { selected ->
                data[i] = selected
                // combine receives a copy, so a later emission cannot change it while a suspended
                // combine still reads it; postValue allows posting from any thread it resumes on.
                val values = data.toList()
                val emission = synchronized(this) { ++emissions }
                GlobalScope.launch(Dispatchers.Unconfined) {
                    val result = combine(values)
                    synchronized(this@TransformationX) { if (emission == emissions) postValue(result) }
                }
            }
        }
    }
}
