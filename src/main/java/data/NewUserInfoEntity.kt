package data

/** The signed-in user in the server's answers (Gson). */
class NewUserInfoEntity(
    var id: String = "",
    var token: String = "",
    var phone: String = "",
    var wx: String = "",
    var name: String = "",
    var head_img: String = ""
)
