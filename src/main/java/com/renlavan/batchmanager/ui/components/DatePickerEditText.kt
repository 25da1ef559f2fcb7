/*
 * A read-only field that holds a date as year-month-day with zero-padded month and day, set to
 * today's date at creation, and changed only through the platform date picker dialog. A tap parses
 * the current text into the dialog's starting date, onDateSet writes the picked date back in the
 * same format, and closing the dialog runs isValid, which reports a rejected value to the error
 * listener given through setOnErrorListener.
 */
package com.renlavan.batchmanager.ui.components

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.DatePicker
import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.utils.Validator
import java.util.Calendar

class DatePickerEditText : TextInputEditText, View.OnClickListener, DatePickerDialog.OnDateSetListener, ValidatorEditText {
    private val mCalendar = Calendar.getInstance()
    private var mListener: ValidatorEditText.ErrorListener? = null
    /**
     * Pads the day to two digits, so the 7th becomes "07" and the 12th stays "12".
     */
    private val day: String = if (mCalendar.get(Calendar.DAY_OF_MONTH) > 9) mCalendar.get(Calendar.DAY_OF_MONTH).toString() else "0" + mCalendar.get(
        Calendar.DAY_OF_MONTH
    )
    /**
     * Calendar.MONTH is zero-based, so one is added before padding: index 2 gives "03".
     */
    private val month: String = if (mCalendar.get(Calendar.MONTH) + 1 > 9) (mCalendar.get(Calendar.MONTH) + 1).toString() + "" else "0" + (mCalendar.get(Calendar.MONTH) + 1)
    /**
     * Built once per instance, so the starting text is the date the view was created.
     */
    private val today: String = mCalendar.get(Calendar.YEAR).toString() + "-" + month + "-" + day

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.isClickable = true
        this.setOnClickListener(this)
        // Without focus the field never opens a keyboard, and a tap goes to the click listener,
        // which opens the picker.
        this.isFocusable = false

        setText(today)
        setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_action_calendar,
            0
        )
    }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.isClickable = true
        this.setOnClickListener(this)
        this.isFocusable = false

        setText(today)
    }

    override fun onClick(view: View) {
        // Clears any shown error before the picker opens; the dismiss listener below may show one
        // again.
        mListener?.onRemoveError()
        var year: Int
        var monthIndex: Int
        var dayOfMonth: Int
        val date = text.toString()
        val parts = date.trim().split("-")
        // Falls back to the calendar's current date when the text does not split into three parts,
        // as with empty text.
        year = if (parts.size == 3) parts[0].toInt() else mCalendar.get(Calendar.YEAR)
        // Turns the stored one-based month back into the dialog's zero-based index: text ending
        // "-03-07" gives index 2 and day 7.
        monthIndex = if (parts.size == 3) parts[1].toInt() - 1 else mCalendar.get(Calendar.MONTH)
        dayOfMonth = if (parts.size == 3) parts[2].toInt() else mCalendar.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(
            context,
            this,
            year,
            monthIndex,
            dayOfMonth
        )

        // Runs whether a date was picked or the dialog was cancelled, so the value is checked
        // after every opening.
        dialog.setOnDismissListener {
            isValid()
        }
        dialog.show()
    }

    /**
     * monthIndex is zero-based; the padding matches the starting text, so the parse in onClick
     * reads this output back unchanged.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, monthIndex: Int, dayOfMonth: Int) {
        val monthOfYear = monthIndex + 1
        var day = dayOfMonth.toString()
        var month = monthOfYear.toString()
        day = if (dayOfMonth > 9) dayOfMonth.toString() else "0$day"
        month = if (monthOfYear > 9) monthOfYear.toString() else "0$month"
        setText(year.toString() + "-" + month + "-" + day)
    }

    override fun isValid(): Boolean {
        var valid = true
        if (!Validator.isValidWord(text!!.toString().trim())) {
            mListener?.onShowError("Please select a Date")
            valid = false
        }
        return valid
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        mListener = listener
    }

}
