// Stand-in for the YouTube Android Player API, which no registry serves. It keeps only what
// PostFragment calls, under the names it calls them; its player renders nothing and keeps what it
// was given, so the post screen runs and tests can see what it handed the player.
package com.google.android.youtube.player

import androidx.fragment.app.Fragment

interface YouTubePlayer {
  /** Loads and plays the video. */
  fun loadVideo(videoId: String)

  /** A flag that PostFragment sets to false before the style; the stand-in only keeps it. */
  fun b(flag: Boolean)

  /** Cues the video without playing it. */
  fun cueVideo(videoId: String)

  fun setPlayerStyle(style: PlayerStyle)

  fun release()

  enum class PlayerStyle { DEFAULT, MINIMAL }

  /**
   * The library's Provider declares initialize(); here Provider is empty, and only the fragment
   * has initialize.
   */
  interface Provider

  interface OnInitializedListener {
    fun onInitializationSuccess(provider: Provider, player: YouTubePlayer, wasRestored: Boolean)

    fun onInitializationFailure(provider: Provider, result: YouTubeInitializationResult)
  }
}

/**
 * The library's enum also has failure values such as SERVICE_MISSING, while this stub has only
 * SUCCESS.
 */
enum class YouTubeInitializationResult { SUCCESS }

/**
 * Renders nothing; initialize() reports success at once, not restored, with a [StandInPlayer]. It
 * keeps the listener, so a test can report a setup that ends later, as the real one's does.
 */
class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider {
  val player = StandInPlayer()
  var listener: YouTubePlayer.OnInitializedListener? = null

  fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
    player.developerKey = developerKey
    this.listener = listener
    listener.onInitializationSuccess(this, player, false)
  }

  companion object {
    @JvmStatic
    fun newInstance() = YouTubePlayerSupportFragment()
  }
}

/** A player that shows nothing and keeps what it was given. */
class StandInPlayer : YouTubePlayer {
  var developerKey: String? = null
  var playing: String? = null
  var cued: String? = null
  var flag = true
  var style: YouTubePlayer.PlayerStyle = YouTubePlayer.PlayerStyle.DEFAULT
  var released = false

  override fun loadVideo(videoId: String) {
    playing = videoId
  }

  override fun b(flag: Boolean) {
    this.flag = flag
  }

  override fun cueVideo(videoId: String) {
    cued = videoId
  }

  override fun setPlayerStyle(style: YouTubePlayer.PlayerStyle) {
    this.style = style
  }

  override fun release() {
    released = true
  }
}
