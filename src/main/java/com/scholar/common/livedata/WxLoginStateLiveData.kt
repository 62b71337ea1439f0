/*
 * Shared LiveData carrying a whole KueResponse, status and raw body together.
 */
package com.scholar.common.livedata

import androidx.lifecycle.MutableLiveData
import com.scholar.common.repository.http.okhttp.KueResponse

object WxLoginStateLiveData : MutableLiveData<KueResponse>()
