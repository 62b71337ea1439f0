/*
 * One app-wide Boolean LiveData; every poster and observer shares this instance.
 */
package com.scholar.common.livedata

import androidx.lifecycle.MutableLiveData

object AdSwitchLiveData : MutableLiveData<Boolean>()
