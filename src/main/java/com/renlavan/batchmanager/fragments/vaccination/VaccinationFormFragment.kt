/*
 * Shows a vaccination entry form whose fields a presenter can fill through the setters, and which
 * sends the entered values back to that presenter when saved. The presenter must be supplied
 * through setPresenter before onResume runs, because onResume and save dereference it with !!.
 * Saving copies the trimmed inputs into the m-fields and reports errors on the labels. It then
 * decides the vaccine and interval values, hands everything to saveVaccination and finishes the
 * host activity.
 */
package com.renlavan.batchmanager.fragments.vaccination

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.VaccinationFromContract
import com.renlavan.batchmanager.utils.Validator
import kotlinx.android.synthetic.main.fragment_vaccination_form.*

class VaccinationFormFragment : BaseFragment(), VaccinationFromContract.View {

    // Stays null until setPresenter is called; onResume and save throw if it is still null.
    private var mPresenter: VaccinationFromContract.Presenter? = null
    private var mIsRecurrent: Boolean = false

    // edit text
    private var mMethod: String? = null
    private var mAge: String? = null
    private var mThenEvery :String? = null
    private var mInfection: String? = null
    private var mVaccine: String? = null


    override fun isActive(): Boolean {
        return isAdded
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vaccination_form, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ticking or unticking the box only changes whether the interval inputs are visible (see
        // check).
        is_recurrent_input.setOnCheckedChangeListener { _, isChecked -> check(isChecked) }
        vaccination_save_btn.setOnClickListener { save() }
        vaccination_cancel_btn.setOnClickListener{close()}
    }

    override fun onResume(){
        super.onResume()
        // Runs on every resume, so the presenter's start is called again each time the form comes
        // back into view.
        mPresenter!!.start()
    }

    private fun isFormValid() :Boolean {
        // Only ever flips to false, and every check still runs, so all invalid fields show their
        // errors together.
        var result = true

        // Trimming removes every character up to and including space, so "  12\n" becomes "12".
        mVaccine = vaccination_input_vaccine.text!!.toString().trim { it <= ' ' }
        mAge = vaccination_input_age.text!!.toString().trim { it <= ' ' }
        mMethod = vaccination_input_method.text!!.toString().trim { it <= ' ' }
        mInfection = vaccination_input_diease.text!!.toString().trim { it <= ' ' }
        mThenEvery = vaccination_input_then.text!!.toString().trim { it <= ' ' }

        // Disease, age and method are the only fields that can make the form invalid.
        if (!Validator.isValidWord(mInfection.toString())){
            result = false
            vaccination_label_disease.error = "Please add a disease."
        }
        if (!Validator.isValidNumber(mAge.toString())){
            result = false
            vaccination_label_age.error = "Please add the age of vaccination"
        }
        if (!Validator.isValidWord(mMethod.toString())){
            result = false
            vaccination_label_method.error = "Please add a vaccination method."
        }

        // Recurrent needs the checkbox ticked and an interval that passes the number check;
        // otherwise the interval is saved as empty and non-recurrent.
        if(!is_recurrent_input.isChecked || !Validator.isValidNumber(mThenEvery.toString())){
            mThenEvery = ""
            mIsRecurrent = false
        } else{
            mIsRecurrent = true
        }
        // An invalid vaccine does not block saving; the value sent becomes "none".
        if(!Validator.isValidWord(mVaccine.toString())){
            mVaccine = "none"
        }
    return  result
    }

    internal fun save() {
        // The m-fields are only refreshed inside isFormValid, so the presenter always gets the
        // values just read from the inputs. On failure the activity stays open with the label
        // errors shown.
        if (isFormValid()){
            mPresenter!!.saveVaccination(
                    mAge, mThenEvery, mInfection, mVaccine, mMethod, mIsRecurrent
            )
            activity!!.finish()
        }
    }

    internal fun close(){
        activity!!.finish()
    }

    // Only shows or hides the interval inputs; isFormValid reads the box for the saved flag.
    internal fun check (isChecked : Boolean){
        when (isChecked){
            true-> recurrent_inputs.visibility=View.VISIBLE
            false -> recurrent_inputs.visibility = View.GONE
        }
    }

    override fun setVaccine(name: String) {
        vaccination_input_vaccine.setText(name)
    }

    override fun setDisease(disease: String) {
        vaccination_input_diease.setText(disease)
    }

    override fun setThenEvery(every: String){
        // A non-empty interval ticks the box, which fires the listener set in onViewCreated and
        // shows the interval inputs. An empty one unticks it and hides them.
        is_recurrent_input.isChecked = every.isNotEmpty()
        vaccination_input_then.setText(every)
    }
    override fun setMethod(method: String) {
        vaccination_input_method.setText(method)
    }

    override fun setAge(age: String){
        vaccination_input_age.setText(age)
    }

    override fun setDescription(description: String) {

    }

    override fun setPresenter(presenter: VaccinationFromContract.Presenter) {
        mPresenter = presenter
    }

    override fun showVaccinationList() {
    }

    override fun showEmptyVaccinationError() {
    }

    override fun setFrom(from: String) {
    }

    companion object {
        /**
         * The arguments bundle is attached but left empty.
         */
        fun newInstance() : VaccinationFormFragment{
            val fragment = VaccinationFormFragment()
            val args = Bundle()
            fragment.arguments=args
            return fragment
        }
    }
}
