/*
 * Process-wide Boolean LiveData singleton; any component can post to it or observe it.
 */
package com.scholar.common.livedata

import androidx.lifecycle.MutableLiveData

object ReloadWebLiveData : MutableLiveData<Boolean>()
