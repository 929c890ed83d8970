/*
 * Key selector that returns a track's id, typed Any, for list keys.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.Track

internal val TrackIdKey: (Track) -> (Any) = { t -> t.id }
