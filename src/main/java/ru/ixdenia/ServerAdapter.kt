/*
 * Binds server entries to radio-button rows and handles selection. A tap stores the server's guid
 * in the multi-process MMKV store "MAIN" under SELECTED_SERVER, copies the key and remarks into
 * the "userdetails" shared preferences, checks the row and notifies the weakly held listener.
 * Binding reads the same SELECTED_SERVER value back, so after a data refresh only the matching row
 * shows as checked.
 */
package ru.ixdenia

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.v2ray.ang.databinding.NewItemServerBinding
import com.v2ray.ang.dto.ServersCache
import com.v2ray.ang.util.MmkvManager
import java.lang.ref.WeakReference

class ServerAdapter(listener: Listener, val context: Context) :
        RecyclerView.Adapter<ServerAdapter.ItemHolder>() {

    /**
     * Held weakly; if the listener has been collected, a tap still saves the selection but no
     * callback fires.
     */
    private val reference = WeakReference(listener)
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    val items: MutableList<ServersCache> = mutableListOf()
    val itemsSort: MutableList<ServersCache> = mutableListOf()
    lateinit var sharedPref: SharedPreferences

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val binding = NewItemServerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemHolder(binding)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        holder.bind(position, item)
    }

    override fun onViewRecycled(holder: ItemHolder) {
        holder.unbind()
    }

    override fun getItemCount() = items.size

    inner class ItemHolder(private val binding: NewItemServerBinding) : RecyclerView.ViewHolder(binding.root) {

        init {
            itemView.setOnClickListener {
                try {
                    // If the holder is no longer bound, this position is NO_POSITION and the
                    // lookup throws, which the catch below only logs.
                    val position = bindingAdapterPosition
                    val item = items[position]
                    sharedPref = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE)
                    mainStorage?.encode("SELECTED_SERVER", item.guid)
                    sharedPref.edit().putString("key", "SELECTED_SERVER").apply()
                    sharedPref.edit().putString("value", item.config.remarks).apply()
                    binding.name.setCheckedProgrammatically(true)
                    reference.get()?.onItemClick()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        fun bind(position: Int, item: ServersCache) {
            val aff = MmkvManager.decodeServerAffiliationInfo(item.guid)
            val server = mainStorage?.decodeString("SELECTED_SERVER")
            // Setting both true and false clears a check left over from a recycled row.
            binding.name.setCheckedProgrammatically(item.guid == server)
            binding.name.text = item.config.remarks
            // Shows an empty label when no test info is stored for the guid.
            binding.ms.text = aff?.testDelayString ?: ""
        }

        fun unbind() {

        }
    }

    interface Listener {
        fun onItemClick()
    }


}
