/*
 * Computes a batch's figures in SQL. Methods returning LiveData re-run whenever a table they read
 * changes. The plain methods from findBatch on run once on the calling thread and return a
 * snapshot. Daily series group rows by the date text and order by it, so a day with several
 * entries becomes one point. Sales and expenses skip status 'deleted'; deaths, eggs, feeds, water
 * and weight are read with no status filter.
 */
package com.renlavan.batchmanager.data.local.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;

import com.renlavan.batchmanager.data.models.Batch;
import com.renlavan.batchmanager.data.models.BatchCount;
import com.renlavan.batchmanager.data.models.EggCount;
import com.renlavan.batchmanager.data.models.EntryItem;
import com.renlavan.batchmanager.data.models.Expense;
import com.renlavan.batchmanager.data.models.Sale;
import com.renlavan.batchmanager.data.models.UniformityData;
import com.renlavan.batchmanager.data.models.exports.DeathExport;
import com.renlavan.batchmanager.data.models.exports.EggsExport;
import com.renlavan.batchmanager.data.models.exports.FeedsExport;
import com.renlavan.batchmanager.data.models.exports.WaterExport;
import com.renlavan.batchmanager.data.models.exports.WeightExport;

import java.util.List;

/**
 * The figures of a batch, summed from its stored records. Feeds are in kg and water in litres;
 * the daily series give feeds in gm and water in ml per bird, weight in gm per bird (weights are
 * stored in kg). A series has one entry per recorded date, oldest first.
 */
@Dao
public interface StatisticsDao {

    /**
     * IFNULL keeps a batch whose status is NULL, which a bare != would drop. No matching batch
     * emits null.
     */
    @Query("SELECT * FROM batches WHERE id = :batchId AND IFNULL(status, '') != 'deleted'")
    LiveData<Batch> getBatch(String batchId);

    /**
     * Alive is what the batch started with less its deaths.
     */
    @Query("SELECT quantity - IFNULL(SUM(deaths.count), 0) AS remaining, IFNULL(SUM(deaths.count), 0) AS dead, "
            + "IFNULL(SUM(deaths.count), 0) * 100.0 / quantity AS mortalityRate "
            + "FROM batches LEFT JOIN deaths ON deaths.batchId = batches.id WHERE batches.id = :batchId GROUP BY batches.id")
    LiveData<BatchCount> getBatchCount(String batchId);

    /**
     * Sums every date of the batch; damage is reported beside total and not taken off it.
     */
    @Query("SELECT IFNULL(SUM(eggs), 0) AS total, IFNULL(SUM(damage), 0) AS damage FROM eggs WHERE batchId = :batchId")
    LiveData<EggCount> getEggCount(String batchId);

    /**
     * Only rows whose item is exactly 'Birds' count, and their quantity is summed rather than
     * their value.
     */
    @Query("SELECT IFNULL(SUM(quantity), 0) FROM sales WHERE batchId = :batchId AND item = 'Birds' AND status != 'deleted'")
    LiveData<Integer> getSold(String batchId);

    /**
     * The subquery finds the latest date, then every feed row of that day is summed, so entries of
     * 30 and 20 kg give 50. With no rows, MAX is NULL, nothing matches and IFNULL gives 0.
     */
    @Query("SELECT IFNULL(SUM(quantity), 0) FROM feeds WHERE batchId = :batchId "
            + "AND date = (SELECT MAX(date) FROM feeds WHERE batchId = :batchId)")
    LiveData<Float> getLastFeedsTotal(String batchId);

    @Query("SELECT IFNULL(SUM(quantity), 0) FROM water WHERE batchId = :batchId "
            + "AND date = (SELECT MAX(date) FROM water WHERE batchId = :batchId)")
    LiveData<Float> getLastWaterTotal(String batchId);

    /**
     * Eggs of the last recorded day per hundred birds.
     */
    @Query("SELECT IFNULL(SUM(eggs) * 100.0 / MAX(count), 0) FROM eggs WHERE batchId = :batchId "
            + "AND date = (SELECT MAX(date) FROM eggs WHERE batchId = :batchId)")
    LiveData<Float> getEggsPercentage(String batchId);

    @Query("SELECT IFNULL(SUM(amount), 0) FROM expenses WHERE batchId = :batchId AND status != 'deleted'")
    LiveData<Float> totalExpenses(String batchId);

    @Query("SELECT IFNULL(SUM(quantity), 0) FROM water WHERE batchId = :batchId")
    LiveData<Float> totalWater(String batchId);

    @Query("SELECT IFNULL(SUM(quantity), 0) FROM feeds WHERE batchId = :batchId")
    LiveData<Float> totalFeeds(String batchId);

    @Query("SELECT IFNULL(SUM(rate * quantity), 0) FROM sales WHERE batchId = :batchId AND status != 'deleted'")
    LiveData<Float> totalSales(String batchId);

