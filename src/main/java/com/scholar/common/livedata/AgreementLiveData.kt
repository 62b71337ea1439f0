/*
 * A single shared Boolean LiveData object, the same instance for every observer.
 */
package com.scholar.common.livedata

import androidx.lifecycle.MutableLiveData

object AgreementLiveData : MutableLiveData<Boolean>()
