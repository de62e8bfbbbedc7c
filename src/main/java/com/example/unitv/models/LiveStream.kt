/*
 * Carries the numeric stream id passed to PlayerManager.playChannel.
 */
package com.example.unitv.models

data class LiveStream(val streamId: Int)
