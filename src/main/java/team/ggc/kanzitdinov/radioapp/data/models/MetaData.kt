/*
 * Derives display text from a song name, using a fixed label when it is empty or "-".
 */
package team.ggc.kanzitdinov.radioapp.data.models

data class MetaData(val songName: String = "") {

    val show = if (songName == "" || songName.trim() == "-") "Прямой эфир" else songName

}
