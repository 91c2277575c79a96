// Stand-in for the Flutter engine's method call, which no registry serves: a method name and its arguments.
package io.flutter.plugin.common

/**
 * Flutter's MethodCall also offers argument lookup by key; this one does not.
 */
class MethodCall(val method: String, val arguments: Any?)
