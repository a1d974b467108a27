/*
 * Runs the app's main screen, which switches content fragments from a bottom navigation bar,
 * serves toolbar menu actions and shows bottom-sheet actions for media items. Startup either shows
 * the videos fragment or asks for storage permissions, and a grant in onRequestPermissionsResult
 * then shows the videos. showFragment records the current fragment and sets menu visibility, and
 * the menu handlers read that fragment's type. A consent update runs in parallel with ad setup,
 * and an atomic flag makes sure ad loading starts once.
 */
package com.selritec.kherod.uygdl.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.selritec.kherod.uygdl.PlaylistDatabase.PlaylistViewModel
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.activity.settings.SettingsActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.ActionBarHost
import unnamed.AdsRunnable
import unnamed.BackPressedCallback
import unnamed.BindingInflater
import unnamed.CloseClick
import unnamed.DialogAddUrlBinding
import unnamed.DownloadApi
import unnamed.FragmentHost
import unnamed.GridListFragment
import unnamed.ItemActionClick
import unnamed.ItemListHost
import unnamed.MainBinding
import unnamed.MainCallback
import unnamed.MediaActionClick
import unnamed.MediaActionsHost
import unnamed.MediaEntry
import unnamed.MediaFile
import unnamed.MediaListHost
import unnamed.MenuClick
import unnamed.MusicFragment
import unnamed.NavModel
import unnamed.PlaybackListener
import unnamed.PlaylistFragment
import unnamed.PremiumChecker
import unnamed.RefreshListener
import unnamed.RetrofitProvider
import unnamed.ShareIntentHelper
import unnamed.SnackClick
import unnamed.StatusObserver
import unnamed.ToolbarHost
import unnamed.UrlClick
import unnamed.UrlDialog
import unnamed.UrlDialogHost
import unnamed.UrlListener
import unnamed.VideosFragment
import unnamed.VolumeCancel
import unnamed.VolumeOk

