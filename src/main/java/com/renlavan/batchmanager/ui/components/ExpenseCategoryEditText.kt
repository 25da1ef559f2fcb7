/*
 * A read-only field whose value is picked from a dialog listing saved expense categories; the host
 * must call setFragmentManager first, or a tap opens nothing. A tap creates a new
 * ExpenseCategoryDialog, gives it a listener that writes the picked name into the field and closes
 * it, shows it, then attaches a dismiss check. The dialog asks the repository for all categories
 * when it is created and shows their names in name order. It saves a new category from its input
 * on the add button or the Done key, deletes one on a long press, and reloads the list after
 * either change. When it is dismissed, the field reports text that Validator rejects to its error
 * listener.
 */
package com.renlavan.batchmanager.ui.components

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.data.ExpenseCategoriesDataSource
import com.renlavan.batchmanager.data.models.ExpenseCategory
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.ExpenseCategoriesRepository
import com.renlavan.batchmanager.data.utils.RepositoryUtils
import com.renlavan.batchmanager.utils.KeyBoard
import com.renlavan.batchmanager.utils.Validator

class ExpenseCategoryEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), View.OnClickListener, ValidatorEditText {

    private var mListener: ValidatorEditText.ErrorListener? = null
    /**
     * Stays null until setFragmentManager is called; while it is null, a tap clears the error and
     * shows nothing.
     */
    private var fragmentManager: FragmentManager? = null

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        mListener = listener
    }

    class ExpenseCategoryDialog : DialogFragment(), ExpenseCategoriesDataSource.CategoriesLoadCallback {
        private var newCategoryInput: EditText? = null
        private var adapter: OptionsAdapter? = null
        /**
         * Used to map list positions back to category objects; getCategories sorts this same list
         * in place, so positions line up with the adapter's rows.
         */
        private var categories: List<ExpenseCategory>? = null
        private var mCategoryRepository: ExpenseCategoriesRepository? = null
        private var dismissListener: DialogInterface.OnDismissListener? = null

        private var mListener: OnOptionItemClicked? = null

        override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.options_list_view, parent, false)
            val list = rootView.findViewById<ListView>(R.id.options_list)
            newCategoryInput = rootView.findViewById(R.id.new_category_input)
            list.adapter = adapter

            list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                mListener!!.onItem(categories!![position].name)
            }
            // Deletes at once, with no confirmation. Returning true consumes the press, so the
            // item click does not also fire and fill the field.
            list.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
                mCategoryRepository!!.deleteCategory(categories!![position].id)
                mCategoryRepository!!.getAllCategories(this)
                return@OnItemLongClickListener true
            }

            rootView.findViewById<View>(R.id.expense_category_add_btn).setOnClickListener {
                saveCategory()
            }

            dialog?.setTitle("Select category")
            newCategoryInput!!.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveCategory()
                }
                // Returning false lets the editor's default handling of the action go on after the
                // save.
                return@setOnEditorActionListener false
            }
            newCategoryInput!!.imeOptions = EditorInfo.IME_ACTION_DONE
            newCategoryInput!!.isSingleLine = true
            return rootView
        }

        // The fragment's own dismiss handling runs first, then the field's listener, unless the
        // dialog only goes with its screen (as on a rotation, when the field's views are gone).
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            if (isResumed) dismissListener?.onDismiss(dialog)
        }

        private fun saveCategory() {
            val name = newCategoryInput!!.text.toString().trim()
            // Blank or whitespace-only input is ignored; "  Feed " is saved as "Feed".
            if (TextUtils.isEmpty(name)) return

            mCategoryRepository!!.saveCategory(ExpenseCategory(name, 0, PreferenceUtils.getFarmId()))
            newCategoryInput!!.setText(null)
            mCategoryRepository!!.getAllCategories(this)
            KeyBoard.hideSoftKeyboard(activity!!)
            newCategoryInput!!.clearFocus()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The adapter starts empty here, before onCreateView attaches it to the list;
            // onCategoriesLoaded fills it.
            adapter = OptionsAdapter(activity, arrayOf())
            mCategoryRepository = RepositoryUtils.getExpenseCategoryRepo(context)
            mCategoryRepository!!.getAllCategories(this)
            // Recreated by the system (after a rotation) without its field's listener: it closes,
            // and a tap on the field opens a new one.
            if (mListener == null) dismiss()
        }

        private fun getCategories(categories: MutableList<ExpenseCategory>): Array<String> {
            // String.compareTo compares character codes, so this order is case-sensitive: "Zinc"
            // sorts before "feed".
            categories.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.name) })
            val strings = mutableListOf<String>()
            for (category in categories) strings.add(category.name)
            return strings.toTypedArray()
        }

        /**
         * Keeps the repository's list itself, which getCategories then sorts, so clicks and
         * deletes index the same order the adapter shows.
         */
        override fun onCategoriesLoaded(categories: MutableList<ExpenseCategory>) {
            this.categories = categories
            adapter!!.addItems(getCategories(categories))
        }

        /**
         * Leaves the previous list and adapter contents as they are.
         */
        override fun onCategoriesNotAvailable() {}

        fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            mListener = listener
        }

        interface OnOptionItemClicked {
            fun onItem(item: String)
        }

        fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
            dismissListener = onDismissListener
        }
    }

    init {

        this.isClickable = true
        this.setOnClickListener(this)
        this.isFocusable = false

        setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.ic_action_drop_down,
            0
        )
    }

    override fun onClick(view: View) {
        mListener?.onRemoveError()
        // A fresh dialog on every tap, so its listeners always point at this field.
        val dialog = ExpenseCategoryDialog()
        dialog.setOnOptionItemClickListener(object : ExpenseCategoryDialog.OnOptionItemClicked {
            override fun onItem(item: String) {
                // The text is set before dismiss is called, so the dismiss check below already
                // sees the picked name.
                setText(item)
                dialog.dismiss()
            }
        })
        fragmentManager?.let {
            dialog.show(it, "")
            // Attached after show; the dismiss listener is consulted only while the dialog is
            // resumed, per the dialog's onDismiss.
            dialog.setOnDismissListener {
                if (mListener != null)
                    // Also runs when the dialog is closed without a pick, so an empty field shows
                    // the error then.
                    if (!Validator.isValidWord(text!!.toString().trim()))
                        mListener!!.onShowError("Please select a category.")
            }
        }
    }

    override fun isValid(): Boolean {
        var valid = true
        // Same check as on dismiss but with a different message; it returns the result so a form
        // can check all its fields together.
        if (!Validator.isValidWord(text!!.toString().trim())) {
            mListener?.onShowError("Invalid Category")
            valid = false
        }
        return valid
    }

    fun setFragmentManager(manager: FragmentManager) {
            fragmentManager = manager
    }
}
