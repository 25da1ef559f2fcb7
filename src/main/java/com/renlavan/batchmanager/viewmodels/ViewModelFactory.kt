/*
 * Groups one ViewModelProvider.Factory per screen view model; each captures the repositories its
 * view model needs and builds a new instance in create. The provider, not these factories, keeps
 * an instance across configuration changes. create never reads modelClass and casts with erased
 * generics, so each factory must be requested only for the view model it builds, or the result
 * fails where the caller uses it.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renlavan.batchmanager.data.StatisticsDataSource
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.ExpensesLiveRepository
import com.renlavan.batchmanager.data.repository.FeedsRepository
import com.renlavan.batchmanager.data.repository.SalesLiveRepository
import com.renlavan.batchmanager.data.repository.WaterRepository
import com.renlavan.batchmanager.data.repository.WeightRepository

object ViewModelFactory {
    /**
     * The expenses view model receives its own repository plus a BatchRepository.
     */
    class ExpensesViewModelFactory constructor(
        private val repo: ExpensesLiveRepository,
        private val batchRepository: BatchRepository
        ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return ExpensesViewModel(repo, batchRepository) as T
        }
    }

    /**
     * The single repository becomes the source for all three of SalesViewModel's listing, filter
     * and sale chains.
     */
    class SalesViewModelFactory constructor(private val repo: SalesLiveRepository) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return SalesViewModel(repo) as T
        }
    }

    class FeedsViewModelFactory constructor(
        private val repository: FeedsRepository,
        private val batchRepository: BatchRepository
    ) : ViewModelProvider.Factory{
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return FeedsViewModel(repository, batchRepository) as T
        }
    }

    /**
     * Batch and export view models both draw on a StatisticsDataSource rather than a repository.
     */
    class BatchViewModelFactory constructor(private val statisticsDataSource: StatisticsDataSource) : ViewModelProvider.Factory{
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return BatchViewModel(statisticsDataSource) as T
        }

    }

    class ExportViewModelFactory constructor(val repository: StatisticsDataSource): ViewModelProvider.Factory{
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return ExportViewModel(repository) as T
        }

    }

    /**
     * Weight, like water, feeds and expenses, pairs its own repository with a BatchRepository.
     */
    class WeightViewModelFactory constructor(
        val repository: WeightRepository,
        private val batchRepository: BatchRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return WeightViewModel(repository, batchRepository) as T
        }
    }


    class WaterViewModelFactory constructor(
        val repository: WaterRepository,
        private val batchRepository: BatchRepository
    ) : ViewModelProvider.Factory{
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return WaterViewModel(repository, batchRepository) as T
        }

    }

}
