/*
 * Lists the three layers an HMSSimulcastLayerDefinition can name.
 */
package live.hms.video.media.settings

enum class HMSLayer {
    /**
     * Reordering these entries changes their ordinals and comparison order.
     */
    LOW, MEDIUM, HIGH
}
