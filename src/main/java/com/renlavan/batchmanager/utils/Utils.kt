/*
 * Holds shared string constants such as the default status and the base file path name.
 */
package com.renlavan.batchmanager.utils

object Utils {
    const val WHATSAPP_LINK: String = "https://chat.whatsapp.com/ExampleGroupInvite"

    const val DEFAULT_STATUS: String = "normal"
    const val BASE_FILE_PATH: String = "Batch Manager"
}
