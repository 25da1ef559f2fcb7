/*
 * Collects a new batch of birds from a form, checks it, and passes the cleaned values to a
 * presenter for saving. Reading the fields and validating them happen together in isFormValid.
 * That getter fills the private string fields, which save() then converts and hands to the
 * presenter, so those fields are only meaningful after isFormValid has run. The presenter arrives
 * through setPresenter and must be set before onResume starts it. It talks back through the View
 * methods, which prefill fields, report results or record the first expense.
 */
package com.renlavan.batchmanager.fragments.batch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.fragments.BaseFragment
import com.renlavan.batchmanager.ui.BatchFromContract
import com.renlavan.batchmanager.ui.components.BatchTypePicker
import com.renlavan.batchmanager.ui.components.DatePickerEditText
import com.renlavan.batchmanager.ui.components.ValidatorEditText
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.Validator

/**
 * Main UI for the Batch screen.
 */
class BatchFormFragment : BaseFragment(), BatchFromContract.View {
	/**
	 * Stays null until setPresenter runs; onResume and save() dereference it with !!, so they
	 * throw if no presenter was set.
	 */
	private var mPresenter: BatchFromContract.Presenter? = null

	/**
	 * Snapshot of the form that isFormValid fills: trimmed text, with defaults substituted for
	 * supplier and age, so it can differ from what the fields show.
	 */
	private var mDate: String? = null
	private var mName: String? = null
	private var mSupplier: String? = null
	private var mType: String? = null
	private var mQuantity: String? = null
	private var mAge: String? = null
	private var mRate: String? = null

	override val isActive: Boolean
		get() = isAdded

