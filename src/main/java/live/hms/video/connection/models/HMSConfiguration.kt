/*
 * Converts the init config's ICE servers into a WebRTC RTCConfiguration; with no rtcConfiguration
 * the server list is empty.
 */
package live.hms.video.connection.models

import live.hms.video.signal.init.InitConfig
import org.webrtc.PeerConnection

/**
 * Builds the peer connections' configuration from the init config.
 */
internal object HMSConfiguration {

    fun from(initConfig: InitConfig): PeerConnection.RTCConfiguration {
        val iceServers = initConfig.rtcConfiguration?.iceServers.orEmpty().map { server ->
            PeerConnection.IceServer.builder(server.urls).apply {
                // Credentials are set only when given, so a server without them keeps the
                // builder's defaults.
                server.userName?.let { setUsername(it) }
                server.password?.let { setPassword(it) }
            }.createIceServer()
        }
        return PeerConnection.RTCConfiguration(iceServers)
    }
}
