package com.syleria.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syleria.UptodownApp
import com.syleria.models.PreRegister
import com.syleria.models.UserSession
import com.syleria.util.ApiClient
import com.syleria.util.ReleasesData
import com.syleria.util.ReleasesUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The lists of the upcoming-releases screen, from the server: the apps open to pre-registration
 * (the upcoming releases, in pages), and the upcoming releases the signed-in user pre-registered.
 */
class ReleasesViewModel : ViewModel() {
    enum class SortType { DATE, NAME }

    private val state = MutableStateFlow<ReleasesUiState>(ReleasesUiState.LoadingState)
    val uiState: StateFlow<ReleasesUiState> = state
    val preRegisters = MutableStateFlow(ArrayList<Any>())
    val releases = MutableStateFlow(ArrayList<Any>())

    /** The option chosen in the sort popup: 0 name, 1 date (the first order). */
    val sortOption = MutableStateFlow(1)

    private var loadJob: Job? = null
    private var pageJob: Job? = null
    private var order: String? = null

    val isLoading: Boolean get() = loadJob?.isActive == true || pageJob?.isActive == true
    var isLastPage = false
        private set

    /**
     * Loads both lists from the first page, each time the screen asks (it does on every resume, so
     * a sign-in shows the user's pre-registrations).
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadReleases(context: Context, sortType: SortType, isDefaultOrder: Boolean, reload: Boolean) {
        order = if (isDefaultOrder) null else if (sortType == SortType.NAME) "name" else "date"
        load(context.applicationContext)
    }

    private fun load(appContext: Context) {
        pageJob?.cancel()
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            state.value = ReleasesUiState.LoadingState
            val page = withContext(UptodownApp.ioDispatcher) { upcoming(appContext, 0) }
            val mine = withContext(UptodownApp.ioDispatcher) { preRegistered(appContext) }
            if (page == null) {
                state.value = ReleasesUiState.ErrorState
            } else {
                isLastPage = page.size < PAGE
                preRegisters.value = page
                releases.value = mine
                show()
            }
        }
    }

    /**
     * Appends the next page of the apps open to pre-registration.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadMore(context: Context, sortType: SortType, isDefaultOrder: Boolean) {
        if (isLoading || isLastPage) return
        val appContext = context.applicationContext
        pageJob = viewModelScope.launch {
            val page = withContext(UptodownApp.ioDispatcher) { upcoming(appContext, preRegisters.value.size) }
            if (page == null) {
                state.value = ReleasesUiState.ErrorState
            } else {
                isLastPage = page.size < PAGE
                preRegisters.value = ArrayList(preRegisters.value + page)
                show()
            }
        }
    }

    /**
     * false drops the page being loaded, whose order is no longer the chosen one.
     */
    fun setLoadingMore(loadingMore: Boolean) {
        if (!loadingMore) pageJob?.cancel()
    }

    /**
     * Asks the server whether the app can be pre-registered: onUnavailable when not; otherwise the
     * lists are loaded again, so it is among them.
     */
    fun verifyPreRegister(context: Context, preRegister: PreRegister, onUnavailable: () -> Unit) {
        val appContext = context.applicationContext
        viewModelScope.launch {
            val available = withContext(UptodownApp.ioDispatcher) {
                try {
                    val response = ApiClient(appContext).verifyPreRegister(preRegister.packageName)
                    !response.isError && JSONObject(response.json!!).getJSONObject("data").optBoolean("available")
                } catch (e: Exception) {
                    false
                }
            }
            if (available) {
                load(appContext)
            } else {
                onUnavailable()
            }
        }
    }

    /**
     * Pre-registers the app for the signed-in user; onAdded, on the main thread, once the server
     * has stored it.
     */
    fun addPreRegister(context: Context, preRegister: PreRegister, onAdded: () -> Unit) {
        val appContext = context.applicationContext
        viewModelScope.launch {
            val added = withContext(UptodownApp.ioDispatcher) {
                val session = UserSession.getSession(appContext)
                session != null && !ApiClient(appContext).addPreRegister(session.token, preRegister.packageName).isError
            }
            if (added) onAdded()
        }
    }

    private fun show() {
        state.value = ReleasesUiState.SuccessState(ReleasesData(preRegisters.value, releases.value))
    }

    /** A page of the upcoming releases from offset, or null when the server can't be read. */
    private fun upcoming(context: Context, offset: Int): ArrayList<Any>? = try {
        val response = ApiClient(context).getUpcomingReleases(order, PAGE, offset)
        if (response.isError || response.json == null) null else parse(response.json!!)
    } catch (e: Exception) {
        null
    }

    /** The signed-in user's pre-registrations; none without a session. */
    private fun preRegistered(context: Context): ArrayList<Any> = try {
        val session = UserSession.getSession(context)
        val response = session?.let { ApiClient(context).getPreRegistrations(it.token) }
        if (response == null || response.isError || response.json == null) ArrayList() else parse(response.json!!)
    } catch (e: Exception) {
        ArrayList()
    }

    private fun parse(json: String): ArrayList<Any> {
        val data = JSONObject(json).getJSONArray("data")
        return (0 until data.length()).mapTo(ArrayList()) { PreRegister.fromJSONObject(data.getJSONObject(it)) }
    }

    companion object {
        private const val PAGE = 10
    }
}
