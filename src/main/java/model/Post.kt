/*
 * Immutable data classes for the page JSON as MainViewModel parses it: optional strings that are
 * missing arrive as empty strings, and missing sections as empty lists. PageState is the load
 * result that MainViewModel publishes for the main screen.
 */
package model

/** One post of the page; the URL field of a video holds its YouTube video id. */
data class Post(
  val id: Int,
  val title: String,
  val imageUrl: String,
  val youtubeUrl: String,
  val youtubeApiKey: String,
  val isDefaultStyle: Boolean,
  val isAutoPlay: Boolean,
  val headerSections: List<Section>,
  val bodySections: List<Section>,
  val footerSections: List<Section>,
  val headerAdUnitId: String,
  val footerAdUnitId: String,
)

/** A block of a post's text, under a heading when the heading is not empty. */
data class Section(val heading: String, val text: String)

/** Another app offered in the service list and the install sheet. */
data class ServiceInfo(val name: String, val description: String, val packageName: String)

/** The page: its info line (title, subtitle link, level page, visibility flag), services, ads and posts. */
data class PostData(
  val title: String,
  val subtitle: String,
  val page: Int,
  val flag: Boolean,
  val items: List<ServiceInfo>,
  val hasAds: Boolean,
  val adUnitId: String,
  val fixedPosition: Int,
  val repeatInterval: Int,
  val posts: List<Post>,
)

/** The info line above the lists. */
data class PostInfo(val text: String?, val link: String?, val level: Int, val isVisible: Boolean)

/**
 * out T lets a PageState<PostData> stand where a PageState<Any> is expected. Loading and Empty are
 * typed Nothing, so a single object serves every T.
 */
sealed class PageState<out T> {
  object Loading : PageState<Nothing>()
  object Empty : PageState<Nothing>()
  data class Success<T>(val data: T) : PageState<T>()
  /**
   * Carries the exception, such as NetworkException or JsonException, from which the screen can
   * pick its message.
   */
  data class Error(val error: Throwable) : PageState<Nothing>()
}
