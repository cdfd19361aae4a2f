/*
 * Shows two tabs of app entries, pre-registrations at position 0 and upcoming releases at position
 * 1, fed by a ReleasesViewModel whose uiState flow is collected on the main thread. Each resume
 * asks the view model to load, and the collector turns each state into loading, list, empty-text
 * and login-button visibility. The sort popup and the scroll listener change sortType and
 * isDefaultOrder and request reloads or further pages. Item clicks lead to app details, a login
 * dialog, a confirmation dialog or a verification call. All dialogs go through the inherited
 * currentDialog field, and each new dialog dismisses the one before.
 */
package com.syleria.activities

import com.syleria.menus.SortPopupMenu

import com.syleria.fonts.FontManager

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.syleria.R
import com.syleria.UptodownApp

import com.syleria.databinding.ErrorDialogBinding
import com.syleria.databinding.PreRegisterDialogBinding
import com.syleria.databinding.UpcomingReleasesBinding

import com.syleria.listeners.ReleaseItemListener

import com.syleria.models.PreRegister
import com.syleria.models.UserSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.syleria.adapters.ReleasesAdapter

import com.syleria.util.HtmlFormatter
import com.syleria.util.ReleasesUiState

import com.syleria.util.SpacingItemDecoration

/**
 * Reads and writes the currentDialog field inherited from BaseActivity, so every dialog below
 * replaces whatever that field held.
 */
class UpcomingReleasesActivity : BaseActivity() {
    private val viewModel: ReleasesViewModel by viewModels()
    /**
     * Lazy, so the layout is inflated on first access, which is the setContentView call in
     * setupViews during onCreate.
     */
    private val binding: UpcomingReleasesBinding by lazy { UpcomingReleasesBinding.inflate(layoutInflater) }
    /**
     * Stays null until the first SuccessState, and that null drives two choices: updateAdapter
     * creates instead of updating, and the loading view is shown only while it is null.
     */
    private var adapter: ReleasesAdapter? = null
    /**
     * Both values go into every load; after any popup choice isDefaultOrder becomes false, and
     * nothing here sets it back to true.
     */
    private var sortType = ReleasesViewModel.SortType.DATE
    private var isDefaultOrder = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()

