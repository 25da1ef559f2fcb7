/*
 * Maps role names to permissions: Admin may create, edit and delete, Worker may only create, and
 * every role, unknown strings included, may read. Matching is exact, so a differently cased role
 * gets only read access.
 */
package com.renlavan.batchmanager.utils

object UserRoles {
    const val USER_ADMIN = "Admin"
    const val USER_WORKER = "Worker"
    const val USER_GUEST = "Guest"
    const val USER_OWNER = "Owner"

    fun canCreate(role: String): Boolean {
        return when (role) {
            USER_ADMIN, USER_WORKER -> true
            else -> false
        }
    }

    fun canEdit(role: String): Boolean {
        return when (role) {
            USER_ADMIN -> true
            else -> false
        }
    }

    fun canDelete(role: String): Boolean {
        return when (role) {
            USER_ADMIN -> true
            else -> false
        }
    }

    fun canRead(role: String): Boolean {
        return when (role) {
            else -> true
        }
    }
}
