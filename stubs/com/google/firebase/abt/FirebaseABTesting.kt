// Stand-in for Firebase A/B Testing (its served AAR holds no classes): only what Remote Config calls.
package com.google.firebase.abt

/** Keeps the experiments that Remote Config last activated. */
class FirebaseABTesting(val originService: String) {
    var experiments: List<Map<String, String>> = emptyList()
        private set

    @Throws(AbtException::class)
    fun replaceAllExperiments(replacementExperiments: List<Map<String, String>>) {
        experiments = ArrayList(replacementExperiments)
    }
}

class AbtException(message: String) : Exception(message)
