/*
 * Describes one track's expected and current layer, read from JSON by the Gson field names, with
 * degradation flags; the two computed properties turn each Layer into the matching
 * HMSSimulcastLayer on every access.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

import live.hms.video.media.settings.HMSSimulcastLayer

data class TrackForLayerUpdate(
    @SerializedName("expected_layer")
    val expectedLayer: Layer,
    @SerializedName("current_layer")
    val currentLayer: Layer,
    @SerializedName("track_id")
    val trackId: String,
    @SerializedName("subscriber_degraded")
    val subscriberDegraded: Boolean = false,
    @SerializedName("publisher_degraded")
    val publisherDegraded: Boolean = false
) {

    val expectedSimulcastLayer: HMSSimulcastLayer
        get() = getSimulcastLayer(this.expectedLayer)

    val currentSimulcastLayer: HMSSimulcastLayer
        get() = getSimulcastLayer(this.currentLayer)

    private fun getSimulcastLayer(layer: Layer): HMSSimulcastLayer {
        // There is no else branch, so the code only compiles while every Layer case is mapped
        // here.
        return when (layer) {
            Layer.none -> HMSSimulcastLayer.NONE
            Layer.low -> HMSSimulcastLayer.LOW
            Layer.medium -> HMSSimulcastLayer.MEDIUM
            Layer.high -> HMSSimulcastLayer.HIGH
        }
    }
}
