/*
 * One app-wide Int LiveData, shared by every poster and observer.
 */
package livedata

import androidx.lifecycle.MutableLiveData

object HotStartLiveData : MutableLiveData<Int>()
