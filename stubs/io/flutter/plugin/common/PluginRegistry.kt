// Stand-in for the Flutter engine's older plugin registry, which no registry serves: the registrar that
// the v1 host hands to a plugin's registerWith.
package io.flutter.plugin.common

import android.content.Context

interface PluginRegistry {
    /**
     * Flutter's Registrar also offers activity and more.
     */
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun context(): Context
    }
}
