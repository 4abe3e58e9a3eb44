/*
 * Answers the Equalizer's default-parameter queries by reading the parameter id from the first int
 * of the request and, when eight bytes or more are present, the band index from the second.
 * Replies are packed in native byte order as the framework expects: the level range and band
 * levels as shorts, and centre frequencies as one int. Any other parameter goes to Robolectric's
 * own shadow.
 */
package evbetra.app.speakerlouder90

import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/**
 * Robolectric's Equalizer reports a level range of [0, 0], centre frequencies of 0 and no band
 * levels. This one reports what a phone's 5-band equalizer does, on its "Normal" preset, until
 * the app sets otherwise.
 */
@Implements(Equalizer::class)
class DeviceEqualizerShadow : ShadowEqualizer() {

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // The duplicate keeps the caller's buffer position and order unchanged while the id and
        // band are read by absolute index.
        val bytes = parameter.duplicate().order(ByteOrder.nativeOrder())
        // A band of -1 means the request holds only a parameter id, as the level-range query does.
        val band = if (bytes.remaining() >= 8) bytes.getInt(4) else -1
        return when (bytes.getInt(0)) {
            Equalizer.PARAM_LEVEL_RANGE -> Optional.of(shorts(LEVEL_LOW, LEVEL_HIGH))
            // The reply is the Normal preset level for the band, in millibels.
            Equalizer.PARAM_BAND_LEVEL -> Optional.of(shorts(NORMAL_PRESET_LEVELS[band]))
            Equalizer.PARAM_CENTER_FREQ -> Optional.of(
                ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, CENTER_FREQUENCIES_MHZ[band])
            )
            else -> super.getDefaultParameter(parameter)
        }
    }

    /**
     * Each value is written at byte offset 2 × i, so two values fill four bytes.
     */
    private fun shorts(vararg values: Short): ByteBuffer {
        val buffer = ByteBuffer.allocate(2 * values.size).order(ByteOrder.nativeOrder())
        values.forEachIndexed { i, v -> buffer.putShort(2 * i, v) }
        return buffer
    }

    companion object {
        const val LEVEL_LOW: Short = -1500
        /**
         * A range of -1500 to 1500 millibels is what the tests see as a seek bar of 3000 steps.
         */
        const val LEVEL_HIGH: Short = 1500
        val NORMAL_PRESET_LEVELS = shortArrayOf(300, 0, 0, 0, 300)
        /**
         * Millihertz: 60_000 is 60 Hz, and 14_000_000 is 14 kHz.
         */
        val CENTER_FREQUENCIES_MHZ = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)
    }
}
