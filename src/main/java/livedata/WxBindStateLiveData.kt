/*
 * Shared LiveData singleton that carries whole KueResponse objects.
 */
package livedata

import androidx.lifecycle.MutableLiveData
import com.scholar.common.repository.http.okhttp.KueResponse

object WxBindStateLiveData : MutableLiveData<KueResponse>()
