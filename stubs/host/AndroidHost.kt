/*
 * The Android system's part for the app, played inside Robolectric (host code, not app code; the
 * start and the tests use it). Robolectric starts activities and services only when asked, so this
 * host launches the activity or starts the service that each intent names, hands the service's
 * binder to bindService callers, takes a finished activity off the screen, recreates the shown one
 * when the device turns, reports networks to registered callbacks, records browser intents,
 * installs the device parts Robolectric lacks (key store, Picasso's content provider) and, when the
 * VPN service stops itself, ends its process (":vpn") as the system does.
 */
package host

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.profile.ProfileManager
import app.profile.ProfileStorage
import app.profile.SingletonHolder
import com.belleren.client.android.api.UHStatus
import com.belleren.client.android.vpn.OpenVPNService
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.squareup.picasso.PicassoProvider
import java.security.Permission
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

class AndroidHost {
    companion object {
        const val NO_SCREEN = "[no screen of the app is shown]"
    }

    val app: Application = RuntimeEnvironment.getApplication()
    private val system = shadowOf(app)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private var current: ActivityController<out Activity>? = null
    private var serviceController: ServiceController<OpenVPNService>? = null
    private var startId = 0
    private val proxy = BinderProxy()
    private val networks = mutableMapOf<Int, Network>()
    private var lastIdle = System.currentTimeMillis()

    /** Every URI the app asked a browser to open. */
    val browsed = mutableListOf<Uri>()
    val activity: Activity? get() = current?.get()
    val service: OpenVPNService? get() = serviceController?.get()

