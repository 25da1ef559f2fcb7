/*
 * Drives the screen that manages a batch's member list. It loads the batch's BatchUser records
 * from BatchRepository, shows them, and adds, re-roles or removes members, reloading the list
 * after each successful change. Adding by email first looks up the account through UserRepository
 * and then writes the membership, while employee entries are written directly. The presenter is
 * itself the callback for list loads and removals, so its onDataLoaded, onEmptyData, onError and
 * onDataItemLoaded serve both flows. Each list load also checks that the owner is a member and, if
 * not, writes an Owner entry and reloads.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.UserRepository
import com.renlavan.batchmanager.ui.AddUserContract
import java.util.Calendar
import java.util.UUID

class AddUserPresenter(
        private val mBatchId: String,
        private val ownerId: String,
        private val mRepository: BatchRepository,
        private val userRepository: UserRepository,
        private val mView: AddUserContract.View)
    : AddUserContract.Presenter,
        BaseDataSource.DataLoadCallback<BatchUser>,
        BaseDataSource.DataItemCallback<String> {

    /**
     * The last list received from the repository, read by checkForOwner and getUsers. It is empty
     * until the first onDataLoaded, and onEmptyData leaves it unchanged.
     */
    private var users: List<BatchUser>

    init {
        users = ArrayList()
        // Registering here means the view has its presenter as soon as construction ends, before
        // start is called.
        mView.setPresenter(this)
    }

    override fun addUser(user: String, role: String, type: String, extra: String) {

        // Only the exact string "pbm_user" picks the email lookup. Any other type, including an
        // empty one, treats user as an employee id and extra as the display name.
        if (type == "pbm_user")
            addUserByEmail(user, role)
        else
            addUserFromEmployees(user, role, extra)
    }

    override fun addUserByEmail(email: String, role: String) {

        if (mView.isActive)
            mView.showProgress(true)

        // This is a two-step async chain: the lookup's onSuccess starts the repository write, and
        // only that write's callbacks hide the progress shown above.
        userRepository.getUserByEmail(email, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) {
                // The new membership gets a random UUID as its own id, plus the looked-up
                // account's id and name, the requested role, the email in the extra slot, the
                // signed-in user as addedBy and the current time as a date string.
                val batchUser = BatchUser(UUID.randomUUID().toString(), mBatchId,
                        user!!.id, user.name, role, user.email, PreferenceUtils.userId,
                        Calendar.getInstance().time.toString())

                mRepository.addUser(batchUser, object : BaseDataSource.DataItemCallback<String> {
                    override fun onDataItemLoaded(data: String) {

                        if (mView.isActive) {
                            mView.showProgress(false)
                            mView.showSuccessMessage(user.name + " has been added!")
                            loadBatchUsers(mBatchId, false)
                        }
                    }

                    override fun onDataItemNotAvailable() {
                        if (mView.isActive) {
                            mView.showProgress(false)
                            mView.showError("User not found with email " + email)
                        }
                    }

                    override fun onError(message: String) {
                        if (mView.isActive) {
                            mView.showProgress(false)
                            mView.showError(message)
                        }
                    }
                })
            }

            override fun onError(message: String) {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.showError(message)
                }
            }
        })
    }

    /**
     * Employee entries skip any lookup: employeeId becomes the userId, extra becomes the name, and
     * the fixed string "Employee" fills the slot that holds the email for email-added members. No
     * progress is shown on this path, and a not-available reply does nothing.
     */
    override fun addUserFromEmployees(employeeId: String, role: String, extra: String) {
        val user = BatchUser(UUID.randomUUID().toString(), mBatchId,
                employeeId, extra, role, "Employee", PreferenceUtils.userId,
                Calendar.getInstance().time.toString())

        mRepository.addUser(user, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {
                if (mView.isActive) {
                    mView.showSuccessMessage(extra + " has been added!")
                    loadBatchUsers(mBatchId, false)
                }
            }

            override fun onDataItemNotAvailable() {}

            override fun onError(message: String) {
                if (mView.isActive) {
                    mView.showError(message)
                }
            }
        })
    }

    override fun changeRole(user: BatchUser, role: String) {

        // Every field is copied except role, so the rebuilt record keeps the same id as the one
        // being changed.
        val updatedUser = BatchUser(user.id, user.batchId, user.userId, user.name, role,
                user.extra, user.addedBy, user.date)

        mRepository.updateBatchUser(updatedUser, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
                if (mView.isActive) {
                    mView.showSuccessMessage("Done!")
                    loadBatchUsers(mBatchId)
                }
            }

            override fun onDataItemNotAvailable() {}

            override fun onError(message: String) {
                if (mView.isActive)
                    mView.showError(message)
            }
        })
    }

    override fun removeUser(user: BatchUser) {
        // The presenter is passed as the callback, so a successful removal lands in
        // onDataItemLoaded below, which reports it and reloads.
        mRepository.removeUser(user, this)
    }

    override fun leave(userId: String) {
        if (mView.isActive)
            mView.showProgress(true)

        // The caller's own membership record is fetched first, because removeUser takes the full
        // BatchUser rather than a user id.
        mRepository.getBatchUser(mBatchId, userId, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
                // The removal's outcome arrives later through this presenter's callbacks.
                // Meanwhile the view is sent to the batch list straight away.
                mRepository.removeUser(data, this@AddUserPresenter)

                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.showBatches()
                }
            }

            override fun onDataItemNotAvailable() {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.showError("User not found")
                }
            }

            override fun onError(message: String) {
                if (mView.isActive) {
                    mView.showProgress(false)
                    mView.showError(message)
                }
            }
        })
    }

    override fun chooseSource() {
        if (mView.isActive)
            mView.showSourceChooser()
    }

    override fun chooseFromEmployees() {

    }

    override fun addByEmail() {
        if (mView.isActive)
            mView.showEmailDialog()
    }

    override fun loadBatchUsers(batchId: String) {
        if (mView.isActive)
            mView.showProgress(true)

        mRepository.getBatchUsers(batchId, this)
    }

    override fun applyPermissions(role: String) {
        if (mView.isActive) {
            mView.applyPermissions(role)
            // When the signed-in user is the batch owner, the leave button is hidden in addition
            // to the role permissions.
            if (ownerId == PreferenceUtils.userId)
                mView.hideLeaveButton()
        }
    }

    override fun start() {
        loadBatchUsers(mBatchId, true)
    }

    /**
     * When showProgress is true, progress is shown here as well. The one-argument overload shows progress
     * anyway whenever the view is active.
     */
    internal fun loadBatchUsers(batchId: String, showProgress: Boolean) {

        if (showProgress && mView.isActive)
            mView.showProgress(true)

        loadBatchUsers(batchId)
    }

    /**
     * The list is cached before checkForOwner runs, because that check reads users rather than
     * data.
     */
    override fun onDataLoaded(data: List<BatchUser>) {

        users = data

        if (mView.isActive) {
            mView.showProgress(false)
            mView.showBatchUsers(data)
        }

        checkForOwner()
    }

    // Makes sure the batch owner is listed among the batch users
    private fun checkForOwner() {
        // This keeps the last entry whose userId equals ownerId. Only whether any entry matches
        // affects the result.
        var user: BatchUser? = null
        users
                .filter { it.userId == ownerId }
                .forEach { user = it }

        if (user == null)
            // Creating the owner ends in a reload, which runs this check again. Once the reloaded
            // list contains the owner, no further entry is written.
            createOwner()
    }

    private fun createOwner() {
        userRepository.getUserById(ownerId, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) {

                // The owner entry always gets the role "Owner", but it records the signed-in user,
                // not the owner, as the one who added it.
                val batchUser = BatchUser(UUID.randomUUID().toString(), mBatchId,
                        user!!.id, user.name, "Owner", user.email, PreferenceUtils.userId,
                        Calendar.getInstance().time.toString())

                mRepository.addUser(batchUser, object : BaseDataSource.DataItemCallback<String> {
                    override fun onDataItemLoaded(data: String) {
                        loadBatchUsers(mBatchId, false)
                    }

                    // If the lookup or the write fails, nothing is reported, and the list stays
                    // without an owner entry until the next load.
                    override fun onDataItemNotAvailable() {}

                    override fun onError(message: String) {}
                })
            }

            override fun onError(message: String) {}
        })
    }

    /**
     * An empty batch still gets the owner check. Because users is not reset here, the check sees
     * the previous list, or the initial empty list on a first load.
     */
    override fun onEmptyData() {
        if (mView.isActive) {
            mView.showProgress(false)
            mView.showNoUsers()
        }
        checkForOwner()
    }

    /**
     * This is shared by list loads and removals. It leaves any progress indicator as it was.
     */
    override fun onError(message: String) {
        if (mView.isActive)
            mView.showError(message)
    }

    /**
     * Reached only through removeUser and leave, since the add and change-role calls use their own
     * anonymous callbacks.
     */
    override fun onDataItemLoaded(data: String) {
        if (mView.isActive) {
            mView.showSuccessMessage("User has been removed!")
            loadBatchUsers(mBatchId)
        }
    }

    override fun onDataItemNotAvailable() {

    }

    /**
     * Returns the userId of each cached member in list order, keeping duplicates. The result is
     * empty before the first load.
     */
    fun getUsers(): List<String> {

        val ids = ArrayList<String>()
        users.forEach {
            ids.add(it.userId)
        }

        return ids
    }
}
