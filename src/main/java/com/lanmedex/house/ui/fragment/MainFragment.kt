/*
 * Shows the main screen: a service list, a post list that may have native ads mixed in, an info
 * banner and a status line, all driven by the activity-scoped MainViewModel. onCreateView inflates
 * the binding and attaches the two adapters, and onViewCreated starts collecting the page-state
 * flow, observes service info and wires the buttons. PageStateCollector renders each PageState and
 * may wrap postAdapter in a MaxRecyclerAdapter, which is kept in maxAdapter so that later pages,
 * reset and onDestroy can release it. Taps store a selection in the view model, cancel loading
 * where needed and navigate through navigateSafely.
 */
package com.lanmedex.house.ui.fragment

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacerSettings
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter
import kotlinx.coroutines.flow.FlowCollector
import databinding.FragmentMainBinding
import exception.JsonException
import exception.NetworkException
import model.PageState
import model.Post
import model.PostData
import model.PostInfo
import model.ServiceInfo
import com.lanmedex.house.R
import adapter.PostAdapter
import adapter.ServiceAdapter
import viewmodel.MainViewModel

class MainFragment : Fragment(), View.OnClickListener,
    PostAdapter.PostClickListener, ServiceAdapter.ServiceClickListener {

  /**
   * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the fragment
   * has a view.
   */
  private var binding: FragmentMainBinding? = null

  /**
   * Scoped to the hosting activity, so other fragments of that activity that request MainViewModel
   * get this same instance.
   */
  private val viewModel: MainViewModel by activityViewModels()

  /**
   * Non-null only while the current page shows ads; it wraps postAdapter and has to be destroyed
   * before it is dropped or replaced.
   */
  private var maxAdapter: MaxRecyclerAdapter? = null

  // region Getters
  private fun getBindingValue(): FragmentMainBinding {
    // Throws NullPointerException if called before onCreateView or after onDestroyView.
    return binding!!
  }

  private fun getViewModelValue(): MainViewModel {
    return viewModel
  }
  // endregion

  private lateinit var serviceAdapter: ServiceAdapter

  private lateinit var postAdapter: PostAdapter

  /**
   * The list last submitted to postAdapter; onPostSelected indexes into it, so it has to match
   * what the adapter shows.
   */
  private var posts: List<Post> = ArrayList()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    binding = FragmentMainBinding.inflate(inflater)

    serviceAdapter = ServiceAdapter(
      requireContext(), this
    )
    getBindingValue().serviceList.apply {
      setHasFixedSize(true)
      layoutManager = LinearLayoutManager(requireContext())
      // Without an animator, list updates are applied with no change animations.
      itemAnimator = null
      adapter = serviceAdapter
    }

    postAdapter = PostAdapter(requireContext(), this)
    getBindingValue().postList.apply {
      setHasFixedSize(false)
      layoutManager = LinearLayoutManager(requireContext())
      itemAnimator = null
      adapter = postAdapter
    }

    return getBindingValue().root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Collection is suspended while the fragment is below STARTED, so the views are not updated in
    // the background, and ends with this view, so each view has a single collector.
    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
      // The single PageStateCollector instance renders every state the view model emits for this
      // view.
      getViewModelValue().pageState().collect(PageStateCollector(this@MainFragment))
    }

    getViewModelValue().getServiceInfo()
      .observe(viewLifecycleOwner) {
        // The service info row is tappable only while the view model holds a value for it.
        if (it != null) {
          getBindingValue().serviceInfoView.apply {
            visibility = View.VISIBLE
            setOnClickListener(this@MainFragment)
          }
        } else {
          getBindingValue().serviceInfoView.apply {
            visibility = View.GONE
            setOnClickListener(null)
          }
        }
      }

    val helpList = resources.getStringArray(R.array.help_list_txt)
    // The help button is shown only if the help text array has at least one entry and none is
    // empty; for example, ["a", ""] hides it.
    if (helpList.isNotEmpty() && !helpList.any { it.isEmpty() }) {
      getBindingValue().helpButton.apply {
        visibility = View.VISIBLE
        setOnClickListener(this@MainFragment)
      }
    } else {
      getBindingValue().helpButton.visibility = View.GONE
    }

    getBindingValue().resetButton.setOnClickListener(this)

    getBindingValue().actionButton.setOnClickListener(this)
  }

  private fun createNativeAdBinder(): MaxNativeAdViewBinder {
    return MaxNativeAdViewBinder.Builder(R.layout.item_ad_native).setTitleTextViewId(R.id.ad_native_title)
      .setBodyTextViewId(R.id.ad_native_body).setIconImageViewId(R.id.ad_native_icon)
      .setMediaContentViewGroupId(R.id.ad_native_media).setOptionsContentViewGroupId(R.id.ad_native_options)
      .setCallToActionButtonId(R.id.ad_native_cta).build()
  }

  private fun cancelLoading() {
    getViewModelValue().cancel()
  }

  private fun resetContent() {
    // The ad wrapper is destroyed and the list is pointed back at the plain adapter, so the
    // RecyclerView is not left holding a destroyed adapter.
    maxAdapter?.destroy()
    maxAdapter = null
    getBindingValue().postList.adapter = postAdapter
    postAdapter.submitList(null)

    serviceAdapter.submitList(null)
    getBindingValue().serviceList.visibility = View.GONE

    getBindingValue().serviceInfoView.visibility = View.GONE

    showInfo(null)
    showStatusText(null)

    // Posts are disabled before the view model is reset, after every view has been cleared.
    getViewModelValue().setPostsEnabled(false)

    getViewModelValue().reset()
  }

  // Navigates only when the current destination knows the action
  private fun navigateSafely(navController: NavController, directions: NavDirections) {
    // navigate throws IllegalArgumentException for an action the current destination lacks, for
    // example after a first tap has already left this screen, so such calls are skipped.
    if (navController.currentDestination?.getAction(directions.actionId) != null) {
      navController.navigate(directions)
    }
  }

  private fun showStatusText(text: String?) {
    // Both null and "" hide the status line.
    if (!TextUtils.isEmpty(text)) {
      getBindingValue().statusText.text = text
      getBindingValue().statusText.visibility = View.VISIBLE
    } else {
      getBindingValue().statusText.visibility = View.GONE
    }
  }

  private fun showInfo(info: PostInfo?) {
    // The banner is hidden when info is missing, not visible or has empty text, or when its level
    // is between 1 and 4. For example, level 3 hides it, while levels 0 and 5 show it.
    if (null == info || !info.isVisible || TextUtils.isEmpty(info.text) || info.level > 0 && 5 > info.level) {
      getBindingValue().infoLink.visibility = View.GONE
    } else {
      getBindingValue().infoLink.apply {
        text = info.text
        isSelected = true
        visibility = View.VISIBLE
      }
      // Any listener left from an earlier page is removed, so a page without a valid link has no
      // click action.
      getBindingValue().infoLink.setOnClickListener(null)
      if (!TextUtils.isEmpty(info.link) && info.link!!.startsWith("https://")) {
        getBindingValue().infoLink.apply {
          setOnClickListener {
            val uri = Uri.parse(info.link)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
              // The link opens without staying in history, as a new document in a separate task.
              val flags =
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
              this.addFlags(flags)
            }
            // If no app can handle the link, it is copied to the clipboard instead and a toast
            // says so.
            try {
              startActivity(intent)
            } catch (e: ActivityNotFoundException) {
              val clipboard =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
              val clip = ClipData.newPlainText(getString(R.string.app_name), info.link)
              clipboard.setPrimaryClip(clip)
              Toast.makeText(
                requireContext(), getString(R.string.msg_then_copy_successfully), Toast.LENGTH_LONG
              ).show()
            }
          }
        }
      }
    }
  }

  /**
   * Renders each emitted PageState into the fragment's views through the reference it holds; it
   * runs only while the collecting coroutine is active.
   */
  private class PageStateCollector(private val fragment: MainFragment) :
    FlowCollector<PageState<PostData>> {
    override suspend fun emit(value: PageState<PostData>) {
      when (value) {
        is PageState.Error -> {
          // Network and JSON failures get their own messages, and any other error gets the generic
          // one.
          val messageId = when (value.error) {
            is NetworkException -> R.string.msg_error_no_internet
            is JsonException -> R.string.msg_error_json
            else -> R.string.msg_error_unknown
          }
          fragment.showStatusText(fragment.resources.getString(messageId))
        }
        is PageState.Loading -> {
          // no op
        }
        is PageState.Success -> {
          val pageData = value.data
          val info = PostInfo(pageData.title, pageData.subtitle, pageData.page, pageData.flag)
          fragment.showInfo(info)
          // An empty item list hides the service list without clearing its adapter.
          if (pageData.items.isEmpty()) {
            fragment.getBindingValue().serviceList.visibility = View.GONE
          } else {
            fragment.getBindingValue().serviceList.visibility = View.VISIBLE
            fragment.serviceAdapter.submitList(pageData.items)
          }
          // Ads are placed only when the page allows them and names a non-empty ad unit id.
          if (pageData.hasAds && !TextUtils.isEmpty(pageData.adUnitId)) {
            val adSettings = MaxAdPlacerSettings(pageData.adUnitId)
            // A fixed position or repeat interval of zero or less leaves the placer's default for
            // that setting.
            if (pageData.fixedPosition > 0) {
              adSettings.addFixedPosition(pageData.fixedPosition)
            }
            if (pageData.repeatInterval > 0) {
              adSettings.repeatingInterval = pageData.repeatInterval
            }
            // An ad adapter from an earlier page is released before it is replaced.
            fragment.maxAdapter?.destroy()
            fragment.maxAdapter =
              MaxRecyclerAdapter(adSettings, fragment.postAdapter, fragment.requireActivity())
            fragment.maxAdapter?.apply {
              this.adPlacer.setNativeAdViewBinder(fragment.createNativeAdBinder())
              this.adPlacer.setAdSize(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
              )
              // The RecyclerView now shows the wrapper, so its row positions count ad rows and
              // differ from postAdapter's positions.
              fragment.getBindingValue().postList.adapter = fragment.maxAdapter
              this.loadAds()
            }
          } else {
            fragment.maxAdapter?.destroy()
            fragment.maxAdapter = null
            fragment.getBindingValue().postList.adapter = fragment.postAdapter
          }
          fragment.posts = pageData.posts
          // An empty post list shows the no-result message instead of a blank list.
          if (fragment.posts.isEmpty()) {
            fragment.showStatusText(fragment.getString(R.string.msg_error_no_result))
          } else {
            fragment.showStatusText(null)
          }
          fragment.postAdapter.submitList(fragment.posts)
        }
        is PageState.Empty -> {
          // Empty clears the banner and the status line but leaves both lists as they are.
          fragment.showInfo(null)
          fragment.showStatusText(null)
        }
      }
    }
  }

  override fun onDestroy() {
    // The ad wrapper is released here, not in onDestroyView.
    maxAdapter?.destroy()
    super.onDestroy()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Clearing the binding lets the old view hierarchy be garbage-collected once the view is gone.
    binding = null
  }

  override fun onServiceSelected(currentService: ServiceInfo) {
    // The selection is stored in the shared view model before navigating.
    getViewModelValue().selectService(currentService)
    val navController = this.findNavController()
    navigateSafely(navController, MainFragmentDirections.navigateToServiceFragment())
  }

  override fun onPostSelected(position: Int) {
    // Taps are ignored until a page with posts has been shown.
    if (posts.isNotEmpty()) {
      cancelLoading()

      // The tapped position includes ad rows, so with ads it is mapped back to an index into
      // posts. Without the wrapper, the position is used as it is.
      val originPosition = maxAdapter?.getOriginalPosition(position) ?: position
      val currentPost = posts[originPosition]
      getViewModelValue().selectPost(currentPost)

      val navController = this.findNavController()
      navigateSafely(navController, MainFragmentDirections.navigateToPostFragment())
    }
  }

  override fun onClick(view: View) {
    // Each clicked view is compared against the bound views to pick its action.
    when (view) {
      getBindingValue().serviceInfoView -> {
        val navController = this.findNavController()
        navigateSafely(navController, MainFragmentDirections.navigateToServiceInfoFragment())
      }
      getBindingValue().helpButton -> {
        // Any loading in progress is cancelled before leaving for help or settings.
        cancelLoading()

        val navController = this.findNavController()
        navigateSafely(navController, MainFragmentDirections.navigateToHelpFragment())
      }
      getBindingValue().resetButton -> {
        resetContent()
      }
      getBindingValue().actionButton -> {
        cancelLoading()

        val navController = this.findNavController()
        navigateSafely(navController, MainFragmentDirections.navigateToSysSettingFragment())
      }
    }
  }
}
