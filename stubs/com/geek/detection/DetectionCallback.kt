/* Stand-in for the risk detection SDK's callback (com.geek.detection), which no registry serves. */
package com.geek.detection

interface DetectionCallback {
    fun getQid(): String
    fun getInternalQid(): String
    fun getOAID(): String
    fun getUdi(): String
    fun isUserAgreed(): Boolean
    fun getImei(): String
    fun getAndroidId(): String
    fun onEvaluateValueChanged(value: Float)
}