        // Collection runs until lifecycleScope is cancelled when the activity is destroyed, so
        // states that arrive while it is paused are still applied to the views.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.uiState.collect { state ->
                when (state) {
                    is ReleasesUiState.LoadingState -> {
                        // Only the very first load covers the screen; later loads from resume,
                        // sorting or paging keep the current list visible.
                        if (adapter == null) {
                            binding.loadingView.visibility = View.VISIBLE
                        }
                    }
                    is ReleasesUiState.SuccessState -> {
                        binding.tabLayout.visibility = View.VISIBLE
                        binding.sortLayout.root.visibility = View.VISIBLE

                        // The tab position reaches the adapter only on updates; on creation the
                        // constructor gets just the two lists.
                        updateAdapter(
                            state.data.preRegisters,
                            state.data.releases,
                            binding.tabLayout.selectedTabPosition
                        )

                        // For example, with no pre-registrations and no releases the description
                        // text shows, and if either list has an item it is hidden.
                        binding.description.visibility =
                            if (state.data.preRegisters.isEmpty() && state.data.releases.isEmpty()) View.VISIBLE else View.GONE

                        // Removes the footer that the scroll listener adds when it asks for the
                        // next page.
                        adapter?.setLoadingFooter(false)

                        // A user without a session keeps the login button on the second tab.
                        val login = UserSession.getSession(this@UpcomingReleasesActivity) == null && binding.tabLayout.selectedTabPosition == 1
                        // Follows the same rule as onTabSelected, so for example a user with no
                        // session on tab 1 sees the login button and no list, whichever way the
                        // tab was reached.
                        binding.apply {
                            loginButton.visibility = if (login) View.VISIBLE else View.GONE
                            recyclerView.visibility = if (login) View.GONE else View.VISIBLE
                            loadingView.visibility = View.GONE
                        }
                    }
                    is ReleasesUiState.ErrorState -> {
                        // An error hides both loading indicators but leaves tabs, list and empty
                        // text as they were.
                        adapter?.setLoadingFooter(false)
                        binding.loadingView.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on every return to this screen, for example after
        // LoginActivity closes, always without forcing a reload.
        refreshReleases(false)
    }

    private fun refreshReleases(reload: Boolean) {
        // The reload flag comes from the caller: sorting and a successful add pass true, while
        // resume and the verification callback pass false.
        viewModel.loadReleases(this, sortType, isDefaultOrder, reload)
    }

    private fun checkPreRegister(preRegister: PreRegister) {
        // The block runs when the view model calls back. It shows the error dialog only when the
        // entry has a non-empty name, and it always refreshes afterwards.
        viewModel.verifyPreRegister(this, preRegister) {
            if (!preRegister.appName.isNullOrEmpty()) {
                showErrorDialog(preRegister.appName!!)
            }
            refreshReleases(false)
        }
    }

    private fun showPreRegisterDialog(preRegister: PreRegister) {
        if (!isFinishing) {
            // Dismissing first keeps at most one dialog on screen, because the button handlers
            // below dismiss whatever currentDialog holds when they are tapped.
            currentDialog?.dismiss()

            val bindingDialog = PreRegisterDialogBinding.inflate(layoutInflater)
            bindingDialog.apply {
                title.typeface = FontManager.tfBold
                title.text = getString(R.string.title_pre_register)
                message.typeface = FontManager.tfRegular
                // The formatter gets the app name as the text to emphasise inside the message, and
                // appName!! throws if the entry has no name.
                message.text = HtmlFormatter().format(
                    context = this@UpcomingReleasesActivity,
                    message = getString(R.string.dialog_pre_register, preRegister.appName),
                    strongText = preRegister.appName!!,
                )
                dismissButton.typeface = FontManager.tfBold
                dismissButton.visibility = View.VISIBLE
                // These handlers run only after the assignment below, so by then currentDialog
                // refers to this dialog.
                dismissButton.setOnClickListener { currentDialog!!.dismiss() }
                confirmButton.typeface = FontManager.tfBold
                confirmButton.text = getString(R.string.add)
                confirmButton.setOnClickListener {
                    // The registration starts in a new IO-dispatcher scope that is not tied to the
                    // activity lifecycle, and the dialog closes at once without waiting for it.
                    CoroutineScope(Dispatchers.IO).launch {
                        registerPreRegister(preRegister)
                    }
                    currentDialog!!.dismiss()
                }
                cancelButton.setOnClickListener { currentDialog!!.dismiss() }
            }

            val builder = AlertDialog.Builder(this)
            builder.setView(bindingDialog.root)
            builder.setCancelable(true)
            currentDialog = builder.create()

            currentDialog?.let { dialog ->
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.show()
            }
        }
    }

    private fun registerPreRegister(preRegister: PreRegister) {
        viewModel.addPreRegister(this, preRegister) {
            // After an add, the lists are reloaded with reload set to true.
            refreshReleases(true)
        }
    }

    /**
     * Uses the same layout as the pre-register dialog but does not make dismissButton visible, so
     * only confirm and cancel are wired here.
     */
    private fun showLoginDialog() {
        if (!isFinishing) {
            currentDialog?.dismiss()

            val bindingDialog = PreRegisterDialogBinding.inflate(layoutInflater)
            bindingDialog.apply {
                title.typeface = FontManager.tfBold
                title.text = getString(R.string.login)
                message.typeface = FontManager.tfRegular
                message.text = getString(R.string.login_to_pre_register)
                confirmButton.typeface = FontManager.tfBold
                confirmButton.text = getString(R.string.login)
                confirmButton.setOnClickListener {
                    val loginIntent = Intent(applicationContext, LoginActivity::class.java)
                    // The result of LoginActivity goes to loginLauncher, unlike the toolbar login
                    // button, which starts LoginActivity without a result callback.
                    loginLauncher.launch(
                        loginIntent,
                        UptodownApp.getPreferedSlide(this@UpcomingReleasesActivity)
                    )
                    currentDialog!!.dismiss()
                }
                cancelButton.setOnClickListener { currentDialog!!.dismiss() }
            }

            val builder = AlertDialog.Builder(this)
            builder.setView(bindingDialog.root)
            builder.setCancelable(true)
            currentDialog = builder.create()

            currentDialog?.let { dialog ->
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                dialog.show()
            }
        }
    }

    /**
     * Registered while the activity is being constructed, as a property initializer, which is
     * before it is started, as the Activity Result API requires.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 1) {
                val session = UserSession.getSession(this)
                if (session?.token != null && session.isValid(this)) {
                    UptodownApp.resetSession(this)
                    UptodownApp.refreshLists(this)
                }
            }
        }

    private fun updateAdapter(
        preRegisters: ArrayList<Any>,
        releases: ArrayList<Any>,
        selectedTab: Int,
    ) {
        // The first call builds the adapter with the shared itemListener and attaches it, and each
        // later call passes fresh lists together with the selected tab.
        if (adapter == null) {
            adapter = ReleasesAdapter(preRegisters, releases, this, itemListener)
            binding.recyclerView.adapter = adapter
        } else {
            adapter?.updateData(preRegisters, releases, selectedTab)
        }
    }

    private fun showErrorDialog(appName: String) {
        // Unlike the other dialogs, this one checks isFinishing only after the dialog is built,
        // and it never calls setCancelable.
        currentDialog?.dismiss()
        val builder = AlertDialog.Builder(this)
        val errorBinding = ErrorDialogBinding.inflate(layoutInflater)
        errorBinding.apply {
            title.typeface = FontManager.tfBold
            message.typeface = FontManager.tfRegular
            message.text = HtmlFormatter().format(
                context = this@UpcomingReleasesActivity,
                message = getString(R.string.cant_preregister_app, appName),
                strongText = appName,
            )
            button.typeface = FontManager.tfBold
            button.setOnClickListener { currentDialog!!.dismiss() }
        }

        builder.setView(errorBinding.root)
        currentDialog = builder.create()
        if (!isFinishing && currentDialog != null) {
            currentDialog?.let {
                it.window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )

                it.show()
            }
        }
    }

    /**
     * An object property, so it exists before updateAdapter first passes it to the adapter.
     */
    private val itemListener = object : ReleaseItemListener {
        override fun onItemClick(position: Int) {
            val tempAdapter = adapter
            // position indexes adapter.items, which can hold any type. Only PreRegister entries
            // open details, and every click is ignored while there is no connection.
            if (UptodownApp.hasInternet() && tempAdapter != null && tempAdapter.items.isNotEmpty()) {
                val item = tempAdapter.items[position]
                if (item is PreRegister) {
                    openAppDetail(item.packageName)
                }
            }
        }

        // Without a session the login dialog opens. With a session, the entry either gets the
        // confirmation dialog if the view model's preRegisters list already contains it, or else
        // goes to checkPreRegister.
        override fun onPreRegisterClick(position: Int) {
            if (UptodownApp.hasInternet()) {
                val session = UserSession.getSession(this@UpcomingReleasesActivity)
                if (session == null) {
                    showLoginDialog()
                } else {
                    // The cast throws unless position points at a PreRegister in the adapter's
                    // items.
                    val preRegister = adapter!!.items[position] as PreRegister
                    // The membership test uses PreRegister's equals against the view model's
                    // current list.
                    if (viewModel.preRegisters.value.contains(preRegister)) {
                        showPreRegisterDialog(preRegister)
                    } else {
                        lifecycleScope.launch {
                            checkPreRegister(preRegister)
                        }
                    }
                }
            }
        }
    }

    private fun setupViews() {
        setContentView(binding.root)
        ContextCompat.getDrawable(this, R.drawable.vector_arrow_back)?.let {
            binding.toolbar.navigationIcon = it
            binding.toolbar.navigationContentDescription = getString(R.string.back)
        }
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
        binding.title.typeface = FontManager.tfBold
        binding.loginButton.typeface = FontManager.tfBold
        binding.loginButton.setOnClickListener {
            startActivity(
                Intent(this, LoginActivity::class.java),
                UptodownApp.getPreferedSlide(this)?.toBundle()
            )
        }
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@UpcomingReleasesActivity)
            itemAnimator = DefaultItemAnimator()
            val spacing = resources.getDimension(R.dimen.spacing_xmedium).toInt()
            addItemDecoration(SpacingItemDecoration(spacing, spacing))
        }
        binding.description.typeface = FontManager.tfRegular
        // An empty click listener makes the loading overlay absorb taps, so the list underneath
        // cannot be clicked while it loads.
        binding.loadingView.setOnClickListener { }

