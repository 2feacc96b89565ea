// Stand-in for Firebase A/B Testing's component and registrar (named in the manifest): what Remote Config asks for.
package com.google.firebase.abt.component

import com.google.firebase.abt.FirebaseABTesting
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar

/** One FirebaseABTesting per origin service, as Remote Config asks for it by name. */
class AbtComponent {
    private val instances = HashMap<String, FirebaseABTesting>()

    @Synchronized
    fun get(originService: String): FirebaseABTesting = instances.getOrPut(originService) { FirebaseABTesting(originService) }
}

class AbtRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> =
        listOf(Component.builder(AbtComponent::class.java).factory { AbtComponent() }.build())
}
