package com.renlavan.batchmanager.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

open class BaseActivity : AppCompatActivity() {

    protected fun addFragment(fragment: Fragment, frameId: Int) {
        // add() keeps any fragment already in the frame, so calling this twice on one frame stacks
        // both.
        supportFragmentManager.beginTransaction().add(frameId,fragment).commit()

    }

    /**
     * Replaces the fragment in the frame [frameId]
     * @param fragment fragment replacing the old fragment
     */
    protected fun replaceFragment(fragment: Fragment, frameId: Int) {
        // Unlike add(), replace() removes every fragment currently in the frame first.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(frameId,fragment).commit()
    }
}