        binding.sortLayout.sortTitle.typeface = FontManager.tfRegular
        binding.sortLayout.sortValue.typeface = FontManager.tfBold

        // The keys 0 and 1 match the branches in onOptionSelected below.
        val sortOptions = hashMapOf(
            0 to this.getString(R.string.sort_by_name),
            1 to this.getString(R.string.sort_by_upcoming)
        )

        binding.sortLayout.root.setOnClickListener { view ->
            val popupMenu = SortPopupMenu(
                context = this,
                root = view,
                options = sortOptions,
                onOptionSelected = { option, stringOption ->
                    when (option) {
                        0 -> {
                            sortType = ReleasesViewModel.SortType.NAME
                            isDefaultOrder = false
                        }
                        1 -> {
                            sortType = ReleasesViewModel.SortType.DATE
                            isDefaultOrder = false
                        }
                    }
                    if (viewModel.sortOption.value != option) {
                        viewModel.sortOption.value = option
                        binding.sortLayout.sortValue.text = stringOption
                        // The paging flag is cleared before the sorted reload so the new list
                        // starts from its first page.
                        viewModel.setLoadingMore(false)
                        refreshReleases(true)
                    }
                }
            )
            popupMenu.show()
        }

        // The tags mirror the positions, but the code here reads positions and never reads tags.
        val preRegisterTab = binding.tabLayout.newTab()
        val tabPreRegisterTextView =
            LayoutInflater.from(this).inflate(R.layout.tab_text_layout, binding.toolbar, false)
                    as TextView
        tabPreRegisterTextView.typeface = FontManager.tfBold
        tabPreRegisterTextView.text = getString(R.string.pre_registrations)
        preRegisterTab.customView = tabPreRegisterTextView
        preRegisterTab.tag = 0
        binding.tabLayout.addTab(preRegisterTab)