	/**
	 * Each read re-reads every field into the snapshot and puts error text on the label of each
	 * required field that fails; it checks every field rather than stopping at the first failure.
	 */
	private val isFormValid: Boolean
		get() {
			var isValid = true

			// trim { it <= ' ' } strips spaces and all control characters at both ends of the
			// text.
			mName = requireView().findViewById<EditText>(R.id.batch_input_name).text.toString().trim { it <= ' ' }
			mSupplier = requireView().findViewById<EditText>(R.id.batch_input_supplier).text.toString().trim { it <= ' ' }
			// The !! throws if the picker's text is null.
			mType = requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).text!!.toString().trim { it <= ' ' }
			mDate = requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).text!!.toString().trim { it <= ' ' }
			mRate = requireView().findViewById<EditText>(R.id.batch_input_rate).text.toString().trim { it <= ' ' }
			mQuantity = requireView().findViewById<EditText>(R.id.batch_input_quantity).text.toString().trim { it <= ' ' }
			mAge = requireView().findViewById<EditText>(R.id.batch_input_age).text.toString().trim { it <= ' ' }

			if (!Validator.isValidWord(mName)) {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_name).error = "Please add a batch name."
				isValid = false
			}

			// Supplier is optional: a failing value is replaced instead of blocking the save.
			if (!Validator.isValidWord(mSupplier)) {
				mSupplier = "Unknown Supplier"
			}

			if (!requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).isValid) {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_type).error = "Please select the breed of chicken."
				isValid = false
			}

			if (!Validator.isValidNumber(mQuantity)) {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_quantity).error = "Please add the number of birds received."
				isValid = false
			}

			// Age is optional too; for example a blank age becomes "1" and the form can still
			// pass.
			if (!Validator.isValidNumber(mAge)) {
				mAge = "1"
			}

			// No label text is set here; the date picker reports its own message through the
			// listener registered in prepareValidation.
			if (!requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).isValid) {
				isValid = false
			}

			// An empty rate, one that is not a number once cleaned as save() cleans it, or one that
			// parses to exactly zero, is rejected.
			if (mRate!!.isEmpty() || (Currency.cleanNumbers(mRate!!).toFloatOrNull() ?: 0f) == 0f) {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_rate).error = "Invalid amount"
				isValid = false
			}

			return isValid
		}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_batch_form, container, false)
	}

	override fun onViewCreated(view: View,
	                           savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)


		// Must run after the view exists, because it looks up children through requireView().
		prepareValidation()

		requireView().findViewById<Button>(R.id.batch_save_btn).setOnClickListener{save()}
		requireView().findViewById<Button>(R.id.batch_cancel_btn).setOnClickListener { close() }
	}

	private fun prepareValidation() {

		// Sends the picker's validation messages to the TextInputLayout that wraps it, and clears
		// that label when the picker removes the error.
		requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).setOnErrorListener(object : ValidatorEditText.ErrorListener {
			override fun onShowError(error: String) {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_date).error = error
			}

			override fun onRemoveError() {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_date).error = null
			}
		})

		// activity!! throws if the fragment is not attached to an activity at this point.
		requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).setFragmentManager(activity!!.supportFragmentManager)
		requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).setOnErrorListener(object : ValidatorEditText.ErrorListener {
			override fun onShowError(error: String) {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_type).error = error
			}

			override fun onRemoveError() {
				requireView().findViewById<TextInputLayout>(R.id.batch_label_type).error = null
			}
		})
	}

	override fun onResume() {
		super.onResume()
		mPresenter!!.start()
	}

	internal fun save() {
		if (isFormValid) {
			// parseInt relies on isValidNumber having accepted the quantity. The rate goes through
			// the same cleanNumbers call that validation used. Age is passed on as text.
			mPresenter!!.saveBatch(mDate!!, mName!!, mSupplier!!, Integer.parseInt(mQuantity!!),
				Currency.cleanNumbers(mRate!!).toDouble(), mType!!, mAge!!)
		}
	}

	private fun close() {
		activity!!.finish()
	}

	override fun showEmptyBatchError() {
		// The snackbar is anchored to the date field's view.
		Snackbar.make(requireView().findViewById(R.id.batch_input_date), "Not found", Snackbar.LENGTH_LONG).show()
	}

	override fun showBatchList() {
		// Finishes the host activity after the toast, so the form closes once the save is
		// confirmed.
		Toast.makeText(context, "Saved", Toast.LENGTH_LONG).show()
		activity!!.finish()
	}

	override fun setDate(date: String) {
		requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).setText(date)
	}

	override fun setName(name: String) {
		requireView().findViewById<EditText>(R.id.batch_input_name).setText(name)
	}

	override fun setQuantity(quantity: String) {
		requireView().findViewById<EditText>(R.id.batch_input_quantity).setText(quantity)
	}

	override fun setRate(rate: String) {
		requireView().findViewById<EditText>(R.id.batch_input_rate).setText(rate)
	}

	override fun setSupplier(supplier: String) {
		requireView().findViewById<EditText>(R.id.batch_input_supplier).setText(supplier)
	}

	override fun setType(type: String) {
		requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).setText(type)
	}

	override fun setAge(age: String) {
		requireView().findViewById<EditText>(R.id.batch_input_age).setText(age)
	}

	override fun setPresenter(presenter: BatchFromContract.Presenter) {
		mPresenter = presenter
	}

	override fun createInitialExpense(batchId: String, date: String, quantity: Int, rate: Double) {
		// The purchase of the birds is the batch's first expense. Its id comes from the batch, as
		// both the local and the remote save report the new batch.
		RepositoryUtils.getExpensesLiveRepo(context).create(Expense(id = "$batchId-purchase", batchId = batchId,
			farmId = PreferenceUtils.getFarmId(), date = date, category = "Birds", description = "$quantity birds",
			amount = (quantity * rate).toFloat()))
	}

	companion object {

		fun newInstance(): BatchFormFragment {
			// The arguments bundle is empty; this class never reads it.
			val args = Bundle()
			val fragment = BatchFormFragment()
			fragment.arguments = args
			return fragment
		}
	}
}
