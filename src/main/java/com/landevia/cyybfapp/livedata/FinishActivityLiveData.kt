package com.landevia.cyybfapp.livedata

import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

/** What MainActivity passes to the page's showPanel. */
object FinishActivityLiveData : MutableLiveData<JSONObject>()
