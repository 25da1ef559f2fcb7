/*
 * Room access to vaccination schedules, their vaccinations and the per-batch checks, plus one
 * column of batches. Links are plain id columns: a vaccination names its schedule in scheduleId, a
 * schedule names its farm in farmId, and a check pairs a batchId with a vaccinationId. Each delete
 * query names a single table. deleteSchedule's query does not touch vaccinations;
 * deleteScheduleVaccinations removes those.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.renlavan.batchmanager.data.models.Vaccination;
import com.renlavan.batchmanager.data.models.VaccinationCheck;
import com.renlavan.batchmanager.data.models.VaccinationSchedule;

import java.util.List;

/**
 * Vaccination schedules of a farm, the vaccinations of each schedule and the checks a batch makes
 * against them (one per vaccination).
 */
@Dao
public interface VaccinationDao {

    /**
     * Sorted by the age column, smallest first.
     */
    @Query("SELECT * FROM vaccinations WHERE scheduleId = :scheduleId ORDER BY age")
    List<Vaccination> listVaccinations(String scheduleId);

    @Query("SELECT * FROM vaccinations WHERE id = :id")
    Vaccination getVaccination(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertVaccination(Vaccination vaccination);

    @Update
    void updateVaccination(Vaccination vaccination);

    @Query("DELETE FROM vaccinations WHERE id = :id")
    void deleteVaccination(String id);

    /**
     * Has no filter, so it empties the vaccinations of every schedule and farm.
     */
    @Query("DELETE FROM vaccinations")
    void deleteAllVaccinations();

    @Query("SELECT * FROM vaccination_checks WHERE batchId = :batchId")
    List<VaccinationCheck> listChecks(String batchId);

    /**
     * REPLACE on the primary key lets the same check be stored again without a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCheck(VaccinationCheck check);

    /**
     * Matching both keys removes one vaccination's check and keeps the batch's others;
     * deleteChecks clears them all.
     */
    @Query("DELETE FROM vaccination_checks WHERE batchId = :batchId AND vaccinationId = :vaccinationId")
    void deleteCheck(String batchId, String vaccinationId);

    @Query("DELETE FROM vaccination_checks WHERE batchId = :batchId")
    void deleteChecks(String batchId);

    @Query("SELECT * FROM vaccination_schedules WHERE farmId = :farmId")
    List<VaccinationSchedule> listSchedules(String farmId);

    @Query("SELECT * FROM vaccination_schedules WHERE id = :id")
    VaccinationSchedule getSchedule(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSchedule(VaccinationSchedule schedule);

    @Update
    void updateSchedule(VaccinationSchedule schedule);

    @Query("DELETE FROM vaccination_schedules WHERE id = :id")
    void deleteSchedule(String id);

    @Query("DELETE FROM vaccinations WHERE scheduleId = :scheduleId")
    void deleteScheduleVaccinations(String scheduleId);

    /**
     * Leaves the vaccinations of those schedules in place.
     */
    @Query("DELETE FROM vaccination_schedules WHERE farmId = :farmId")
    void deleteSchedules(String farmId);

    /**
     * Writes the column directly, with no Batch loaded, so LiveData reading batches re-emits with
     * the new schedule.
     */
    @Query("UPDATE batches SET vaccinationSchedule = :scheduleId WHERE id = :batchId")
    void setBatchSchedule(String batchId, String scheduleId);
}
