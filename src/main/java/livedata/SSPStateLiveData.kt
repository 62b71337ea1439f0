/*
 * A single process-wide Boolean LiveData instance shared across components.
 */
package livedata

import androidx.lifecycle.MutableLiveData

object SSPStateLiveData : MutableLiveData<Boolean>()
