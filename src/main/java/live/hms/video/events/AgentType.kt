/*
 * Pairs each agent type with a fixed lowercase name, such as react-native.
 */
package live.hms.video.events

enum class AgentType(val serverName: String) {
    ANDROID_NATIVE("android"),
    FLUTTER("flutter"),
    REACT_NATIVE("react-native");
}
