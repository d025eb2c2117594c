/*
 * Single-field model that holds a promotion value as a String.
 */
package team.ggc.kanzitdinov.radioapp.data.models

data class Promotion(
        val isPromoteDisney: String = ""
)
