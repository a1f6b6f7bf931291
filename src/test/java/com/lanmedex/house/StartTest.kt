/*
 * Launches the app on the sample page and checks the main screen's service and post lists. It
 * prints the info line and both lists so that a manual run shows what a user would see.
 */
package com.lanmedex.house

import android.widget.TextView
import com.lanmedex.house.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app; the README's start command runs this test and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startTheApp() {
    Screens.serve(Screens.SAMPLE).use {
      val activity = Screens.launch()
      assertTrue(Screens.current(activity) is MainFragment)
      val services = Screens.rows(activity, R.id.serviceList)
      val posts = Screens.rows(activity, R.id.postList)
      println("Info line: " + Screens.view<TextView>(activity, R.id.infoLink).text)
      println("Services: $services")
      println("Posts (empty rows are reserved for ads): $posts")
      assertEquals(listOf("Plumber Call", "Paint Picker", "Garden Log"), services)
      // Ad rows read as empty strings, so they are filtered out before the titles are compared.
      assertEquals(listOf("Insulate your attic", "Video: bleed a radiator", "Fix a dripping tap"), posts.filter { it.isNotEmpty() })
    }
  }
}
