/*
 * Wires each repository to its sources: a document store constructed anew on every call, and a
 * local data source over a DAO of AppDatabase. The user repository also gets the Retrofit user end
 * points. Every getter goes through database(context) and the one shared executors object, then
 * hands the parts to that repository's getInstance. Callers need nothing but a context, which may
 * be null once the database exists.
 */
package com.renlavan.batchmanager.data.utils

import android.content.Context
import com.renlavan.batchmanager.data.StatisticsDataSource
import com.renlavan.batchmanager.data.firestore.BatchFireStore
import com.renlavan.batchmanager.data.firestore.DeathsFireStore
import com.renlavan.batchmanager.data.firestore.EggsFireStore
import com.renlavan.batchmanager.data.firestore.ExpensesFireStore
import com.renlavan.batchmanager.data.firestore.FarmFireStore
import com.renlavan.batchmanager.data.firestore.FeedsFireStore
import com.renlavan.batchmanager.data.firestore.SalesFireStore
import com.renlavan.batchmanager.data.firestore.UserFireStore
import com.renlavan.batchmanager.data.firestore.VaccinationFireStore
import com.renlavan.batchmanager.data.firestore.WaterFirestore
import com.renlavan.batchmanager.data.firestore.WeightFireStore
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.data.local.BatchLocalDataSource
import com.renlavan.batchmanager.data.local.DeathLocalDataSource
import com.renlavan.batchmanager.data.local.EggsLocalDataSource
import com.renlavan.batchmanager.data.local.ExpenseCategoriesLocalDataSource
import com.renlavan.batchmanager.data.local.ExpenseLocalDataSource
import com.renlavan.batchmanager.data.local.FarmLocalDataSource
import com.renlavan.batchmanager.data.local.FeedsLocalDataSource
import com.renlavan.batchmanager.data.local.SalesLocalSource
import com.renlavan.batchmanager.data.local.StatisticsLocalDataSource
import com.renlavan.batchmanager.data.local.UserLocalDataSource
import com.renlavan.batchmanager.data.local.VaccinationLocalDataSource
import com.renlavan.batchmanager.data.local.WaterLocalDataSource
import com.renlavan.batchmanager.data.local.WeightLocalDataSource
import com.renlavan.batchmanager.data.remote.UserEndPoints
import com.renlavan.batchmanager.data.remote.UserRemoteDataSource
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.DeathRepository
import com.renlavan.batchmanager.data.repository.EggsRepository
import com.renlavan.batchmanager.data.repository.ExpenseCategoriesRepository
import com.renlavan.batchmanager.data.repository.ExpensesLiveRepository
import com.renlavan.batchmanager.data.repository.FarmRepository
import com.renlavan.batchmanager.data.repository.FeedsRepository
import com.renlavan.batchmanager.data.repository.SalesLiveRepository
import com.renlavan.batchmanager.data.repository.UserRepository
import com.renlavan.batchmanager.data.repository.VaccinationRepository
import com.renlavan.batchmanager.data.repository.VaccinationScheduleRepository
import com.renlavan.batchmanager.data.repository.WaterRepository
import com.renlavan.batchmanager.data.repository.WeightRepository
import com.renlavan.batchmanager.utils.executors.AppExecutors

/**
 * Hands out the repositories, each over the document store and the device's database. The
 * database is built once from the first context given; later calls may pass null.
 */
object RepositoryUtils {

    /**
     * One AppExecutors is shared by every local source that takes executors. FarmLocalDataSource
     * takes none.
     */
    private val executors = AppExecutors()

    /**
     * Every getter calls this, so each request asks AppDatabase.getInstance again before fetching
     * its DAO.
     */
    private fun database(context: Context?) = AppDatabase.getInstance(context)

    /**
     * The document store comes first and the local source second. The expenses, feeds, sales,
     * water and weight getters pass them the other way round, so the order must match each
     * repository's getInstance. Sync.syncAll also builds a BatchLocalDataSource through this same
     * getInstance over batchDao.
     */
    fun getBatchRepo(context: Context?): BatchRepository = BatchRepository.getInstance(
        BatchFireStore(), BatchLocalDataSource.getInstance(executors, database(context).batchDao())
    )