        val updatesTab = binding.tabLayout.newTab()
        val tabUpdatesTextView =
            LayoutInflater.from(this).inflate(R.layout.tab_text_layout, binding.toolbar, false)
                    as TextView
        tabUpdatesTextView.typeface = FontManager.tfRegular
        tabUpdatesTextView.text = getString(R.string.upcoming_releases)
        updatesTab.customView = tabUpdatesTextView
        updatesTab.tag = 1
        binding.tabLayout.addTab(updatesTab)

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val session = UserSession.getSession(this@UpcomingReleasesActivity)
                if (session == null && tab.position == 1) {
                    binding.loginButton.visibility = View.VISIBLE
                    binding.recyclerView.visibility = View.GONE
                } else {
                    binding.loginButton.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                    // The first child of TabLayout holds the tab views in order, so indexing it by
                    // position finds the custom title_tab text and makes it bold; onTabUnselected
                    // sets it back to regular.
                    val vg = binding.tabLayout.getChildAt(0) as ViewGroup
                    val tv = vg.getChildAt(tab.position).findViewById<TextView>(R.id.title_tab)
                    tv.typeface = FontManager.tfBold

                    // Switching tabs reuses the lists the view model already holds and starts no
                    // load.
                    updateAdapter(
                        viewModel.preRegisters.value,
                        viewModel.releases.value,
                        binding.tabLayout.selectedTabPosition
                    )

                    // Each switch returns the outer scroll view to the top so the new tab's list
                    // starts at its first item.
                    binding.scrollView.smoothScrollTo(0, 0)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val vg = binding.tabLayout.getChildAt(0) as ViewGroup
                val tv = vg.getChildAt(tab.position).findViewById<TextView>(R.id.title_tab)
                tv.typeface = FontManager.tfRegular
            }

            // Reselecting the current tab does nothing.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })


        // Loads the next page of pre-registrations when the list is scrolled near its end
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            // The RecyclerView sits inside scrollView, so paging listens to the outer view's
            // scroll changes rather than to RecyclerView scroll events.
            val layoutManager = binding.recyclerView.layoutManager
            val isPreRegisterTab = binding.tabLayout.selectedTabPosition == 0

            // Only the pre-registration tab pages. The view model's isLoading and isLastPage flags
            // stop requests while one is running or after the last page.
            if (isPreRegisterTab && !viewModel.isLoading && !viewModel.isLastPage && layoutManager != null) {
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition =
                    (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                // The next page is requested within 10 items of the end. For example, 5 children,
                // a first visible position of 20 and 34 items give 25 >= 24, so it loads; with 40
                // items, 25 < 30, so it waits.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 10) {
                    adapter?.setLoadingFooter(true)
                    viewModel.loadMore(this, sortType, isDefaultOrder)
                }
            }
        }
    }
}
