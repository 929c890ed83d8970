/*
 * Sound pads: each slot holds one interleaved stereo clip, and trigger() plays it once from the
 * start, mixed into the master by the audio thread. Slots are loaded, fired and cleared from the
 * UI thread, so clips and play positions live in atomic arrays.
 */
package com.dev.broadcaststudio.audio

import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicReferenceArray

class EffectPads(count: Int) {
    private val clips = AtomicReferenceArray<FloatArray?>(count)
    // Next frame to play per slot; -1 while the slot is silent.
    private val pos = AtomicIntegerArray(IntArray(count) { -1 })

    fun load(slot: Int, pcm: FloatArray) { clips.set(slot, pcm) }

    fun trigger(slot: Int) { if (clips.get(slot) != null) pos.set(slot, 0) }

    fun clear(slot: Int) { pos.set(slot, -1); clips.set(slot, null) }

    /** Adds every playing pad, scaled by [gain], to [frames] frames of L and R. */
    fun mixInto(L: FloatArray, R: FloatArray, frames: Int, gain: Float) {
        for (s in 0 until clips.length()) {
            val start = pos.get(s)
            if (start < 0) continue
            var p = start
            val clip = clips.get(s)
            if (clip == null) { pos.set(s, -1); continue }
            val total = clip.size / 2
            var i = 0
            while (i < frames && p < total) {
                L[i] += clip[p * 2] * gain
                R[i] += clip[p * 2 + 1] * gain
                i++; p++
            }
            // A trigger or clear that arrived meanwhile wins over this update.
            pos.compareAndSet(s, start, if (p >= total) -1 else p)
        }
    }
}
