/*
 * Opens posts from the sample page and checks the post screen: its text and spans, the video that
 * shows once, the shared text-size setting, the two ad loaders, and what leaving does. The sample
 * has an ad row at 2, so rows 0, 1 and 3 are the attic, radiator-video and dripping-tap posts. Ad
 * listeners are pulled out by reflection so that late callbacks can be fired after the screen is
 * gone. SeenIds is cleared before each test because whether a video plays depends on it.
 */
package com.lanmedex.house

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.applovin.impl.mediation.MaxErrorImpl
import com.applovin.mediation.MaxErrorCode
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.lanmedex.house.ui.MainActivity
import com.lanmedex.house.ui.fragment.HelpFragment
import com.lanmedex.house.ui.fragment.MainFragment
import com.lanmedex.house.ui.fragment.PostFragment
import data.SeenIds
import model.PageState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The post screen, reached by tapping a post on the main screen. */
@RunWith(RobolectricTestRunner::class)
class PostScreenTest {
  private val res = RuntimeEnvironment.getApplication().resources

  @Before
  fun noVideoSeen() = SeenIds.getAll().clear()

  /** Launches the app on the sample page (ad row at 2) and opens the post at [row]. */
  private fun openSample(row: Int): MainActivity {
    val activity = Screens.launch()
    Screens.tapRow(activity, R.id.postList, row)
    assertTrue(Screens.current(activity) is PostFragment)
    return activity
  }

  /**
   * The player fragment is a child of the post fragment, not of the activity. last() throws when
   * no player fragment was added.
   */
  private fun playerFragment(activity: MainActivity) = Screens.current(activity).childFragmentManager.fragments
    .filterIsInstance<YouTubePlayerSupportFragment>().last()

  private fun player(activity: MainActivity) = playerFragment(activity).player

  private fun text(activity: MainActivity, id: Int) = Screens.view<TextView>(activity, id)

