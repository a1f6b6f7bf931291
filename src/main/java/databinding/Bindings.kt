/*
 * For each layout, holds the inflated root and the child views the screens use, each looked up
 * once by id when the binding is built. A binding can only be made through its companion inflate,
 * which inflates the layout and passes the root to the private constructor. Screen layouts are
 * inflated with no parent; list rows are inflated against the RecyclerView they go into. @JvmField
 * and @JvmStatic let Java code use these as plain fields and a static inflate method.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.lanmedex.house.R

// View bindings written by hand (Maven has no view-binding plugin): one class per layout, with the
// views that the screens use.

/** res/layout/fragment_main.xml */
class FragmentMainBinding private constructor(val root: View) {
  /**
   * Every property is declared non-null. If the layout lacks an id, findViewById returns null and
   * Kotlin's null check throws while the binding is being built, not later on first use.
   */
  @JvmField val infoLink: TextView = root.findViewById(R.id.infoLink)
  @JvmField val statusText: TextView = root.findViewById(R.id.statusText)
  @JvmField val serviceList: RecyclerView = root.findViewById(R.id.serviceList)
  @JvmField val postList: RecyclerView = root.findViewById(R.id.postList)
  @JvmField val serviceInfoView: Button = root.findViewById(R.id.serviceInfoView)
  @JvmField val helpButton: Button = root.findViewById(R.id.helpButton)
  @JvmField val resetButton: Button = root.findViewById(R.id.resetButton)
  @JvmField val actionButton: Button = root.findViewById(R.id.actionButton)

  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater) = FragmentMainBinding(inflater.inflate(R.layout.fragment_main, null, false))
  }
}

/** res/layout/item_post.xml */
class ItemPostBinding private constructor(val root: TextView) {
  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater, parent: ViewGroup) =
      ItemPostBinding(inflater.inflate(R.layout.item_post, parent, false) as TextView)
  }
}

/** res/layout/item_service.xml */
class ItemServiceBinding private constructor(val root: View) {
  /**
   * These are looked up inside the row, so each holder gets its own pair of text views.
   */
  @JvmField val serviceName: TextView = root.findViewById(R.id.serviceName)
  @JvmField val serviceDescription: TextView = root.findViewById(R.id.serviceDescription)

  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater, parent: ViewGroup) =
      ItemServiceBinding(inflater.inflate(R.layout.item_service, parent, false))
  }
}

/** res/layout/fragment_post.xml */
class FragmentPostBinding private constructor(val root: View) {
  @JvmField val tvTitle: TextView = root.findViewById(R.id.tvTitle)
  @JvmField val btnTextSize: ImageButton = root.findViewById(R.id.btnTextSize)
  @JvmField val ivImage: ImageView = root.findViewById(R.id.ivImage)
  @JvmField val layoutYoutube: FrameLayout = root.findViewById(R.id.layoutYoutube)
  @JvmField val layoutHeaderAd: FrameLayout = root.findViewById(R.id.layoutHeaderAd)
  @JvmField val tvHeader: TextView = root.findViewById(R.id.tvHeader)
  @JvmField val tvBody: TextView = root.findViewById(R.id.tvBody)
  @JvmField val tvFooter: TextView = root.findViewById(R.id.tvFooter)
  @JvmField val layoutFooterAd: FrameLayout = root.findViewById(R.id.layoutFooterAd)
  @JvmField val btnExit: Button = root.findViewById(R.id.btnExit)

  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater) = FragmentPostBinding(inflater.inflate(R.layout.fragment_post, null, false))
  }
}

/** res/layout/help_fragment.xml */
class HelpFragmentBinding private constructor(val root: CoordinatorLayout) {
  @JvmField val textSizeButton: ImageButton = root.findViewById(R.id.textSizeButton)
  @JvmField val helpText: TextView = root.findViewById(R.id.helpText)
  @JvmField val backButton: Button = root.findViewById(R.id.backButton)

  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater) =
      HelpFragmentBinding(inflater.inflate(R.layout.help_fragment, null, false) as CoordinatorLayout)
  }
}

/** res/layout/about_fragment.xml */
class AboutFragmentBinding private constructor(val root: NestedScrollView) {
  @JvmField val versionText: TextView = root.findViewById(R.id.versionText)
  @JvmField val sloganView: TextView = root.findViewById(R.id.sloganView)
  @JvmField val websiteView: TextView = root.findViewById(R.id.websiteView)
  @JvmField val emailView: TextView = root.findViewById(R.id.emailView)
  @JvmField val privacyView: TextView = root.findViewById(R.id.privacyView)
  @JvmField val serviceListText: TextView = root.findViewById(R.id.serviceListText)

  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater) =
      AboutFragmentBinding(inflater.inflate(R.layout.about_fragment, null, false) as NestedScrollView)
  }
}

/** res/layout/service_dialog.xml */
class ServiceDialogBinding private constructor(val root: LinearLayout) {
  @JvmField val messageView: TextView = root.findViewById(R.id.messageView)
  @JvmField val installButton: Button = root.findViewById(R.id.installButton)
  @JvmField val closeButton: Button = root.findViewById(R.id.closeButton)

  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater) =
      ServiceDialogBinding(inflater.inflate(R.layout.service_dialog, null, false) as LinearLayout)
  }
}
