/*
 * Immutable value for one chat message: sender, text and creation-time string.
 */
package ro.zenrofen.app

data class ChatMessage(
    val id: Long,
    val sender: String,
    val message: String,
    val createdAt: String
)
