/*
 * Holds two small stores. PrefsStore keeps one boolean in private shared preferences; it reads
 * false until it is first set, and apply writes it asynchronously. SeenIds holds a list in memory
 * only, so it is lost when the process ends.
 */
package data

import android.content.Context

/** The text size chosen on the help and post screens, kept across starts. */
class PrefsStore(context: Context) {
  private val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

  fun isTextLarge(): Boolean = prefs.getBoolean(TEXT_LARGE, false)

  fun setTextLarge(large: Boolean) {
    prefs.edit().putBoolean(TEXT_LARGE, large).apply()
  }

  private companion object {
    const val TEXT_LARGE = "text_large"
  }
}

/** Ids of the posts whose video was already shown in this process. */
object SeenIds {
  private val ids = ArrayList<Int>()

  /**
   * Returns the live list, not a copy, so whatever one caller adds is what later callers see.
   */
  @JvmStatic
  fun getAll(): MutableList<Int> = ids
}
