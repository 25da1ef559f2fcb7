/*
 * Declares an empty FileProvider subclass that inherits all its behavior unchanged.
 */
package com.renlavan.batchmanager.utils

import androidx.core.content.FileProvider

class ExportFIleProvider: FileProvider()
