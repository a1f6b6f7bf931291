/*
 * Two RecyclerView adapters for the main screen's lists, each built on ListAdapter so that a newly
 * submitted list redraws only the rows DiffUtil finds changed. Each inflates its row through the
 * hand-written binding and sets the click handler once, when the holder is created. Clicks go to
 * the listener given at construction: posts by row position, services by the ServiceInfo itself.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemPostBinding
import databinding.ItemServiceBinding
import model.Post
import model.ServiceInfo

/** The post list: one title row a post. */
class PostAdapter(context: Context, private val listener: PostClickListener) :
  ListAdapter<Post, PostAdapter.Holder>(DIFF) {

  interface PostClickListener {
    /** [position] is the row's position in the RecyclerView, ad rows included. */
    fun onPostSelected(position: Int)
  }

  class Holder(val binding: ItemPostBinding) : RecyclerView.ViewHolder(binding.root)

  private val inflater = LayoutInflater.from(context)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    val holder = Holder(ItemPostBinding.inflate(inflater, parent))
    /**
     * The position is read at click time, not bind time, so a recycled holder reports its current
     * row. absoluteAdapterPosition also counts rows added by any adapter wrapping this one, which
     * is what the listener's contract expects.
     */
    holder.itemView.setOnClickListener { listener.onPostSelected(holder.absoluteAdapterPosition) }
    return holder
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    holder.binding.root.text = getItem(position).title
  }

  private companion object {
    val DIFF = object : DiffUtil.ItemCallback<Post>() {
      // Rows match on id. Contents are compared with the data class equals, so a change in any
      // field, such as the title, rebinds the row.
      override fun areItemsTheSame(oldItem: Post, newItem: Post) = oldItem.id == newItem.id
      override fun areContentsTheSame(oldItem: Post, newItem: Post) = oldItem == newItem
    }
  }
}

/** The service list: each service's name and description. */
class ServiceAdapter(context: Context, private val listener: ServiceClickListener) :
  ListAdapter<ServiceInfo, ServiceAdapter.Holder>(DIFF) {

  interface ServiceClickListener {
    fun onServiceSelected(currentService: ServiceInfo)
  }

  class Holder(val binding: ItemServiceBinding) : RecyclerView.ViewHolder(binding.root)

  private val inflater = LayoutInflater.from(context)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    val holder = Holder(ItemServiceBinding.inflate(inflater, parent))
    /**
     * bindingAdapterPosition is the position in this adapter's own list, so getItem finds the
     * tapped service even when another adapter wraps this one.
     */
    holder.itemView.setOnClickListener { listener.onServiceSelected(getItem(holder.bindingAdapterPosition)) }
    return holder
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    val service = getItem(position)
    holder.binding.serviceName.text = service.name
    holder.binding.serviceDescription.text = service.description
  }

  private companion object {
    val DIFF = object : DiffUtil.ItemCallback<ServiceInfo>() {
      override fun areItemsTheSame(oldItem: ServiceInfo, newItem: ServiceInfo) =
        oldItem.packageName == newItem.packageName
      override fun areContentsTheSame(oldItem: ServiceInfo, newItem: ServiceInfo) = oldItem == newItem
    }
  }
}