  @Test
  fun readPost() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = openSample(0)
      assertEquals("Insulate your attic", text(activity, R.id.tvTitle).text.toString())
      val image = Screens.view<ImageView>(activity, R.id.ivImage)
      assertEquals(View.VISIBLE, image.visibility)
      assertEquals(R.drawable.loading, shadowOf(image.drawable).createdFromResId)
      assertEquals("Why\nMost heat leaves through the roof.", text(activity, R.id.tvHeader).text.toString())
      val body = text(activity, R.id.tvBody).text as Spanned
      assertEquals("Steps\nMeasure the floor, then lay the rolls between the joists.\n\nLeave the eaves open for air.", body.toString())
      // single() requires exactly one coloured span. It covers "Steps", from 0 to 5, so only the
      // body's heading line takes the accent colour.
      val heading = body.getSpans(0, body.length, ForegroundColorSpan::class.java).single()
      assertEquals(0, body.getSpanStart(heading))
      assertEquals(5, body.getSpanEnd(heading))
      assertEquals(res.getColor(R.color.parent_accent_color, null), heading.foregroundColor)
    }
  }

  @Test
  fun videoShowsOnceThenTheImage() {
    Screens.serve(Screens.SAMPLE).use {
      var activity = openSample(1)
      assertEquals(View.VISIBLE, Screens.view<View>(activity, R.id.layoutYoutube).visibility)
      assertEquals(View.GONE, Screens.view<View>(activity, R.id.ivImage).visibility)
      val player = player(activity)
      assertEquals("sample-api-key", player.developerKey)
      assertEquals("dQw4w9WgXcQ", player.playing)
      assertNull(player.cued)
      assertEquals(YouTubePlayer.PlayerStyle.MINIMAL, player.style)

      Screens.click(activity, R.id.btnExit)
      Screens.awaitLoaded(activity)
      // On the second open the same post shows the image and no video. Clearing SeenIds in @Before
      // is what lets the first open play the video.
      Screens.tapRow(activity, R.id.postList, 1)
      assertEquals(View.GONE, Screens.view<View>(activity, R.id.layoutYoutube).visibility)
      assertEquals(View.VISIBLE, Screens.view<View>(activity, R.id.ivImage).visibility)
    }
    // This one-post page is built by Screens.page. Because the post has isDefaultStyle true, it
    // gets the default style, and its video is expected to be cued, not played.
    val cuedPost = "{\"id\": 4, \"title\": \"Cued\", \"youtubeUrl\": \"abc\", \"youtubeApiKey\": \"k\", \"isDefaultStyle\": true}"
    Screens.serveText(Screens.page(cuedPost)).use {
      val activity = Screens.launch()
      Screens.tapRow(activity, R.id.postList, 0)
      assertEquals("abc", player(activity).cued)
      assertNull(player(activity).playing)
      assertEquals(YouTubePlayer.PlayerStyle.DEFAULT, player(activity).style)
    }
  }

  @Test
  fun textSizeToggleIsKeptAndSharedWithHelp() {
    val large = res.getDimensionPixelSize(R.dimen.large_size).toFloat()
    val medium = res.getDimensionPixelSize(R.dimen.medium_size).toFloat()
    Screens.serve(Screens.SAMPLE).use {
      val activity = openSample(0)
      assertEquals(medium, text(activity, R.id.tvBody).textSize)
      Screens.click(activity, R.id.btnTextSize)
      assertEquals(large, text(activity, R.id.tvBody).textSize)
      assertEquals(large, text(activity, R.id.tvHeader).textSize)
      assertEquals(R.drawable.ic_medium_baseline_text_decrease,
        shadowOf(Screens.view<ImageView>(activity, R.id.btnTextSize).drawable).createdFromResId)
      Screens.click(activity, R.id.btnExit)
      // Help shows the large size too, so the choice is kept outside the post screen's own views.
      Screens.click(activity, R.id.helpButton)
      assertTrue(Screens.current(activity) is HelpFragment)
      assertEquals(large, text(activity, R.id.helpText).textSize)
    }
    // The post has only an id and a title, so the size button, the body and the image are hidden
    // rather than shown empty.
    Screens.serveText(Screens.page("{\"id\": 5, \"title\": \"Bare\"}")).use {
      val activity = Screens.launch()
      Screens.tapRow(activity, R.id.postList, 0)
      assertEquals(View.GONE, Screens.view<View>(activity, R.id.btnTextSize).visibility)
      assertEquals(View.GONE, text(activity, R.id.tvBody).visibility)
      assertEquals(View.GONE, Screens.view<View>(activity, R.id.ivImage).visibility)
    }
  }

  private fun loader(activity: MainActivity, name: String): MaxNativeAdLoader? {
    // A rename in PostFragment makes getDeclaredField throw NoSuchFieldException. If the current
    // fragment is not a PostFragment, field.get throws instead.
    val field = PostFragment::class.java.getDeclaredField(name)
    field.isAccessible = true
    return field.get(Screens.current(activity)) as MaxNativeAdLoader?
  }

  /** The listener the post screen gave [loader], found by its type inside the library's loader. */
  private fun adListener(loader: MaxNativeAdLoader): MaxNativeAdListener {
    // This relies on the library's loader having exactly one declared field, and on that object
    // having exactly one field typed as the listener. single() throws if either layout differs.
    val impl = MaxNativeAdLoader::class.java.declaredFields.single().apply { isAccessible = true }.get(loader)
    return impl.javaClass.declaredFields.single { it.type == MaxNativeAdListener::class.java }
      .apply { isAccessible = true }.get(impl) as MaxNativeAdListener
  }

  @Test
  fun postAds() {
    Screens.serve(Screens.SAMPLE).use {
      val withAds = openSample(3)
      assertEquals("1b2c3d4e5f607182", loader(withAds, "headerAdLoader")!!.adUnitId)
      assertEquals("2c3d4e5f60718293", loader(withAds, "footerAdLoader")!!.adUnitId)
      assertEquals(View.GONE, Screens.view<View>(withAds, R.id.layoutHeaderAd).visibility)
      assertEquals(View.GONE, Screens.view<View>(withAds, R.id.layoutFooterAd).visibility)
      // Loads that fail after the user has left the post change nothing.
      val listeners = listOf("headerAdLoader", "footerAdLoader").map { adListener(loader(withAds, it)!!) }
      Screens.click(withAds, R.id.btnExit)
      // The test passes only if these late failures throw nothing once the post screen is gone.
      listeners.forEach { it.onNativeAdLoadFailed("1b2c3d4e5f607182", MaxErrorImpl(MaxErrorCode.NO_FILL)) }

      // openSample launches a second activity. Row 0's post has no ads, so neither loader field is
      // set.
      val without = openSample(0)
      assertNull(loader(without, "headerAdLoader"))
      assertNull(loader(without, "footerAdLoader"))
    }
  }

  @Test
  fun leavePost() {
    Screens.serve(Screens.SAMPLE).use {
      for (leave in listOf<(MainActivity) -> Unit>(
        { Screens.click(it, R.id.btnExit) },
        { it.onBackPressedDispatcher.onBackPressed(); Screens.idle() },
      )) {
        // This is cleared on every round. Otherwise the first round's open marks the video as
        // seen, and the second open would show the image instead.
        SeenIds.getAll().clear()
        val activity = openSample(1)
        val playerFragment = playerFragment(activity)
        leave(activity)
        // The fragment was captured before leaving, because it is no longer reachable through the
        // post screen afterwards.
        assertTrue(playerFragment.player.released)
        // The player leaves with the post screen, and a setup that ends after that changes nothing.
        assertTrue(activity.supportFragmentManager.fragments.none { it is YouTubePlayerSupportFragment })
        // The kept listener is called by hand to act out a setup that finishes late. The checks
        // below pass only if this call neither throws nor brings the post screen back.
        playerFragment.listener!!.onInitializationSuccess(playerFragment, playerFragment.player, false)
        assertTrue(Screens.current(activity) is MainFragment)
        val viewModel = Screens.viewModel(activity)
        assertNull(viewModel.getPost().value)
        Screens.awaitLoaded(activity)
        assertTrue(viewModel.pageState().value is PageState.Success)
        assertFalse(Screens.rows(activity, R.id.postList).isEmpty())
      }
    }
  }
}