    fun getDeathRepo(context: Context?): DeathRepository = DeathRepository.getInstance(
        DeathsFireStore(), DeathLocalDataSource.getInstance(executors, database(context).deathDao())
    )

    fun getEggsRepo(context: Context?): EggsRepository = EggsRepository.getInstance(
        EggsFireStore(), EggsLocalDataSource.getInstance(executors, database(context).eggsDao())
    )

    /**
     * This getter and getExpensesLiveRepo both use ExpensesFireStore, each call making its own
     * instance.
     */
    fun getExpenseCategoryRepo(context: Context?): ExpenseCategoriesRepository = ExpenseCategoriesRepository.getInstance(
        ExpensesFireStore(), ExpenseCategoriesLocalDataSource.getInstance(executors, database(context).expenseCategoryDao())
    )

    /**
     * The local source comes first here. ExpenseLocalDataSource is also one of the stores
     * Sync.syncAll sends to the backend.
     */
    fun getExpensesLiveRepo(context: Context?): ExpensesLiveRepository = ExpensesLiveRepository.getInstance(
        ExpenseLocalDataSource.getInstance(executors, database(context).expenseDao()), ExpensesFireStore()
    )

    /**
     * FarmLocalDataSource.getInstance takes only the DAO, with no executors.
     */
    fun getFarmRepo(context: Context?): FarmRepository = FarmRepository.getInstance(
        FarmFireStore(), FarmLocalDataSource.getInstance(database(context).farmDao())
    )

    /**
     * Feeds, water and weight build their local sources with a plain constructor rather than
     * getInstance, and pass the DAO before the executors.
     */
    fun getFeedsRepo(context: Context?): FeedsRepository = FeedsRepository.getInstance(
        FeedsLocalDataSource(database(context).feedsDao(), executors), FeedsFireStore()
    )

    /**
     * The local source comes first. SalesLocalSource is the third store that Sync.syncAll syncs.
     */
    fun getSalesLiveRepo(context: Context?): SalesLiveRepository = SalesLiveRepository.getInstance(
        SalesLocalSource.getInstance(executors, database(context).salesDao()), SalesFireStore()
    )

    /**
     * Built from the same arguments as getVaccinationRepo: VaccinationFireStore plus
     * VaccinationLocalDataSource over vaccinationDao. Only the repository class differs.
     */
    fun getScheduleRepo(context: Context?): VaccinationScheduleRepository = VaccinationScheduleRepository.getInstance(
        VaccinationFireStore(), VaccinationLocalDataSource.getInstance(executors, database(context).vaccinationDao())
    )

    /**
     * No repository wraps this one: the statistics local source itself is returned as the
     * StatisticsDataSource. ExportFragment builds its view model from it.
     */
    fun getStatisticsDataSource(context: Context?): StatisticsDataSource =
        StatisticsLocalDataSource.getInstance(executors, database(context).statisticsDao())

    /**
     * ApiUtils.init must have run before this call. Its lazy Retrofit reads a lateinit context,
     * and reading that context before init throws. This is the only getter with three sources:
     * local, remote end points and document store.
     */
    fun getUserRepo(context: Context?): UserRepository = UserRepository.getInstance(
        UserLocalDataSource.getInstance(database(context).userDao(), executors),
        UserRemoteDataSource.getInstance(ApiUtils.getEndPoints(UserEndPoints::class.java) as UserEndPoints),
        UserFireStore()
    )

    fun getVaccinationRepo(context: Context?): VaccinationRepository = VaccinationRepository.getInstance(
        VaccinationFireStore(), VaccinationLocalDataSource.getInstance(executors, database(context).vaccinationDao())
    )

    fun getWaterRepository(context: Context?): WaterRepository = WaterRepository.getInstance(
        WaterLocalDataSource(database(context).waterDao(), executors), WaterFirestore()
    )

    fun getWeightRepository(context: Context?): WeightRepository = WeightRepository.getInstance(
        WeightLocalDataSource(database(context).weightDao(), executors), WeightFireStore()
    )
}
