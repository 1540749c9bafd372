package app.voice

/**
 * UserDetail - Data class untuk informasi detail user
 */
data class UserDetail(
    val id: Int,
    val username: String,
    val fullName: String?,
    val noWhatsapp: String?,
    val kota: String?,
    val provinsi: String?,
    val role: String,
    val status: String,
    val avatar: String,
    val deviceStatus: String,
)
