package live.hms.video.media.settings

/**
 * Pairs a resolution with the simulcast tier it is sent at.
 */
data class HMSSimulcastLayerDefinition(
    val resolution: HMSVideoResolution,
    /**
     * For N-layers in the simulcast specification, the layer-index can be [HMSLayer.LOW], [HMSLayer.HIGH] & [HMSLayer.MEDIUM]
     */
    val layer: HMSLayer,
)
