/*
 * Lets the screen tests act as a user would: start a local page server, launch MainActivity, wait
 * for the page, and then find, click and read views on whatever screen the nav host shows. Every
 * lookup goes through host(), which first runs the main looper so that pending navigation has
 * taken effect. Clicks and taps idle afterwards for the same reason. One looper run does not
 * finish the page load, which is why awaitLoaded polls with sleeps.
 */
package com.lanmedex.house

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanmedex.house.ui.MainActivity
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import model.PageState
import org.json.JSONObject
import pageserver.PageServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import viewmodel.MainViewModel

/** Runs the app as its users do: the page served from stubs/PageServer, MainActivity launched. */
object Screens {
  /**
   * This is a relative path, so it resolves against the test process's working directory.
   */
  val SAMPLE: Path = Path.of("stubs/page.json")

  /** Serves [page] (a file, or JSON text written to a file) at the app's page_url setting. */
  fun serve(page: Path): PageServer {
    // Only page_url's port is used. A URL with no explicit port gives -1, which the server's
    // socket address rejects.
    val port = URI(RuntimeEnvironment.getApplication().getString(R.string.page_url)).port
    return PageServer(page, port)
  }

  /**
   * Each call writes a fresh temp file.
   */
  fun serveText(json: String): PageServer =
    serve(Files.writeString(Files.createTempFile("page", ".json"), json))

  /** Launches MainActivity and waits until its view model has loaded the page. */
  fun launch(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    awaitLoaded(activity)
    return activity
  }

  fun viewModel(activity: MainActivity) = ViewModelProvider(activity)[MainViewModel::class.java]

  fun awaitLoaded(activity: MainActivity) {
    val deadline = System.currentTimeMillis() + 10_000
    // The loop stops when the state leaves Loading or after 10 s. A timeout does not fail here; it
    // surfaces as a later assertion failing. A null state also ends the loop at once.
    while (viewModel(activity).pageState().value == PageState.Loading && System.currentTimeMillis() < deadline) {
      idle()
      Thread.sleep(10)
    }
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun host(activity: MainActivity): NavHostFragment {
    idle()
    return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
  }

  /** The fragment the nav host shows now. */
  fun current(activity: MainActivity): Fragment = host(activity).childFragmentManager.primaryNavigationFragment!!

  fun <T : View> view(activity: MainActivity, id: Int): T = current(activity).requireView().findViewById(id)

  /** The list [id] laid out tall enough to hold every row. */
  fun list(activity: MainActivity, id: Int): RecyclerView {
    val list = view<RecyclerView>(activity, id)
    // Exact 480 by 4000 px bounds make the list bind every row that fits. Without a layout,
    // findViewHolderForAdapterPosition returns null and the !! in rows and tapRow throws.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 480, 4000)
    return list
  }

  /** The first line each row of the list [id] shows; ad rows show an empty one. */
  fun rows(activity: MainActivity, id: Int): List<String> {
    val list = list(activity, id)
    return (0 until list.adapter!!.itemCount).map { position ->
      val row = list.findViewHolderForAdapterPosition(position)!!.itemView
      // The text comes from the row itself if it is a TextView, or from its first child if that
      // child is one. Anything else, such as an ad row, yields "".
      val text = if (row is TextView) row else (row as? ViewGroup)?.getChildAt(0) as? TextView
      text?.text?.toString() ?: ""
    }
  }

  /** Clicks the row at [position] of the list [id], as a user's tap. */
  fun tapRow(activity: MainActivity, id: Int, position: Int) {
    list(activity, id).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
  }

  /** The fragments the nav host holds now, dialogs included. */
  fun <T : Fragment> shown(activity: MainActivity, type: Class<T>): T? =
    host(activity).childFragmentManager.fragments.filterIsInstance(type).firstOrNull()

  /** A page with the sample's services and the given posts (JSON objects), and the info line fields. */
  fun page(posts: String, info: String = "\"title\": \"Info\", \"subtitle\": \"https://lanmedex.com\", \"page\": 0, \"flag\": true"): String {
    val items = JSONObject(Files.readString(SAMPLE)).getJSONArray("items")
    // The posts string is placed raw between the brackets, so several posts are passed
    // comma-separated. For example, page("{\"id\": 5}") gives "posts": [{"id": 5}] beside the
    // sample's items.
    return "{ $info, \"items\": $items, \"posts\": [$posts] }"
  }

  fun click(activity: MainActivity, id: Int) {
    view<View>(activity, id).performClick()
    idle()
  }
}
