/*
 * Renders PCM buffers for the configured press and release styles ahead of time, skipping NONE.
 */
package app.voice

import app.voice.RogerBeepGenerator.Companion.cacheStyle

fun preloadBeepCache(generator: RogerBeepGenerator) {
    val none = RogerBeepType.NONE
    if (generator.settings.stylePTTDown != none) generator.cacheStyle(generator.settings.stylePTTDown)
    if (generator.settings.stylePTTUp != none) generator.cacheStyle(generator.settings.stylePTTUp)
}
