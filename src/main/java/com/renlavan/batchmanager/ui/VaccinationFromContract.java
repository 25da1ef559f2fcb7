package com.renlavan.batchmanager.ui;

import com.renlavan.batchmanager.presenters.BasePresenter;

/**
 * The form that adds a vaccination to a schedule or edits one. Java, so that the view's
 * isActive() is also read as a property and the form may pass its fields as nullable strings.
 */
public interface VaccinationFromContract {

    interface View {

        boolean isActive();

        void setPresenter(Presenter presenter);

        void setVaccine(String name);

        void setDisease(String disease);

        void setThenEvery(String every);

        void setMethod(String method);

        void setAge(String age);

        void setDescription(String description);

        void setFrom(String from);

        void showVaccinationList();

        void showEmptyVaccinationError();
    }

    interface Presenter extends BasePresenter {

        void saveVaccination(String age, String thenEvery, String infection, String vaccine, String method,
                             boolean recurrent);

        void deleteVaccination(String vaccinationId);

        void populateVaccination();
    }
}
