package com.renlavan.batchmanager.data.models

import androidx.lifecycle.LiveData

/**
 * Bundles the data, the last status and the loading flag as separately observed streams.
 */
data class DataResource<out T>(
    val data: LiveData<@UnsafeVariance T>,
    val status: LiveData<Status>,
    val isLoading: LiveData<Boolean>
)
