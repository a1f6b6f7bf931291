/*
 * Robolectric tests that launch MainActivity against a page served for the test and check what the
 * main screen shows. They cover the info line, the two lists and the status line for each kind of
 * failure. They also cover what happens on tapping a post, a service, the info link and the reset
 * button. Each test serves its page inside use, so the server is closed when that block ends.
 */
package com.lanmedex.house

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter
import com.lanmedex.house.ui.dialog.ServiceDialogFragment
import com.lanmedex.house.ui.fragment.MainFragment
import com.lanmedex.house.ui.fragment.PostFragment
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import model.PageState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The main screen, MainActivity launched against a page the test serves. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * A null page serves nothing. The server is closed in finally even if the launch fails, and a
   * hidden status line reads as an empty string.
   */
  private fun status(page: String?): String {
    val server = page?.let { Screens.serveText(it) }
    try {
      val activity = Screens.launch()
      val statusText = Screens.view<TextView>(activity, R.id.statusText)
      return if (statusText.visibility == View.VISIBLE) statusText.text.toString() else ""
    } finally {
      server?.close()
    }
  }

  @Test
  fun mainPage() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      val info = Screens.view<TextView>(activity, R.id.infoLink)
      assertEquals(View.VISIBLE, info.visibility)
      assertEquals("New: winter checklist for your house", info.text.toString())
      assertTrue(info.isSelected)
      assertEquals(listOf("Plumber Call", "Paint Picker", "Garden Log"), Screens.rows(activity, R.id.serviceList))
      assertEquals(View.GONE, Screens.view<View>(activity, R.id.statusText).visibility)
    }
  }

  @Test
  fun statusLineForEachFailure() {
    assertEquals(app.getString(R.string.msg_error_no_internet), status(null))
    Screens.serve(Path.of("target/no-such-page.json")).use {
      assertEquals(app.getString(R.string.msg_error_no_internet), status(null))
    }
    assertEquals(app.getString(R.string.msg_error_json), status("<html>not the page</html>"))
    assertEquals(app.getString(R.string.msg_error_json), status("{\"title\": \"no lists\"}"))
    assertEquals(app.getString(R.string.msg_error_no_result), status(Screens.page("")))
  }

  @Test
  fun infoLineShownByLevelAndItsLinkOpensOrIsCopied() {
    // Pairs of page level and expected visibility, all with flag true: levels 0 and 5 show the
    // info line, while levels 1 and 4 hide it. The page after the loop shows that flag false hides
    // the line even at level 0.
    for ((level, shown) in listOf(0 to true, 1 to false, 4 to false, 5 to true)) {
      Screens.serveText(Screens.page("", "\"title\": \"Info\", \"subtitle\": \"https://lanmedex.com/x\", \"page\": $level, \"flag\": true")).use {
        val info = Screens.view<TextView>(Screens.launch(), R.id.infoLink)
        assertEquals("level $level", if (shown) View.VISIBLE else View.GONE, info.visibility)
      }
    }
    Screens.serveText(Screens.page("", "\"title\": \"Info\", \"subtitle\": \"https://lanmedex.com/x\", \"page\": 0, \"flag\": false")).use {
      assertEquals(View.GONE, Screens.view<View>(Screens.launch(), R.id.infoLink).visibility)
    }
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      Screens.click(activity, R.id.infoLink)
      // The first tap starts an ACTION_VIEW intent for the subtitle link, which the shadow
      // records.
      val opened = shadowOf(app).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, opened.action)
      assertEquals("https://lanmedex.com/winter", opened.dataString)

      // With checkActivities on, starting an intent that no activity resolves fails. So the second
      // tap takes the other path: the link is copied to the clipboard and a toast confirms it.
      shadowOf(app).checkActivities(true)
      Screens.click(activity, R.id.infoLink)
      val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      assertEquals("https://lanmedex.com/winter", clipboard.primaryClip!!.getItemAt(0).text.toString())
      assertEquals(app.getString(R.string.msg_then_copy_successfully), ShadowToast.getTextOfLatestToast())
    }
  }

  @Test
  fun postsWithAds() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      assertTrue(Screens.list(activity, R.id.postList).adapter is MaxRecyclerAdapter)
      // Fixed ad position 2: the row after the ad row is the third post.
      assertEquals("", Screens.rows(activity, R.id.postList)[2])
      // Reads MainFragment's private postAdapter by reflection, to keep hold of the adapter shown
      // before the post opens.
      val postAdapter = MainFragment::class.java.getDeclaredField("postAdapter").apply { isAccessible = true }
      val shown = postAdapter.get(Screens.current(activity)) as RecyclerView.Adapter<*>
      // Tapping row 3 rather than 2 passes over the ad row.
      Screens.tapRow(activity, R.id.postList, 3)
      assertTrue(Screens.current(activity) is PostFragment)
      assertEquals("Fix a dripping tap", Screens.view<TextView>(activity, R.id.tvTitle).text.toString())
      // Back on the main screen, one collector applies the reloaded page, and the ad adapter that
      // wrapped the earlier list is released.
      Screens.click(activity, R.id.btnExit)
      Screens.awaitLoaded(activity)
      assertEquals(1, (Screens.viewModel(activity).pageState() as MutableStateFlow<*>).subscriptionCount.value)
      // hasObservers is false once no RecyclerView is still registered on the old adapter.
      assertFalse(shown.hasObservers())
    }
  }

  @Test
  fun openPost() {
    // Rows 0 and 1 hold the two posts, so tapping row 1 opens the one titled Second.
    Screens.serveText(Screens.page("{\"id\": 7, \"title\": \"First\"}, {\"id\": 8, \"title\": \"Second\"}")).use {
      val activity = Screens.launch()
      Screens.tapRow(activity, R.id.postList, 1)
      assertTrue(Screens.current(activity) is PostFragment)
      assertEquals("Second", Screens.view<TextView>(activity, R.id.tvTitle).text.toString())
    }
  }

  @Test
  fun pickService() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      // Row 1 of the sample's services is Paint Picker, and the sheet's message starts with its
      // text.
      Screens.tapRow(activity, R.id.serviceList, 1)
      val sheet = Screens.shown(activity, ServiceDialogFragment::class.java)!!
      assertTrue(sheet.requireView().findViewById<TextView>(R.id.messageView).text.startsWith("Try wall colours"))
      sheet.requireView().findViewById<View>(R.id.closeButton).performClick()
      assertNull(Screens.shown(activity, ServiceDialogFragment::class.java))
      // Closing the sheet keeps the selection, so the service info button appears and reopens the
      // same service.
      assertEquals(View.VISIBLE, Screens.view<View>(activity, R.id.serviceInfoView).visibility)
      Screens.click(activity, R.id.serviceInfoView)
      val again = Screens.shown(activity, ServiceDialogFragment::class.java)!!
      assertTrue(again.requireView().findViewById<TextView>(R.id.messageView).text.startsWith("Try wall colours"))
    }
  }

  @Test
  fun reset() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      Screens.tapRow(activity, R.id.serviceList, 0)
      Screens.shown(activity, ServiceDialogFragment::class.java)!!.requireView().findViewById<View>(R.id.closeButton).performClick()
      Screens.click(activity, R.id.resetButton)
      Thread.sleep(200)
      Screens.idle()
      // Empty is set only by MainViewModel.reset when posts are disabled, so posts are disabled by
      // this point.
      assertEquals(PageState.Empty, Screens.viewModel(activity).pageState().value)
      assertNull(Screens.viewModel(activity).getServiceInfo().value)
      for (id in listOf(R.id.infoLink, R.id.statusText, R.id.serviceList, R.id.serviceInfoView)) {
        assertEquals(View.GONE, Screens.view<View>(activity, id).visibility)
      }
      // Both adapters are emptied, not merely hidden: each has an itemCount of 0.
      assertEquals(0, Screens.list(activity, R.id.postList).adapter!!.itemCount)
      assertEquals(0, Screens.list(activity, R.id.serviceList).adapter!!.itemCount)
    }
  }
}