    init {
        AndroidKeyStoreStandIn.install()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        ShadowVpnService.setPrepareResult(null) // the user has granted VPN permission
        newAppProcess()
        system.setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), proxy.binder)
        connectNetwork(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** The launcher starts the app: AppLauncher in a new task. */
    fun launch() {
        start(Intent(Intent.ACTION_MAIN).setClassName(app, "com.belleren.client.android.activities.AppLauncher")
            .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    /** The user leaves the app and its process ends; the next launch starts a fresh one. */
    fun close() {
        current?.let { if (!it.get().isFinishing) it.pause().stop().destroy() }
        current = null
        newAppProcess()
    }

    /** Runs the main looper (its clock keeping pace with real time) and serves the app's intents for [millis]. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastIdle))
            lastIdle = now
            ShadowInotifyFileObserver.reportWrites()
            serveIntents()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Settles until [done] holds, or fails after [millis]. */
    fun settleUntil(millis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting; screen:\n" + screen() }
            settle(50)
        }
    }

    private fun serveIntents() {
        // The system takes a finished activity off the screen (before starting the next one); with no
        // other, the launcher shows. So the shown activity is never a finishing one.
        current?.takeIf { it.get().isFinishing }?.let {
            it.pause().stop().destroy()
            current = null
        }
        while (true) {
            val activityIntent = system.nextStartedActivity
            if (activityIntent != null) {
                if (activityIntent.action == Intent.ACTION_VIEW) browsed += activityIntent.data!! else start(activityIntent)
                continue
            }
            val serviceIntent = system.nextStartedService ?: break
            startService(serviceIntent)
        }
        val running = service
        if (running != null && shadowOf(running).isStoppedBySelf) endServiceProcess()
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val cls = Class.forName((intent.component ?: error("no activity for $intent")).className, true, app.classLoader) as Class<Activity>
        val previous = current
        previous?.pause()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        if (controller.get().isFinishing) {
            controller.pause().stop().destroy()
            previous?.resume()
        } else {
            previous?.stop()
            current = controller
        }
    }

    private fun startService(intent: Intent) {
        // Robolectric lists bindService's intents among started services; the app starts this one only with an action.
        if (intent.component?.className != OpenVPNService::class.java.name || intent.action == null) return
        val controller = serviceController ?: Robolectric.buildService(OpenVPNService::class.java, intent).create().also {
            serviceController = it
            // The system reports the networks that match when a callback registers.
            connectivity.activeNetwork?.let { network -> shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) } }
            proxy.attach(it.get().onBind(Intent(app, OpenVPNService::class.java))!!)
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** The service stopped itself: its process ends (onDestroy exits it), and its binder goes. */
    private fun endServiceProcess() {
        proxy.detach()
        val controller = serviceController ?: return
        serviceController = null
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkPermission(perm: Permission?, context: Any?) {}
            override fun checkExit(status: Int) = throw ProcessEnded()
        })
        try {
            controller.destroy()
        } catch (e: Throwable) {
            if (generateSequence(e) { it.cause }.none { it is ProcessEnded }) throw e
        } finally {
            System.setSecurityManager(previous)
        }
    }

    private class ProcessEnded : SecurityException("process exited")

    // NETWORKS
    /** A network of [transport] (TRANSPORT_WIFI, _CELLULAR or _ETHERNET) comes up with internet access. */
    fun connectNetwork(transport: Int) {
        val type = legacyType(transport)
        val network = ShadowNetwork.newInstance(type)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        networks[transport] = network
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        updateActiveNetwork()
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }

    /** The network of [transport] goes away. */
    fun loseNetwork(transport: Int) {
        val network = networks.remove(transport) ?: return
        shadowOf(connectivity).removeNetwork(network)
        updateActiveNetwork()
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
    }

    private fun updateActiveNetwork() {
        val best = listOf(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)
            .firstOrNull { networks.containsKey(it) }
        shadowOf(connectivity).setActiveNetworkInfo(best?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, legacyType(it), 0, true, NetworkInfo.State.CONNECTED)
        })
    }

    private fun legacyType(transport: Int) = when (transport) {
        NetworkCapabilities.TRANSPORT_ETHERNET -> ConnectivityManager.TYPE_ETHERNET
        NetworkCapabilities.TRANSPORT_WIFI -> ConnectivityManager.TYPE_WIFI
        else -> ConnectivityManager.TYPE_MOBILE
    }

    // THE USER'S PART
    /**
     * Taps the [index]th view with id [name] (app or android), in the top dialog first, where the
     * touch lands on the first clickable view from it up; a toolbar's menu item if no view has it.
     */
    fun tap(name: String, index: Int = 0) {
        val id = idOf(name)
        var view = if (index == 0) find(id) else views(shown().window.decorView).filter { it.id == id && it.isShown }.getOrNull(index)
        while (view != null && !view.isClickable) view = view.parent as? View
        if (view != null) {
            check(view.isEnabled) { "$name is disabled" }
            view.performClick()
        } else {
            val toolbar = views(shown().window.decorView).filterIsInstance<Toolbar>().firstOrNull { it.menu.findItem(id) != null }
                ?: error("no view or menu item $name on screen")
            toolbar.menu.performIdentifierAction(id, 0)
        }
        settle()
    }

    /** Taps row [row] of the list [name]. */
    fun tapRow(name: String, row: Int) {
        val list = find(idOf(name)) as RecyclerView
        (list.findViewHolderForAdapterPosition(row) ?: error("row $row of $name is not on screen")).itemView.performClick()
        settle()
    }

    /** Taps the navigation (close) icon of the toolbar with id [name]. */
    fun navigate(name: String) {
        val toolbar = find(idOf(name)) as Toolbar
        views(toolbar).first { it is android.widget.ImageButton && (it as android.widget.ImageButton).drawable === toolbar.navigationIcon }.performClick()
        settle()
    }

    fun type(name: String, text: String) {
        (find(idOf(name)) as EditText).setText(text)
        settle(300)
    }

    /** Swipes row [row] of the list [name] to the left, as ItemTouchHelper reports a finished swipe. */
    fun swipeLeft(name: String, row: Int) {
        val list = find(idOf(name)) as RecyclerView
        val holder = list.findViewHolderForAdapterPosition(row) ?: error("row $row of $name is not on screen")
        val helper = (0 until list.itemDecorationCount).map(list::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val flags = callback.getMovementFlags(list, holder)
        check((flags and (ItemTouchHelper.LEFT shl 8)) != 0) { "row $row of $name can't be swiped left" }
        callback.onSwiped(holder, ItemTouchHelper.LEFT)
        settle()
    }

    /** Pulls the list inside the SwipeRefreshLayout [name] down to refresh. */
    fun pullToRefresh(name: String) {
        val layout = find(idOf(name)) as SwipeRefreshLayout
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener
        layout.isRefreshing = true
        listener.onRefresh()
        settle()
    }

    /** Drags the bottom sheet whose content holds [name], as a user's finger starts to move it. */
    fun drag(name: String) {
        var view: View? = find(idOf(name))
        while (view != null && sheetBehaviour(view) == null) view = view.parent as? View
        val behaviour = sheetBehaviour(view ?: error("$name is not in a sheet"))!!
        val callbacks = BottomSheetBehavior::class.java.getDeclaredField("callbacks").apply { isAccessible = true }.get(behaviour) as List<*>
        callbacks.forEach { (it as BottomSheetBehavior.BottomSheetCallback).onStateChanged(view, BottomSheetBehavior.STATE_DRAGGING) }
        settle()
    }

    /** The user turns the device: the system recreates the shown activity for the new orientation, with its saved state. */
    fun rotate() {
        val controller = current ?: error("$NO_SCREEN; relaunch starts the app again")
        val landscape = app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+port" else "+land")
        controller.configurationChange().visible()
        settle()
    }

    @Suppress("DEPRECATION")
    fun back() {
        activity?.onBackPressed()
        settle()
    }

    /** Taps the action titled [title] on the app's notification. */
    fun notificationAction(title: String) {
        val action = shadowOf(notifications).allNotifications.flatMap { it.actions?.toList() ?: emptyList() }
            .first { it.title.toString() == title }
        val intent = shadowOf(action.actionIntent).savedIntent
        if (shadowOf(action.actionIntent).isServiceIntent) startService(intent) else app.startActivity(intent)
        settle()
    }

    // WHAT THE SCREEN SHOWS
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Texts and buttons on screen, open dialogs, and the app's notifications. */
    fun screen(): String = buildString {
        activity?.let {
            append("[${it.javaClass.simpleName}]\n")
            describe(it.window.decorView, this, "  ")
        } ?: append("$NO_SCREEN\n")
        dialogs().forEach {
            append("[dialog]\n")
            describe(it.window.decorView, this, "  ")
        }
        shadowOf(notifications).allNotifications.forEach {
            val extras = it.extras
            append("[notification] ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}")
            it.actions?.forEach { action -> append(" [${action.title}]") }
            append("\n")
        }
    }

    fun texts(): List<String> = (listOfNotNull(activity?.window?.decorView) + dialogs().map { it.window!!.decorView })
        .flatMap { root -> visible(root).filterIsInstance<TextView>().map { it.text.toString() } }

    private fun describe(view: View, out: StringBuilder, indent: String) {
        visible(view).forEach {
            when {
                it is Button -> out.append("$indent[${it.text}]${if (it.isEnabled) "" else " (disabled)"}\n")
                it is EditText -> out.append("$indent${name(it)}: \"${it.text}\"${it.error?.let { e -> " error: $e" } ?: ""}\n")
                it is TextView && it.text.isNotEmpty() -> out.append("$indent${it.text}\n")
                it is ViewGroup && sheetBehaviour(it) != null -> out.append("$indent(sheet ${sheetState(it)})\n")
            }
        }
    }

    /** The shown views under [root], depth first, leaving out hidden ones and collapsed sheets. */
    private fun visible(root: View): List<View> {
        if (root.visibility != View.VISIBLE) return emptyList()
        if (sheetBehaviour(root)?.state == BottomSheetBehavior.STATE_COLLAPSED) return listOf(root)
        val children = (root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } }
        return listOf(root) + (children ?: emptyList())
    }

    private fun sheetBehaviour(view: View) = ((view.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomSheetBehavior<*>)

    private fun sheetState(view: View) = when (sheetBehaviour(view)?.state) {
        BottomSheetBehavior.STATE_EXPANDED -> "expanded"
        BottomSheetBehavior.STATE_COLLAPSED -> "collapsed"
        else -> "moving"
    }

    private fun name(view: View) = if (view.id == View.NO_ID) "?" else app.resources.getResourceEntryName(view.id)

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun find(id: Int): View? =
        dialogs().reversed().firstNotNullOfOrNull { it.findViewById<View>(id) } ?: shown().findViewById(id)

    private fun shown(): Activity = activity ?: error("$NO_SCREEN; relaunch starts the app again")

    private fun idOf(name: String): Int =
        app.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 }
            ?: app.resources.getIdentifier(name, "id", "android").takeIf { it != 0 }
            ?: error("no id named $name")

    /** A fresh app process: the app's singletons start empty, as after the process is started anew. */
    fun newAppProcess() {
        reset(ProfileStorage, ProfileStorage::class.java)
        reset(ProfileManager, ProfileManager::class.java)
        UHStatus.statusMessages = emptyMap()
        UHStatus::class.java.getDeclaredField("apiStatusSynced").apply { isAccessible = true }.set(null, false)
    }

    private fun reset(holder: SingletonHolder<*, *>, cls: Class<*>) {
        val constructor = cls.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(holder, { context: Context -> constructor.newInstance(context) })
    }

    /**
     * The binder that bindService hands the app for OpenVPNService. Binding does not start the
     * service: clients that register before it runs are registered with it once it starts, and again
     * with each new instance, as the system reconnects a binding when the service comes back.
     */
    private class BinderProxy : Handler(Looper.getMainLooper()) {
        private val clients = mutableSetOf<Messenger>()
        private var target: Messenger? = null
        val binder: IBinder = Messenger(this).binder

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> clients += msg.replyTo
                1 -> clients -= msg.replyTo
            }
            target?.send(Message.obtain(msg))
        }

        fun attach(serviceBinder: IBinder) {
            target = Messenger(serviceBinder)
            clients.forEach { target!!.send(Message.obtain().apply { what = 0; replyTo = it }) }
        }

        fun detach() {
            target = null
        }
    }
}
