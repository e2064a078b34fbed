package ro.zenrofen.app

/**
 * One entry of the in-app inbox, as NotificationStore stores it.
 */
data class AppNotificationItem(
    val id: Long,
    val title: String,
    val message: String,
    val type: String,
    val createdAt: Long,
    val isRead: Boolean
)
