package com.renlavan.batchmanager.ui;

import com.renlavan.batchmanager.data.models.VaccinationSchedule;
import com.renlavan.batchmanager.presenters.BasePresenter;

import java.util.List;

/**
 * The farm's vaccination schedules, and which one a batch uses. Java, so that the view's
 * isActive() is also read as a property.
 */
public interface VaccinationScheduleContract {

    interface View {

        boolean isActive();

        void setPresenter(Presenter presenter);

        void showSchedules(List<VaccinationSchedule> vaccinationSchedules);

        void showNoSchedules();

        void showScheduleError(String errorMsg);

        void showLoadingSchedules(boolean active);

        void showAddSchedule();
    }

    interface Presenter extends BasePresenter {

        void saveSchedule(String title, String description);

        void updateSchedule(VaccinationSchedule schedule);

        void refresh();

        void useSchedule(VaccinationSchedule vaccinationSchedule);

        void removeSchedule(String id);

        void deleteSchedule(VaccinationSchedule schedule);
    }
}
