/*
 * A minimal contract shared by presenters: a single start entry point.
 */
package com.renlavan.batchmanager.presenters

interface BasePresenter {

    fun start()
}
