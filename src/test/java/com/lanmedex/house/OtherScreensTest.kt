package com.lanmedex.house

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanmedex.house.ui.MainActivity
import com.lanmedex.house.ui.dialog.ServiceDialogFragment
import com.lanmedex.house.ui.fragment.AboutFragment
import com.lanmedex.house.ui.fragment.HelpFragment
import com.lanmedex.house.ui.fragment.MainFragment
import data.PrefsStore
import model.PageState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Help, about and the install sheet, reached from the main screen. */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
  /**
   * This is the Robolectric application. Its shadow records started activities in order, and its
   * package manager decides which intents resolve.
   */
  private val app = RuntimeEnvironment.getApplication()

  private fun text(activity: MainActivity, id: Int) = Screens.view<TextView>(activity, id)

  /** Leaving with [leave] resets the view model (the page loads again) and shows the main screen. */
  private fun assertLeftToMain(activity: MainActivity, leave: () -> Unit) {
    // The state is taken before leaving so that the identity check below can tell a new load from
    // the old Success kept alive. Equal content would not prove a reload, which is why the check
    // uses !== rather than !=.
    val before = Screens.viewModel(activity).pageState().value
    leave()
    Screens.awaitLoaded(activity)
    assertTrue(Screens.current(activity) is MainFragment)
    val after = Screens.viewModel(activity).pageState().value
    assertTrue(after is PageState.Success && after !== before)
  }

  /** Only the https store page opens: no app takes market:// links. */
  private fun onlyWebStore(url: String) {
    // With this check on, Robolectric's startActivity throws ActivityNotFoundException for any
    // intent that nothing resolves, and it stays on for the rest of the test.
    shadowOf(app).checkActivities(true)
    val web = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), web)
  }

  @Test
  fun help() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      Screens.click(activity, R.id.helpButton)
      assertTrue(Screens.current(activity) is HelpFragment)
      // The array's entries are separated by blank lines, so ["a", "b"] shows as "a\n\nb".
      assertEquals(app.resources.getStringArray(R.array.help_list_txt).joinToString("\n\n"),
        text(activity, R.id.helpText).text.toString())
      val medium = app.resources.getDimensionPixelSize(R.dimen.medium_size).toFloat()
      assertEquals(medium, text(activity, R.id.helpText).textSize)
      Screens.click(activity, R.id.textSizeButton)
      assertEquals(app.resources.getDimensionPixelSize(R.dimen.large_size).toFloat(), text(activity, R.id.helpText).textSize)
      assertEquals(R.drawable.ic_medium_baseline_text_decrease,
        shadowOf(Screens.view<ImageView>(activity, R.id.textSizeButton).drawable).createdFromResId)
      assertTrue(PrefsStore(app).isTextLarge())
      assertLeftToMain(activity) { Screens.click(activity, R.id.backButton) }

      // The size stays large for this second visit. This round checks that the system back gesture
      // leaves help the same way the back button does.
      Screens.click(activity, R.id.helpButton)
      assertLeftToMain(activity) { activity.onBackPressedDispatcher.onBackPressed() }
    }
  }

  @Test
  fun about() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      Screens.click(activity, R.id.actionButton)
      assertTrue(Screens.current(activity) is AboutFragment)
      assertEquals("Version 0.4", text(activity, R.id.versionText).text.toString())
      for (id in listOf(R.id.sloganView, R.id.websiteView, R.id.emailView)) {
        assertEquals(View.VISIBLE, Screens.view<View>(activity, id).visibility)
      }
      assertEquals(View.GONE, Screens.view<View>(activity, R.id.privacyView).visibility)
      assertEquals(app.resources.getStringArray(R.array.about_list_service).joinToString("\n"),
        text(activity, R.id.serviceListText).text.toString())

      Screens.click(activity, R.id.versionText)
      assertEquals("market://details?id=com.lanmedex.house", shadowOf(app).nextStartedActivity.dataString)
      val web = "https://play.google.com/store/apps/details?id=com.lanmedex.house"
      onlyWebStore(web)
      Screens.click(activity, R.id.versionText)
      assertEquals(web, shadowOf(app).nextStartedActivity.dataString)

      assertLeftToMain(activity) { activity.onBackPressedDispatcher.onBackPressed() }
    }
  }

  private fun openSheet(activity: MainActivity, row: Int): ServiceDialogFragment {
    Screens.tapRow(activity, R.id.serviceList, row)
    // The !! fails the test if tapping the row showed no sheet.
    return Screens.shown(activity, ServiceDialogFragment::class.java)!!
  }

  @Test
  fun installSheet() {
    val install = app.getString(R.string.other_apps_install_message)
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      val plumber = openSheet(activity, 0)
      val message = plumber.requireView().findViewById<TextView>(R.id.messageView).text as Spanned
      // When the service has a description, the message is that description, then a newline, then
      // the shared install line.
      assertEquals("Book a plumber in two taps.\n$install", message.toString())
      val colours = message.getSpans(0, message.length, ForegroundColorSpan::class.java)
        .map { Triple(message.getSpanStart(it), message.getSpanEnd(it), it.foregroundColor) }
      // "Book a plumber in two taps." is 27 characters long, so its colour runs from 0 to 27. The
      // newline at 27 is left unstyled, and the hint colour runs from 28 to the end.
      assertEquals(listOf(Triple(0, 27, app.getColor(R.color.dialog_color)),
        Triple(28, message.length, app.getColor(R.color.dialog_hint_color))), colours)
      plumber.requireView().findViewById<View>(R.id.installButton).performClick()
      // The dismissal is a fragment transaction, and it takes effect only when the looper runs.
      Screens.idle()
      assertEquals("market://details?id=com.example.plumber", shadowOf(app).nextStartedActivity.dataString)
      assertNull(Screens.shown(activity, ServiceDialogFragment::class.java))

      val garden = openSheet(activity, 2)
      // Row 2's sheet shows only the install line, with no description or newline before it.
      assertEquals(install, garden.requireView().findViewById<TextView>(R.id.messageView).text.toString())
      val web = "https://play.google.com/store/apps/details?id=com.example.garden"
      onlyWebStore(web)
      garden.requireView().findViewById<View>(R.id.installButton).performClick()
      Screens.idle()
      // Install falls back to the https store page for the same package id.
      assertEquals(web, shadowOf(app).nextStartedActivity.dataString)
      assertNull(Screens.shown(activity, ServiceDialogFragment::class.java))
    }
  }
}
