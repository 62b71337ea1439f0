package selviria.device

import com.scholar.common.Kue
import configs.Constants
import configs.sp
import java.util.UUID

object Device {
    /** A stable id for this install: made once, kept in GLOBAL_SP. */
    @JvmStatic
    fun getNewDeviceId(): String {
        val sp = Kue.kue.sp
        return sp.getString("NEW_DEVICE_ID", null) ?: UUID.randomUUID().toString().replace("-", "")
            .also { sp.edit().putString("NEW_DEVICE_ID", it).apply() }
    }

    @JvmStatic
    fun getQID(): String = Constants.QID.ifEmpty { Constants.DEFAULT_QID }
}
