/*
 * Fetches one JSON page over HTTP on the IO dispatcher, parses it into PostData and publishes the
 * result through a StateFlow: Loading, then Success or Error. It also holds the selected post and
 * the selected service as LiveData. Only one load runs at a time, because each new load cancels
 * the previous job first. reset clears both selections and then either reloads or, with posts
 * disabled, stops loading and reports Empty.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import exception.JsonException
import exception.NetworkException
import com.lanmedex.house.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.PageState
import model.Post
import model.PostData
import model.Section
import model.ServiceInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity's shared state: the page loaded from the page_url setting, the post selected on the
 * main screen and the service selected for the install sheet.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

  /**
   * Read once at construction, so every load fetches the same URL.
   */
  private val pageUrl = application.getString(R.string.page_url)

  private val state = MutableStateFlow<PageState<PostData>>(PageState.Loading)

  /**
   * This is a var because reset swaps in a new instance. Observers attached to the old instance
   * stay on it and get no further values; getPost returns the new one.
   */
  private var post = MutableLiveData<Post>()

  private val serviceInfo = MutableLiveData<ServiceInfo?>()

  private var postsEnabled = true

  /**
   * The running load, if any. It is cancelled before each new load, so an older fetch cannot
   * overwrite a newer state.
   */
  private var loading: Job? = null

  init {
    load()
  }

  fun pageState(): StateFlow<PageState<PostData>> = state

  fun selectPost(post: Post) {
    this.post.value = post
  }

  fun getPost(): LiveData<Post> = post

  fun selectService(service: ServiceInfo) {
    serviceInfo.value = service
  }

  fun getServiceInfo(): LiveData<ServiceInfo?> = serviceInfo

  fun cancel() {
    // A cancelled load never writes state, so the state stays at whatever it was, usually Loading.
    loading?.cancel()
  }

  fun setPostsEnabled(enabled: Boolean) {
    postsEnabled = enabled
  }

  /** Clears both selections, then loads the page again while posts are enabled. */
  fun reset() {
    serviceInfo.value = null
    // A fresh LiveData: the post screen's observer dereferences every value it gets.
    post = MutableLiveData()
    if (postsEnabled) {
      load()
    } else {
      loading?.cancel()
      // The only place Empty is ever set.
      state.value = PageState.Empty
    }
  }

  private fun load() {
    loading?.cancel()
    state.value = PageState.Loading
    loading = viewModelScope.launch {
      // Rethrowing CancellationException lets a cancelled job end without being reported as an
      // Error.
      state.value = try {
        PageState.Success(withContext(Dispatchers.IO) { parse(fetch()) })
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // NetworkException, JsonException, or any other failure.
        PageState.Error(e)
      }
    }
  }

  private fun fetch(): String {
    try {
      val connection = URL(pageUrl).openConnection() as HttpURLConnection
      try {
        // Reading responseCode makes the request. A 404, for example, throws NetworkException with
        // the message "HTTP 404 from" followed by the URL. NetworkException is not an IOException,
        // so the outer catch does not wrap it a second time.
        if (connection.responseCode !in 200..299) {
          throw NetworkException(IOException("HTTP ${connection.responseCode} from $pageUrl"))
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
      } finally {
        connection.disconnect()
      }
    } catch (e: IOException) {
      // Connection and read failures arrive as IOException and are rethrown as NetworkException.
      throw NetworkException(e)
    }
  }

  private fun parse(body: String): PostData {
    try {
      // A body that is not a JSON object, such as an HTML page, fails here with JSONException.
      val page = JSONObject(body)
      // items and posts are required: if either is missing, JSONException is thrown, so {"title":
      // "no lists"} ends as JsonException. The other fields fall back to "", 0 or false.
      return PostData(
        page.optString("title"),
        page.optString("subtitle"),
        page.optInt("page"),
        page.optBoolean("flag"),
        page.getJSONArray("items").objects().map {
          // A service needs name and packageName; a missing description becomes an empty string.
          ServiceInfo(it.getString("name"), it.optString("description"), it.getString("packageName"))
        },
        page.optBoolean("hasAds"),
        page.optString("adUnitId"),
        page.optInt("fixedPosition"),
        page.optInt("repeatInterval"),
        page.getJSONArray("posts").objects().map { parsePost(it) },
      )
    } catch (e: JSONException) {
      throw JsonException(e)
    }
  }

  /**
   * Only id and title are required, and a post missing either fails the whole page.
   */
  private fun parsePost(post: JSONObject) = Post(
    post.getInt("id"),
    post.getString("title"),
    post.optString("imageUrl"),
    post.optString("youtubeUrl"),
    post.optString("youtubeApiKey"),
    post.optBoolean("isDefaultStyle"),
    post.optBoolean("isAutoPlay"),
    sections(post.optJSONArray("headerSections")),
    sections(post.optJSONArray("bodySections")),
    sections(post.optJSONArray("footerSections")),
    post.optString("headerAdUnitId"),
    post.optString("footerAdUnitId"),
  )

  private fun sections(array: JSONArray?) =
    array?.objects()?.map { Section(it.optString("heading"), it.getString("text")) } ?: emptyList()

  /**
   * Every element must be a JSON object; otherwise getJSONObject throws, and that too ends as
   * JsonException.
   */
  private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
