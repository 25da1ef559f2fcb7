/*
 * Bundles an observable weight list, an error message and a loading flag for observers.
 */
package com.renlavan.batchmanager.data.models

import androidx.lifecycle.LiveData

data class WeightResource(val data: LiveData<List<Weight>>, val error: LiveData<String>, val isLoading: LiveData<Boolean>);
