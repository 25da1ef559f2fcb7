/*
 * An empty ViewModel subclass with no fields or methods of its own.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.ViewModel

class FarmViewModel : ViewModel()
