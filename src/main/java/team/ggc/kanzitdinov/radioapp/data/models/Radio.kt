/*
 * Radio station record whose id, imageUrl, url and position can be reassigned.
 */
package team.ggc.kanzitdinov.radioapp.data.models

data class Radio(
    var id: Int,
    val name: String,
    var imageUrl: String,
    var url: String,
    var position: Int
)
