package evbetra.app.speakerlouder90.models

/** An equalizer preset row: a built-in one, or the user's own when [isCustom]. */
data class CustomSound(val eqName: String, val isCustom: Boolean)
