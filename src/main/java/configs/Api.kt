package configs

/** The paths of the app's server that the app calls, relative to Constants.BASE_URL. */
object Api {
    const val TOURIST_LOGIN = "/outer/uncheck/auth/login/temp"
}
