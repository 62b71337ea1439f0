/*
 * Shared Boolean LiveData singleton; values posted anywhere reach all active observers.
 */
package com.scholar.common.livedata

import androidx.lifecycle.MutableLiveData

object UdiStateLiveData : MutableLiveData<Boolean>()
