package evbetra.app.speakerlouder90.models

/** An app with a launcher; [state] is whether the floating bubble shows over it. */
data class InstalledApp(val appName: String, val packageName: String, var state: Boolean)
