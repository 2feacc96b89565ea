package evbetra.app.speakerlouder90.models

/** An audio file from MediaStore; [uri] is its content uri. */
data class AudioDetailsModel(val id: Long, val title: String, val artist: String, val duration: Long, val uri: String)
