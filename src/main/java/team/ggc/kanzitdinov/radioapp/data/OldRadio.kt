/*
 * Radio record with defaults id 0 and index 1; name and url are fixed.
 */
package team.ggc.kanzitdinov.radioapp.data

data class OldRadio(var id: Int = 0, var index: Int = 1, val name: String, var imageUrl: String, val url: String)
