/*
 * Lists the known servers sorted by ping and lets the user pick one, finishing with RESULT_OK
 * after a choice. The shared view model feeds the list: each updateListAction event rebuilds the
 * adapter's items from serversCache, and the first event also starts a TCP ping of all servers.
 * onResume re-sorts stored test results and reloads the server list. The menu offers subscription
 * import, a manual re-ping and a route to StartActivity in add mode.
 */
package ru.ixdenia

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.v2ray.ang.databinding.NewActivityListBinding
import com.v2ray.ang.dto.ServersCache
import com.v2ray.ang.util.MmkvManager

class ListActivity : BaseActivity(), ServerAdapter.Listener {

    private lateinit var binding: NewActivityListBinding
    /**
     * Set on the first list update so the automatic ping runs once per activity instance, while
     * later updates only redraw.
     */
    private var hasInitialPing = false

    /**
     * Built at field initialization with the activity as both listener and context; the adapter
     * uses the context only in its click handler, which runs after the activity is up.
     */
    private val adapter = ServerAdapter(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NewActivityListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Allow back navigation
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Setup list
        binding.rv.setHasFixedSize(true)
        binding.rv.adapter = adapter
    }

    /**
     * Orders servers by ascending ping; servers without a ping result go last.
     */
    fun sortItems(items: List<ServersCache>): List<ServersCache> {
        val comparator = Comparator<ServersCache> { o1, o2 ->
            val o1Ping = MmkvManager.decodeServerAffiliationInfo(o1.guid)?.testDelay
            // A stored delay of -1 is treated the same as missing affiliation data.
            val o1NoPing = o1Ping == null || o1Ping == -1L
            val o2Ping = MmkvManager.decodeServerAffiliationInfo(o2.guid)?.testDelay
            val o2NoPing = o2Ping == null || o2Ping == -1L

            return@Comparator if (o1NoPing && o2NoPing) {
                0 // Both have no ping or no ping data
            } else if (o1NoPing) {
                1 // o1 has no ping, should be sorted after o2
            } else if (o2NoPing) {
                -1 // o2 has no ping, should be sorted after o1
            } else {
                // Both have ping data, compare them
                o1Ping!!.compareTo(o2Ping!!)
            }
        }

        // sortedWith is stable, so servers without a ping keep their incoming order among
        // themselves. Example: delays 120, none, 45 become 45, 120, none. Affiliation info is
        // decoded again on every comparison.
        return items.sortedWith(comparator)
    }
    override fun setupViewModel() {
        mainViewModel.updateListAction.observe(this) { index ->
            adapter.items.clear()
            // Items whose remarks match dateRegex are dropped before sorting, and the whole list
            // is then redrawn.
            adapter.items.addAll(sortItems(mainViewModel.serversCache.filterNot { dateRegex.matches(it.config.remarks) }))
            adapter.notifyDataSetChanged()
            if (!hasInitialPing) {
                hasInitialPing = true
                mainViewModel.testAllTcping(this)
            }
        }
        mainViewModel.startListenBroadcast()
    }

    override fun onResume() {
        super.onResume()
        MmkvManager.sortByTestResults()
        mainViewModel.reloadServerList()
    }

    override fun onItemClick() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Initializes the options menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.new_menu_list, menu)
        return true
    }

    /**
     * Processes item selections in the options menu
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.item1 -> {
                importConfigViaSub()
                true
            }
            R.id.item2 -> {
                mainViewModel.testAllTcping(this)
                true
            }
            R.id.item3 -> {
                val intent = Intent(this, StartActivity::class.java)
                intent.putExtra(StartActivity.EXTRA_ADD, true)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
