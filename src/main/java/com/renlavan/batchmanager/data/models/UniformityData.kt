/*
 * Pairs a date string with a data string; both can be reassigned after creation.
 */
package com.renlavan.batchmanager.data.models

data class UniformityData(

    var date: String,
    var data: String

)
