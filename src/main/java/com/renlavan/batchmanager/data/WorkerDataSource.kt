/*
 * A data-source interface that declares no members, so implementers owe nothing.
 */
package com.renlavan.batchmanager.data

interface WorkerDataSource {
}