/**
 * Silences deprecation warnings for APIs used here, such as android.preference.PreferenceManager
 * and onRequestPermissionsResult.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), PlaybackListener, MediaActionsHost, UrlListener, MediaListHost, ItemListHost, UrlDialogHost, FragmentHost, ActionBarHost, ToolbarHost {
    /**
     * getAndSet in initAds turns this to true on the first call, so later calls return at once,
     * even when consent arrives after onCreate already started ads.
     */
    val adsRequested: AtomicBoolean = AtomicBoolean(false)
    /**
     * Assigned in onCreate before the consent update; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var consentInformation: ConsentInformation
    val TAG = "MainActivity"
    lateinit var binding: MainBinding
    /**
     * Holds the status-fetch subscription from initAds; onDestroy disposes it so StatusObserver is
     * not invoked after the activity is gone.
     */
    val disposables = CompositeDisposable()
    /**
     * Must be created before initAds runs, because initAds calls fetchStatus on it when no status
     * is cached.
     */
    lateinit var api: DownloadApi

    /**
     * The last fragment passed to showFragment; the delete-all and grid/list handlers act only
     * when it has the matching type.
     */
    var currentFragment: Fragment? = null
    /**
     * All menu references stay null until onCreateOptionsMenu runs, so code that touches them uses
     * safe calls.
     */
    var optionsMenu: Menu? = null
    var deleteAllItem: MenuItem? = null
    var gridOrListItem: MenuItem? = null
    /**
     * Mirrors the last value passed to switchLayout; it starts false, so the first toggle calls
     * switchLayout(true).
     */
    var gridMode: Boolean = false
    var searchItem: MenuItem? = null
    lateinit var playlistViewModel: PlaylistViewModel
    /**
     * Replaced by a fresh dialog each time the sound_edit entry is chosen.
     */
    var volumeDialog: AlertDialog? = null

    /**
     * PremiumChecker runs before super.onCreate, and the binding is inflated before any code that
     * touches views. showVideos can run here before the options menu exists, which is why
     * showFragment guards the menu items.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        PremiumChecker.check(this)
        PremiumChecker.refresh(this)
        super.onCreate(savedInstanceState)

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(this, 2))

        // The cast throws ClassCastException if the inflater returns any binding type other than
        // MainBinding.
        binding = BindingInflater.inflate(R.layout.activity_main, layoutInflater, null) as MainBinding
        setContentView(binding.root)

        val navigation = binding.bottomNavigation
        ViewCompat.setOnApplyWindowInsetsListener(navigation, MainCallback(this))
        // Without permission the videos fragment is not shown here; it is shown later from
        // onRequestPermissionsResult once the first result comes back granted.
        if (hasMediaPermission()) {
            showVideos()
        } else
            requestStoragePermissions()

        setSupportActionBar(binding.toolbar)
        // The default title is hidden, and toolbarTitle shows the screen name instead; showVideos
        // sets the same text again.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbarTitle.text = getString(R.string.videos_title)

        // Scoped to the activity, so the same view model survives configuration changes.
        playlistViewModel = ViewModelProvider(this)[PlaylistViewModel::class.java]

        binding.swipeRefresh.setOnRefreshListener(RefreshListener(this))

        // Items get ids 1 to 3, and show(1, true) selects the videos entry to match the fragment
        // shown above.
        binding.bottomNavigation.add(NavModel(1, R.drawable.ic_baseline_video_library_24))
        binding.bottomNavigation.add(NavModel(2, R.drawable.ic_music_player))
        binding.bottomNavigation.add(NavModel(3, R.drawable.direct_download))
        binding.bottomNavigation.show(1, true)

        binding.bottomNavigation.setOnClickMenuListener(MenuClick(this))

        // Created before the consent block below, which may call initAds and so needs api.
        api = RetrofitProvider.getInstance().create(DownloadApi::class.java)
        val consentParams = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // The update runs asynchronously; separate MainCallback instances receive the success and
        // failure results.
        consentInformation.requestConsentInfoUpdate(
            this,
            consentParams,
            MainCallback(this),
            MainCallback(this)
        )

        // initialize ads if consent already available
        if (consentInformation.canRequestAds()) {
            // canRequestAds can already be true from consent stored in an earlier session, so ads
            // start without waiting for the update; adsRequested stops a second start.
            initAds()
        }
        
        // Request FOREGROUND_SERVICE_DATA_SYNC permission for Android 14+ (API 34+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Checked only on API 34 and above. Request code 55 has no branch in
            // onRequestPermissionsResult, which reacts only to code 1.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC),
                    55
                )
            }
        }
    }

    companion object {
        /**
         * Shares the given media uri through a chooser.
         */
        @JvmStatic
        fun shareMedia(activity: MainActivity, uri: Uri?) {
            // Builds an ACTION_SEND intent, adds sender extras in the same way ShareCompat does,
            // attaches the uri if there is one and launches it through a chooser with no title.
            val intent = Intent().setAction(Intent.ACTION_SEND)
            
            // The plain and interop keys both carry the package, so receivers that read either key
            // can find the sender.
            intent.putExtra(ShareCompat.EXTRA_CALLING_PACKAGE, activity.packageName)
            intent.putExtra(ShareCompat.EXTRA_CALLING_PACKAGE_INTEROP, activity.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            
            // Find the activity to set calling activity
            var context: android.content.Context? = activity
            var foundActivity: android.app.Activity? = null
            // Walks the ContextWrapper chain through baseContext until it reaches an Activity; a
            // MainActivity argument matches on the first pass.
            while (context is android.content.ContextWrapper) {
                if (context is android.app.Activity) {
                    foundActivity = context
                    break
                }
                context = context.baseContext
            }
            
            if (foundActivity != null) {
                val componentName = foundActivity.componentName
                intent.putExtra(ShareCompat.EXTRA_CALLING_ACTIVITY, componentName)
                intent.putExtra(ShareCompat.EXTRA_CALLING_ACTIVITY_INTEROP, componentName)
            }
            
            // Example: a non-null uri gives a one-element list, while a null uri gives null and
            // the stream extras are cleared below.
            val intentData = if (uri != null) arrayListOf(uri) else null
            
            // If there are several, use intentData
            intent.type = "*/*"  // All file types can be shared
            // A list with more than one uri is sent as ACTION_SEND_MULTIPLE; one uri becomes
            // EXTRA_STREAM on ACTION_SEND.
            if (intentData != null && intentData.size > 1) {
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, intentData)
                ShareIntentHelper.attachStreams(intent, intentData)
            } else {
                intent.action = Intent.ACTION_SEND
                if (intentData != null && !intentData.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_STREAM, intentData[0])
                    ShareIntentHelper.attachStreams(intent, intentData)
                } else {
                    // Removes any stream extra so the chooser sends no attachment when there is no
                    // uri.
                    intent.removeExtra(Intent.EXTRA_STREAM)
                    ShareIntentHelper.clearStreams(intent)
                }
            }
            
            // Start share dialog
            activity.startActivity(
                Intent.createChooser(intent, null)
            )
        }
    }

    /**
     * Also called directly by the home handler. close and clear run before inflating so a repeat
     * call does not add the entries twice, and menu!! throws if the menu is null.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        PremiumChecker.check(this)
        menu?.let {
            it.close()
            it.clear()
        }
        menuInflater.inflate(R.menu.main_menu, menu)
        optionsMenu = menu
        deleteAllItem = menu!!.findItem(R.id.deleteAllPlaylist)
        gridOrListItem = menu.findItem(R.id.gridOrList)
        // Both items start hidden; showFragment later shows the one that fits the current fragment
        // type.
        deleteAllItem!!.isVisible = false
        gridOrListItem!!.isVisible = false
        searchItem = menu.findItem(R.id.search)
        // MenuBuilder is AppCompat's menu class; this call makes icons appear in the overflow list
        // too.
        if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    /**
     * The home, url, sound_edit and settings cases return true; deleteAllPlaylist and gridOrList
     * fall through to the result of super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Rebuilding the cached menu hides both fragment-specific items; showVideos then
                // sets their visibility for the videos fragment.
                val menu = optionsMenu
                onCreateOptionsMenu(menu)
                showVideos()
                return true
            }

            R.id.url -> {
                val dialog = UrlDialog(this)
                val dialogBinding = BindingInflater.inflate(
                    R.layout.dialog_add_url,
                    LayoutInflater.from(this),
                    null
                ) as DialogAddUrlBinding
                // The binding and listener are set before the dialog is shown, so a confirm click
                // can reach onUrlSelected or onUrlConfirmed here.
                dialog.binding = dialogBinding
                dialog.setContentView(dialogBinding.root)
                dialog.listener = this
                val clickListener = UrlClick(dialog)
                dialogBinding.confirmButton.setOnClickListener(clickListener)
                // window!! is read after setContentView; a width of MATCH_PARENT makes the dialog
                // span the screen.
                dialog.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // A transparent window lets the layout's own background and shape show.
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.setCancelable(true)
                dialog.show()
                return true
            }

            R.id.sound_edit -> {
                PremiumChecker.check(this)
                val dialogViewEdit =
                    LayoutInflater.from(this).inflate(R.layout.edit_sound_dialog, null)
                // The SeekBar is held as a ProgressBar because only progress is set here.
                val seekBar: ProgressBar = dialogViewEdit.findViewById<SeekBar>(R.id.seek_bar)
                // Reads the default shared preferences file under a key from a string resource.
                // Example: with nothing stored, the bar starts at 7.
                val volume: Int = getSharedPreferences(
                    PreferenceManager.getDefaultSharedPreferencesName(
                        this
                    ), MODE_PRIVATE
                ).getInt(
                    getString(R.string.soundKey), 7
                )
                seekBar.progress = volume
                val close: ImageView = dialogViewEdit.findViewById(R.id.close)
                close.setOnClickListener(CloseClick(this))
                val builder = AlertDialog.Builder(this)
                // VolumeOk gets the seek bar so it can read the chosen value when OK is pressed.
                builder.setView(dialogViewEdit).setPositiveButton(
                    getString(R.string.ok), VolumeOk(seekBar, this)
                ).setNegativeButton(
                    getString(R.string.cancel), VolumeCancel()
                )
                volumeDialog = builder.create()
                volumeDialog!!.show()
                return true
            }

            R.id.settings -> {
                // This activity is finished after launching settings, so it does not stay on the
                // back stack behind settings.
                startActivity(Intent(baseContext, SettingsActivity::class.java))
                finish()
                return true
            }

            R.id.deleteAllPlaylist -> {
                // Only act when presenting playlist fragment
                (currentFragment as? PlaylistFragment)?.let { playlistFrag ->
                    val message = playlistFrag.getString(R.string.delete_all_ask)
                    // Example: with exactly one playlist the count is not above 1, so a "no
                    // playlist" snackbar appears instead of the delete dialog.
                    if (playlistFrag.playlists.size > 1) {
                        playlistFrag.showDeleteDialog(message, playlistFrag.getString(R.string.delete_f), true)
                    } else
                        Snackbar.make(
                            playlistFrag.binding.root,
                            playlistFrag.binding.root.resources.getText(R.string.no_playlist_found),
                            Snackbar.LENGTH_LONG
                        ).let { bar ->
                            val color = ContextCompat.getColor(
                                playlistFrag.requireContext(),
                                R.color.lightBlue
                            )
                            ((bar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).actionView.setTextColor(
                                color
                            )
                            bar.setAction(playlistFrag.getString(R.string.ok), SnackClick(bar))
                            bar.show()
                        }
                }
            }

            R.id.gridOrList -> {
                // Only act when presenting the grid/list fragment
                if (currentFragment is GridListFragment) {
                    // Example: with gridMode false the list icon is set, search is hidden,
                    // switchLayout(true) runs and gridMode becomes true; the next tap reverses
                    // each step.
                    if (gridMode) {
                        gridOrListItem!!.setIcon(R.drawable.ic_baseline_grid_on_24)
                        searchItem?.isVisible = true
                    } else {
                        gridOrListItem!!.setIcon(R.drawable.ic_baseline_format_list_bulleted_24)
                        searchItem?.isVisible = false
                    }
                    (currentFragment as GridListFragment).switchLayout(!gridMode)
                    gridMode = !gridMode
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onMediaStateChanged(mediaFile: MediaFile, isPlaying: Boolean) {}

    var itemActionsDialog: BottomSheetDialog? = null
    var mediaActionsDialog: BottomSheetDialog? = null    

    /**
     * The layout is inflated with the root as parent for layout params but not attached, since the
     * bottom sheet hosts it. Codes 0, 1 and 2 tell MediaActionClick which row was tapped: play,
     * share or favourite.
     */
    override fun showMediaActions(mediaFile: MediaFile) {
        mediaActionsDialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.media_actions, binding.root as ViewGroup, false)
        mediaActionsDialog?.let {
            it.setContentView(view)
            val fileName = view.findViewById<TextView>(R.id.MediaFileName)
            val play = view.findViewById<TextView>(R.id.playMediaFile)
            val share = view.findViewById<TextView>(R.id.shareMediaFile)
            val like = view.findViewById<TextView>(R.id.AddToFavourite)
            fileName.text = String.format(getString(R.string.mediaTxt), mediaFile.name)
            // Only favourites change the label and icon; other files keep the layout's default
            // favourite text.
            if (mediaFile.favourite) {
                like.text = getString(R.string.remove_from_favourite)
                like.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.ic_like),
                    null,
                    null,
                    null
                )
            }
            play.setOnClickListener(MediaActionClick(this, mediaFile, 0))
            share.setOnClickListener(MediaActionClick(this, mediaFile, 1))
            like.setOnClickListener(MediaActionClick(this, mediaFile, 2))
            it.show()
        }
    }

    override fun onItemStateChanged(entry: MediaEntry, liked: Boolean) {}

    /**
     * Works like showMediaActions but for a MediaEntry, showing the wrapped media's name and
     * wiring ItemActionClick.
     */
    override fun showItemActions(entry: MediaEntry) {
        itemActionsDialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.media_actions, binding.root as ViewGroup, false)
        itemActionsDialog?.let {
            it.setContentView(view)
            val fileName = view.findViewById<TextView>(R.id.MediaFileName)
            val play = view.findViewById<TextView>(R.id.playMediaFile)
            val share = view.findViewById<TextView>(R.id.shareMediaFile)
            val like = view.findViewById<TextView>(R.id.AddToFavourite)
            fileName.text = String.format(getString(R.string.mediaTxt), entry.media.name)
            if (entry.favourite) {
                like.text = getString(R.string.remove_from_favourite)
                like.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.ic_like),
                    null,
                    null,
                    null
                )
            }
            play.setOnClickListener(ItemActionClick(this, entry, 0))
            share.setOnClickListener(ItemActionClick(this, entry, 1))
            like.setOnClickListener(ItemActionClick(this, entry, 2))
            it.show()
        }
    }

    // URL dialog callback
    override fun onUrlSelected(link: String) {
        // Both URL callbacks take the same path and open the player on the link.
        playUrl(link)
    }

    override fun onUrlConfirmed(link: String) {
        playUrl(link)
    }

    /**
     * On API 33 and above all three READ_MEDIA permissions must be granted, so any one missing
     * returns false. Older versions check only READ_EXTERNAL_STORAGE.
     */
    fun hasMediaPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_MEDIA_AUDIO
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_MEDIA_VIDEO
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_MEDIA_IMAGES
                    ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun initAds() {
        // The flag stays set even for premium users, so ad setup is never tried again for this
        // activity instance.
        if (adsRequested.getAndSet(true)) return
        // skip loading ads for premium users
        if (!PremiumChecker.isPremium(this)) {
            // With no cached status it is fetched on the io scheduler and delivered to
            // StatusObserver on the main thread; otherwise AdsRunnable runs on a new thread.
            if (PremiumChecker.status == null) {
                val disposable: Disposable = api.fetchStatus()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(StatusObserver(this))
                disposables.add(disposable)
            } else {
                Thread(AdsRunnable(this)).start()
            }
        }
    }

    fun showVideos() {
        binding.bottomNavigation.show(1, true)
        supportActionBar?.let { it.setDisplayShowTitleEnabled(false); it.setDisplayHomeAsUpEnabled(false) }
        binding.toolbarTitle.text = getString(R.string.videos_title)
        val layout = binding.swipeRefresh
        // The fragment held in VideosFragment.instance is reused if present; onStop clears it, so
        // the first call after a stop builds a new fragment tied to this swipeRefresh.
        if (VideosFragment.instance == null) {
            val fragment = VideosFragment()
            fragment.adapter = null
            fragment.videos = ArrayList()
            fragment.refreshLayout = layout
            VideosFragment.instance = fragment
        }
        showFragment(VideosFragment.instance)
    }

    fun playUrl(url: String) {
        val i = Intent(this, ExoplayerActivity::class.java)
        // Passes the link under the "url" extra to ExoplayerActivity.
        i.putExtra("url", url)
        startActivity(i)
    }

    fun requestStoragePermissions() {
        val perms = ArrayList<String>()
        // Examples: on API 28 the request holds WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE,
        // and on API 30 only READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.READ_MEDIA_VIDEO)
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
            perms.add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Request code 1 is the only code that onRequestPermissionsResult acts on.
        ActivityCompat.requestPermissions(this, perms.toTypedArray(), 1)
    }

    override fun onStart() {
        // PremiumChecker runs before super.onStart, as it does in onCreate.
        PremiumChecker.check(this)
        super.onStart()
    }

    override fun onStop() {
        // Clearing the static instances stops them from keeping fragments past this stop; the next
        // showVideos builds a new VideosFragment.
        VideosFragment.instance = null
        MusicFragment.instance = null
        super.onStop()
    }

    override fun onDestroy() {
        // Disposing cancels a pending status fetch before the activity is destroyed.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only grantResults[0] decides the outcome. Example: on API 28 that is
        // WRITE_EXTERNAL_STORAGE, so a denied write shows the snackbar even if read was granted.
        // An empty array, as on a cancelled request, does nothing.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(
                        binding.bottomNavigation,
                        binding.bottomNavigation.resources.getText(
                            R.string.give_permission
                        ), Snackbar.LENGTH_LONG
                    ).let {
                        val color = ContextCompat.getColor(
                            this@MainActivity,
                            R.color.lightBlue
                        )
                        ((it.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).actionView.setTextColor(
                            color
                        )
                        it.setAction(getString(R.string.ok), SnackClick(it))
                        it.show()
                    }
                } else {
                    try {
                        showVideos()
                    } catch (e: Exception) {
                        // If showing the videos throws, every activity in this task is finished.
                        finishAffinity()
                    }
                }
            }
        }
    }

    /**
     * Sets menu visibility before the replace, so the items match the incoming fragment;
     * fragment!! throws on null. commit runs asynchronously, so the swap happens after this
     * returns.
     */
    fun showFragment(fragment: Fragment?) {
        // Show/hide playlist-specific actions depending on fragment type
        deleteAllItem?.isVisible = fragment is PlaylistFragment
        gridOrListItem?.isVisible = fragment is GridListFragment

        currentFragment = fragment
        val manager = supportFragmentManager
        manager.beginTransaction().replace(binding.fragmentContainer.id, fragment!!).commit()
    }
}
