/*
 * Shows a full-screen form for a schedule's title and description, and reports the result to an
 * OnSubmitSchedule listener. Callers set the listener with setListener and, to edit, call edit
 * with the current values; edit stores them and, if the view already exists, fills the inputs
 * directly, otherwise onViewCreated fills them later. Having stored values is what shows the
 * delete button and enables delete. Submit and delete only notify the listener; only cancel and
 * the toolbar close button dismiss the dialog.
 */
package com.renlavan.batchmanager.ui.components

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.renlavan.batchmanager.R

class ScheduleInputDialog : DialogFragment(), View.OnClickListener {

    private  var mListener: OnSubmitSchedule? = null
    private  var mTitle: String? = null
    private  var mDescription: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which onCreate guarantees;
        // STYLE_NO_TITLE leaves the toolbar as the only header.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.schedule_input_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).title = context?.getString(R.string.new_schedule)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_action_close)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })

        view.findViewById<Button>(R.id.schedule_submit).setOnClickListener(this)
        view.findViewById<Button>(R.id.schedule_cancel).setOnClickListener(this)
        view.findViewById<Button>(R.id.schedule_delete).setOnClickListener(this)


        if (mTitle != null) {
            view.findViewById<EditText>(R.id.schedule_title_input).setText(mTitle)
        }

        if (mDescription != null) {
            view.findViewById<EditText>(R.id.schedule_description_input).setText(mDescription)
        }

        // A non-null value from edit marks an existing schedule, so delete becomes available; for
        // a new one the button keeps its layout visibility.
        if (mDescription != null || mTitle != null) {
            //show delete button
            view.findViewById<Button>(R.id.schedule_delete).visibility = View.VISIBLE
        }

    }

    /**
     * Description is checked first, and if it is blank after trimming, the title is never read.
     * Both fields must be non-blank, so title "Morning" with description " " fails.
     */
    private fun isDataValid(): Boolean {
        val description = view?.findViewById<EditText>(R.id.schedule_description_input)?.text?.toString()?.trim { it <= ' ' }
        return if (!TextUtils.isEmpty(description)) {
            val title = view?.findViewById<EditText>(R.id.schedule_title_input)?.text.toString().trim { it <= ' ' }
            !TextUtils.isEmpty(title)
        } else {
            false
        }
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            // Sized in onStart, once the dialog's window exists, so the form fills the screen in
            // both directions.
            dialog.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.schedule_cancel -> {
                dismiss()
            }
            R.id.schedule_submit -> {
                // Trimmed values are sent; nothing happens when either field is blank or no
                // listener is set, and the dialog stays open either way.
                if (isDataValid() && mListener != null) {
                    val title = this.view?.findViewById<EditText>(R.id.schedule_title_input)?.text.toString().trim { it <= ' ' }

                    val description = this.view?.findViewById<EditText>(R.id.schedule_description_input)?.text.toString().trim { it <= ' ' }
                    mListener?.submit(title, description)
                }
            }
            R.id.schedule_delete ->{
                // Delete fires only for a dialog opened through edit, and only with a listener
                // set.
                if((mTitle != null || mDescription != null) && mListener != null) {
                    mListener?.delete()
                }
            }
        }
    }


    /**
     * An interface for handling the callback of the schedule input dialog
     */
    interface OnSubmitSchedule {
        fun submit(title: String, description: String)
        fun delete()
    }

    fun setListener(listener: OnSubmitSchedule) {
        mListener = listener
    }

    fun edit(title: String, description: String) {
        mTitle = title
        mDescription = description
        // Before onCreateView the view is null, so only the stored fields change, and
        // onViewCreated applies them.
        if (view?.findViewById<EditText>(R.id.schedule_description_input) != null) {
            view?.findViewById<EditText>(R.id.schedule_description_input)?.setText(description)

            //show delete button
            view?.findViewById<Button>(R.id.schedule_delete)?.visibility = View.VISIBLE

        }

        if (view?.findViewById<EditText>(R.id.schedule_title_input) != null) {
            view?.findViewById<EditText>(R.id.schedule_title_input)?.setText(title)

            //show delete button
            view?.findViewById<Button>(R.id.schedule_delete)?.visibility = View.VISIBLE
        }
    }
}