    /**
     * The average of the weights of the last weighing day.
     */
    @Query("SELECT IFNULL(AVG(weight), 0) * 1000 FROM weight WHERE batchId = :batchId "
            + "AND date = (SELECT MAX(date) FROM weight WHERE batchId = :batchId)")
    LiveData<Float> averageWeight(String batchId);

    /**
     * IFNULL makes a batch without expenses cost 0. The divisor is the starting quantity, not the
     * birds alive, and * 1.0 keeps the division real. Example: 25000 over 500 birds gives 50.0.
     */
    @Query("SELECT IFNULL((SELECT SUM(amount) FROM expenses WHERE batchId = :batchId AND status != 'deleted'), 0) * 1.0 / quantity "
            + "FROM batches WHERE id = :batchId")
    LiveData<Float> costPerBird(String batchId);

    @Query("SELECT date AS x, SUM(count) AS y FROM deaths WHERE batchId = :batchId GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> deaths(String batchId);

    @Query("SELECT date AS x, SUM(rate * quantity) AS y FROM sales WHERE batchId = :batchId AND status != 'deleted' GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> sales(String batchId);

    /**
     * Example: 60 kg fed on a day to 1200 birds gives 60 * 1000.0 / 1200 = 50 gm per bird.
     */
    @Query("SELECT date AS x, SUM(quantity) * 1000.0 / MAX(batchCount) AS y FROM feeds WHERE batchId = :batchId GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> dailyFeeding(String batchId);

    @Query("SELECT date AS x, SUM(amount) AS y FROM expenses WHERE batchId = :batchId AND status != 'deleted' GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> dailyExpenses(String batchId);

    /**
     * Example: 120 litres on a day for 1200 birds gives 100 ml per bird.
     */
    @Query("SELECT date AS x, SUM(quantity) * 1000.0 / MAX(batchCount) AS y FROM water WHERE batchId = :batchId GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> dailyWater(String batchId);

    @Query("SELECT date AS x, AVG(weight) * 1000 AS y FROM weight WHERE batchId = :batchId GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> dailyAverageWeight(String batchId);

    @Query("SELECT date AS x, SUM(eggs) AS y FROM eggs WHERE batchId = :batchId GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> dailyEggs(String batchId);

    /**
     * The same per-day ratio as getEggsPercentage, with one point for each date.
     */
    @Query("SELECT date AS x, SUM(eggs) * 100.0 / MAX(count) AS y FROM eggs WHERE batchId = :batchId GROUP BY date ORDER BY date")
    LiveData<List<EntryItem>> dailyHenDay(String batchId);

    /**
     * The weights of each weighing day, newest day first, comma separated.
     */
    @Query("SELECT date, GROUP_CONCAT(weight) AS data FROM weight WHERE batchId = :batchId GROUP BY date ORDER BY date DESC")
    LiveData<List<UniformityData>> weightUniformity(String batchId);

    /* Export: the same records, read once. */

    @Query("SELECT * FROM batches WHERE id = :batchId AND IFNULL(status, '') != 'deleted'")
    Batch findBatch(String batchId);

    /**
     * GROUP_CONCAT joins the day's comments with a comma and a space into cause, skipping NULL
     * comments.
     */
    @Query("SELECT date, SUM(count) AS count, GROUP_CONCAT(comment, ', ') AS cause FROM deaths WHERE batchId = :batchId GROUP BY date ORDER BY date")
    List<DeathExport> deathExports(String batchId);

    /**
     * gpb is the figure dailyFeeding charts, exported together with the day's bird count and total
     * kg.
     */
    @Query("SELECT date, MAX(batchCount) AS count, SUM(quantity) AS total, SUM(quantity) * 1000.0 / MAX(batchCount) AS gpb "
            + "FROM feeds WHERE batchId = :batchId GROUP BY date ORDER BY date")
    List<FeedsExport> feedsExports(String batchId);

    @Query("SELECT date, AVG(weight) * 1000 AS avg FROM weight WHERE batchId = :batchId GROUP BY date ORDER BY date")
    List<WeightExport> weightExports(String batchId);

    /**
     * Carries count and total only; the per-bird ml is not computed for this export.
     */
    @Query("SELECT date, MAX(batchCount) AS count, SUM(quantity) AS total FROM water WHERE batchId = :batchId GROUP BY date ORDER BY date")
    List<WaterExport> waterExports(String batchId);

    @Query("SELECT * FROM expenses WHERE batchId = :batchId AND status != 'deleted' ORDER BY date")
    List<Expense> expenses(String batchId);

    @Query("SELECT * FROM sales WHERE batchId = :batchId AND status != 'deleted' ORDER BY date")
    List<Sale> saleList(String batchId);

    @Query("SELECT date, SUM(eggs) AS eggs, MAX(count) AS count, SUM(damage) AS damage FROM eggs WHERE batchId = :batchId GROUP BY date ORDER BY date")
    List<EggsExport> eggsExports(String batchId);
}
