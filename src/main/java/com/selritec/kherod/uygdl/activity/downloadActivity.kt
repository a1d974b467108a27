/*
 * Runs the download screen. It shows a list of downloads fed by LiveData from DownloadViewModel,
 * sorted by the order_by preference, plus a bottom sheet where the user enters a URL, file name,
 * folder and an optional time and date, and a second bottom sheet with actions for one download.
 * onCreate builds both view bindings by hand, wires up the dialog, registers for preference
 * changes, asks for consent and starts observing the list. It then passes the launching intent to
 * handleIntent, which opens the URL dialog for anime or VIEW intents. The isAnimeDownload and
 * isExternalView flags come from the intent action and steer ads, back navigation and cleanup. The
 * companion functions read and write this activity's public fields, so onCreate must set those
 * fields before any companion function runs.
 */
package com.selritec.kherod.uygdl.activity

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.transition.Slide
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.TextUtilsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.selritec.kherod.uygdl.Downloader.Downloader
import com.selritec.kherod.uygdl.Downloader.NewDownloaderManager
import com.selritec.kherod.uygdl.R
import com.selritec.kherod.uygdl.model.ActiveDownload
import com.selritec.kherod.uygdl.model.Admob

import io.reactivex.disposables.CompositeDisposable

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import unnamed.ActionCallback
import unnamed.ActiveDownloadOptionsBinding
import unnamed.ActivityDownloadBinding
import unnamed.ActivityRunnable
import unnamed.BackPressedCallback
import unnamed.BannerAdListener
import unnamed.ClickListener
import unnamed.ConsentErrorListener
import unnamed.ConsentUpdateListener
import unnamed.DefaultLocation
import unnamed.DelayedRunnable
import unnamed.DownloadAdapter
import unnamed.DownloadApi
import unnamed.DownloadPrefsHelper
import unnamed.DownloadViewModel
import unnamed.DownloaderCallback
import unnamed.InterstitialAfterCallback
import unnamed.InterstitialCallback
import unnamed.InterstitialHelper
import unnamed.InterstitialLoadCallback
import unnamed.InterstitialShowTask
import unnamed.LiveDataObserver
import unnamed.LocationPickerListener
import unnamed.PickerDialogFragment
import unnamed.PremiumChecker
import unnamed.RetrofitProvider
import unnamed.UiCallback

/**
 * The activity is its own preference-change listener (registered in onCreate) and its own time and
 * date callback. Both callbacks write into the shared calendar field and into the dialog's time
 * and date views.
 */
class downloadActivity : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener, ActionCallback, UiCallback {
    /**
     * Starts true. setupAds sets it true again when none of the three ad unit keys is configured.
     */
    @JvmField
    var adsDisabled: Boolean = true
    /**
     * Only its banner id is read. When this is null, setupAds skips the banner and still sets up
     * the interstitials.
     */
    @JvmField
    var admob: Admob? = null
    /**
     * Helper for the interstitial configured under InterstitialAfterKey2. It is created in
     * setupAds and destroyed and nulled in onDestroy.
     */
    @JvmField
    var afterAd: InterstitialHelper? = null
    @JvmField
    var apiService: DownloadApi? = null
    /**
     * Helper for the interstitial configured under InterstitialBeforeKey2. setupAds queues it to
     * show when the screen was opened by an anime or external intent.
     */
    @JvmField
    var beforeAd: InterstitialHelper? = null
    /**
     * Built by hand in onCreate and non-null after it. The companion functions dereference it with
     * !!.
     */
    @JvmField
    var binding: ActivityDownloadBinding? = null
    @JvmField
    var consentInformation: ConsentInformation? = null
    @JvmField
    var disposables: CompositeDisposable = CompositeDisposable()
    @JvmField
    var downloadDateView: TextView? = null
    /**
     * URL entry sheet, created once in onCreate. It cannot be dismissed by tapping outside, so it
     * closes only through explicit dismiss calls.
     */
    @JvmField
    var downloadDialog: BottomSheetDialog? = null
    @JvmField
    var downloadTimeView: TextView? = null
    /**
     * Holds the anime intent so that onStartDownloadClicked can read its extras later.
     */
    @JvmField
    var pendingIntent: Intent? = null
    /**
     * When non-null, setupAds and onCreate skip the extra loadBeforeInterstitial call.
     */
    @JvmField
    var preloadedAd: InterstitialAd? = null
    /**
     * The final file name, including its extension, computed by onStartDownloadClicked and used
     * for the download and the anime broadcast.
     */
    @JvmField
    var fileName: String? = null
    @JvmField
    var locationView: TextView? = null
    @JvmField
    var fileNameView: TextView? = null
    @JvmField
    var urlEditText: EditText? = null

    @JvmField
    var activityInstance: downloadActivity? = null // Store a reference to the activity
    /**
     * When set and the user is not premium, the toolbar home button shows this ad instead of
     * navigating back.
     */
    @JvmField
    var interstitialAfter: InterstitialAd? = null
    /**
     * True only when the current intent's action is download.anime.action. It is recomputed in
     * onNewIntent.
     */
    @JvmField
    var isAnimeDownload = false
    @JvmField
    var adapter: DownloadAdapter? = null
    @JvmField
    var viewModel: DownloadViewModel? = null
    /**
     * Mirrors the order_by preference. It tells removeOrderObserver which LiveData to detach from,
     * so it must always name the source that is currently observed.
     */
    @JvmField
    var orderBy: String? = null
    @JvmField
    var optionsDialog: BottomSheetDialog? = null
    /**
     * The download whose options sheet was opened last.
     */
    @JvmField
    var selectedDownload: ActiveDownload? = null
    @JvmField
    var optionsBinding: ActiveDownloadOptionsBinding? = null

    @JvmField
    var handler: Handler? = null
    /**
     * Removed from handler in onDestroy so that it cannot run after the activity is gone.
     */
    @JvmField
    var dismissRunnable: DelayedRunnable? = null
    @JvmField
    var isExternalView = false
    /**
     * Set from FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. navigateBack then calls finishAffinity instead
     * of opening MainActivity.
     */
    @JvmField
    var fromHistory = false
    @JvmField
    var downloaderManager: NewDownloaderManager? = null
    @JvmField
    var prefs: SharedPreferences? = null
    /**
     * Collects the hour, minute and date chosen in the pickers. Seconds are zeroed on each time
     * pick.
     */
    @JvmField
    var calendar: Calendar? = null
    @JvmField
    var progressLayout: RelativeLayout? = null
    @JvmField
    var startButton: Button? = null
    @JvmField
    var hintView: TextView? = null
    private val adRequested = AtomicBoolean(false)

    /**
     * Reads the ad unit from prefs, using an empty string when the key is absent. It passes
     * InterstitialLoadCallback with 1, while loadAfterInterstitial passes 0, so one callback class
     * can tell the two slots apart. prefs must already be set, which onCreate does before it can
     * call this.
     */
    fun loadBeforeInterstitial() {
        val adRequest: AdRequest =
            AdRequest.Builder().setHttpTimeoutMillis(10000).build() // 10 seconds timeout

        InterstitialAd.load(
            this,
            prefs!!.getString(getString(R.string.InterstitialBeforeKey2), "")!!,
            adRequest,
            InterstitialLoadCallback(this, 1),
        )
    }


    /**
     * Same request and timeout as loadBeforeInterstitial, but for the unit under
     * InterstitialAfterKey2, with callback argument 0.
     */
    fun loadAfterInterstitial() {
        val adRequest: AdRequest = AdRequest.Builder().setHttpTimeoutMillis(10000).build()

        InterstitialAd.load(
            this,
            prefs!!.getString(getString(R.string.InterstitialAfterKey2), "")!!,
            adRequest,
            InterstitialLoadCallback(this, 0),
        )
    }

    /**
     * The default " " is returned only when a key is absent or its value is exactly a single
     * space. Ads are off only when all three keys match.
     */
    fun setupAds() {
        // No ad unit configured at all: leave ads disabled
        val bannerMissing: Boolean = prefs!!.getString(getString(R.string.bannerKey2), " ") == " "
        val interAfterMissing: Boolean = prefs!!.getString(getString(R.string.InterstitialAfterKey2), " ") == " "
        val interBeforeMissing: Boolean = prefs!!.getString(getString(R.string.InterstitialBeforeKey2), " ") == " "
        if (bannerMissing && interAfterMissing && interBeforeMissing) {
            adsDisabled = true
            return
        }
        if (!PremiumChecker.isPremium(this)) {
            if (admob != null) {
                val adView: AdManagerAdView = AdManagerAdView(this)
                val defaultDisplay = windowManager.defaultDisplay
                val metrics = DisplayMetrics()
                defaultDisplay.getMetrics(metrics)
                // Converts the pixel width to dp for the adaptive banner size. For example, 1080
                // px at density 2.625 gives 411 dp.
                val realWidth = (metrics.widthPixels / metrics.density).toInt()
                val adSize: AdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, realWidth)
                adView.setAdSizes(adSize)
                adView.setAdUnitId(admob!!.getBanner())
                adView.setAdListener(BannerAdListener(this, adView))
                adView.loadAd(AdManagerAdRequest.Builder().build())
            }

            // An empty or absent id skips the helper. The separate loadBeforeInterstitial call
            // below still runs for non-premium users.
            val beforeId: String = prefs!!.getString(getString(R.string.InterstitialBeforeKey2), "")!!
            if (!beforeId.isEmpty()) {
                val helper = InterstitialHelper(this, beforeId)
                beforeAd = helper
                helper.callback = InterstitialCallback(this)
                helper.preload()
            }

            val afterId: String = prefs!!.getString(getString(R.string.InterstitialAfterKey2), "")!!
            if (!afterId.isEmpty()) {
                val helper = InterstitialHelper(this, afterId)
                afterAd = helper
                helper.callback = InterstitialAfterCallback(this)
                helper.preload()
            }
            loadBeforeInterstitial()
            loadAfterInterstitial()
        }
        // Launched from an anime or external intent: show the "before" interstitial
        if ((isAnimeDownload || isExternalView) && !PremiumChecker.isPremium(this)) {
            if (preloadedAd == null) {
                loadBeforeInterstitial()
            }
            val helper = beforeAd
            if (helper != null) {
                helper.pendingShow = true
                helper.retryCount = 0
                helper.handler.post(InterstitialShowTask(helper))
            }
        }
    }

    /**
     * The view model is resolved once, from this activity's ViewModelStore. Any order value not
     * listed falls back to date descending.
     */
    fun observeDownloads(orderBy: String?) {
        if (viewModel == null) {
            viewModel = ViewModelProvider(this)[DownloadViewModel::class.java]
        }
        when (orderBy) {
            "ORDER_BY_DATE_ASC" -> viewModel!!.downloadsByDateAsc.observe(this, LiveDataObserver(this))
            "ORDER_BY_NAME_ASC" -> viewModel!!.downloadsByNameAsc.observe(this, LiveDataObserver(this))
            "ORDER_BY_NAME_DESC" -> viewModel!!.downloadsByNameDesc.observe(this, LiveDataObserver(this))
            "ORDER_BY_SIZE_ASC" -> viewModel!!.downloadsBySizeAsc.observe(this, LiveDataObserver(this))
            "ORDER_BY_SIZE_DESC" -> viewModel!!.downloadsBySizeDesc.observe(this, LiveDataObserver(this))
            else -> viewModel!!.downloadsByDateDesc.observe(this, LiveDataObserver(this))
        }
    }

    /**
     * Must receive the same order value that was passed to observeDownloads. Otherwise the old
     * LiveData keeps feeding the adapter while the new one also observes it.
     */
    fun removeOrderObserver(orderBy: String?) {
        when (orderBy) {
            "ORDER_BY_DATE_ASC" -> viewModel!!.downloadsByDateAsc.removeObservers(this)
            "ORDER_BY_NAME_ASC" -> viewModel!!.downloadsByNameAsc.removeObservers(this)
            "ORDER_BY_NAME_DESC" -> viewModel!!.downloadsByNameDesc.removeObservers(this)
            "ORDER_BY_SIZE_ASC" -> viewModel!!.downloadsBySizeAsc.removeObservers(this)
            "ORDER_BY_SIZE_DESC" -> viewModel!!.downloadsBySizeDesc.removeObservers(this)
            else -> viewModel!!.downloadsByDateDesc.removeObservers(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Premium status is prepared and refreshed before super.onCreate, so later isPremium
        // checks in this method read the refreshed state.
        PremiumChecker.prepare(this)
        PremiumChecker.refresh(this)
        super.onCreate(savedInstanceState)
        this.activityInstance = this

        // The action is compared as a string, so a null intent or null action leaves both flags
        // false.
        this.isAnimeDownload = (getIntent() != null && getIntent().getAction() != null && getIntent()
            .getAction()
            .equals("download.anime.action"))
        isExternalView = (getIntent() != null && getIntent().getAction() != null && (getIntent()
            .getAction()
            .equals(Intent.ACTION_VIEW) || getIntent().getAction()
            .equals(Intent.ACTION_SEND)))

        getOnBackPressedDispatcher().addCallback(
            this,
            BackPressedCallback(this, 4)
        )

        apiService = RetrofitProvider.getInstance().create(DownloadApi::class.java)

        // Views are looked up one by one. missingId always names the view being looked up, so if a
        // lookup fails, the exception reports the first absent id. For example, if recycleView is
        // absent, it names R.id.recycleView. toolbar_txt is only checked for presence.
        val rootView: View = getLayoutInflater().inflate(R.layout.activity_download, null, false)
        var missingId = R.id.bannerTopContainer
        var newBinding: ActivityDownloadBinding? = null
        val bannerTopContainer = rootView.findViewById<FrameLayout>(R.id.bannerTopContainer)
        if (bannerTopContainer != null) {
            val rootLayout = rootView as RelativeLayout
            missingId = R.id.noActiveDownload
            val noActiveDownload = rootView.findViewById<TextView>(R.id.noActiveDownload)
            if (noActiveDownload != null) {
                missingId = R.id.recycleView
                val recycleView = rootView.findViewById<RecyclerView>(R.id.recycleView)
                if (recycleView != null) {
                    missingId = R.id.toolbar
                    val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
                    if (toolbar != null) {
                        missingId = R.id.toolbar_txt
                        if (rootView.findViewById<TextView>(R.id.toolbar_txt) != null) {
                            newBinding = ActivityDownloadBinding(
                                rootLayout,
                                bannerTopContainer,
                                rootLayout,
                                noActiveDownload,
                                recycleView,
                                toolbar,
                            )
                        }
                    }
                }
            }
        }
        if (newBinding == null) {
            val resourceName: String = rootView.getResources().getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        binding = newBinding

        calendar = Calendar.getInstance()
        downloadDialog = BottomSheetDialog(this)
        downloadDialog!!.setCanceledOnTouchOutside(false)

        // Inflating with the root as parent but attachToRoot false gives the dialog layout proper
        // layout params without adding it to the screen.
        val dialogView: View = LayoutInflater.from(this).inflate(
            R.layout.download_from_url,
            binding!!.root,
            false,
        )
        urlEditText = dialogView.findViewById<EditText>(R.id.downloadEditTxt)
        progressLayout = dialogView.findViewById<RelativeLayout>(R.id.progressBarLayout)
        startButton = dialogView.findViewById<Button>(R.id.startDownloadBtn)
        locationView = dialogView.findViewById<TextView>(R.id.download_location)
        downloadTimeView = dialogView.findViewById<TextView>(R.id.download_time)
        downloadDateView = dialogView.findViewById<TextView>(R.id.download_date)
        fileNameView = dialogView.findViewById<TextView>(R.id.fileNameEditTxt)
        hintView = dialogView.findViewById<TextView>(R.id.download_hint)
        val clipboardIcon: ImageView = dialogView.findViewById<ImageView>(R.id.fromClipboard)
        val auto: ImageView = dialogView.findViewById<ImageView>(R.id.auto)
        val root1: ViewGroup = dialogView.findViewById<ViewGroup>(R.id.root1)
        // root1 and root2 are forced left-to-right, so the URL and name rows keep that direction
        // even when the window is switched to right-to-left below.
        root1.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        val root2: ViewGroup = dialogView.findViewById<ViewGroup>(R.id.root2)
        root2.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)

// Find the TextView for the URL label if it exists in the dialog layout
        val urlLabelTextView: TextView? = dialogView.findViewById<TextView>(R.id.urlLabelTextView)

// Hide for anime and external app intents (VIEW, SEND)
        if ((this.isAnimeDownload || isExternalView) && urlLabelTextView != null) {
            urlLabelTextView.setVisibility(
                View.GONE
            )
            root1.setVisibility(
                View.GONE
            )
        }

        clipboardIcon.setOnClickListener(ClickListener(this, 0))
        auto.setOnClickListener(ClickListener(this, 1))

        // The folder shown here starts as DefaultLocation.path. onActivityResult replaces it with
        // the folder the user picks.
        locationView!!.setText(DefaultLocation.path)
        locationView!!.setOnClickListener(
            LocationPickerListener()
        )
        downloadTimeView!!.setOnClickListener(
            ClickListener(this, 2)
        )

        downloadDateView!!.setOnClickListener(
            ClickListener(this, 3)
        )

        downloadDialog!!.setContentView(dialogView)

        // prefs has to be assigned before any ad loading, because loadBeforeInterstitial and
        // setupAds dereference it with !!.
        prefs = getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(this),
            Context.MODE_PRIVATE,
        )
        prefs!!.registerOnSharedPreferenceChangeListener(this)
        // When the preference has never been set, the default is ORDER_BY_DATE_DESC, the same
        // order observeDownloads falls back to.
        orderBy = prefs!!.getString(
            "order_by",
            "ORDER_BY_DATE_DESC",
        )

        progressLayout!!.setOnClickListener(ClickListener(this, 10))

        // Non-premium users get ActivityRunnable started with 1 on a new thread. Premium users
        // have the progress overlay hidden instead.
        if (!PremiumChecker.isPremium(this)) {
            Thread(ActivityRunnable(this, 1)).start()
        } else {
            progressLayout!!.setVisibility(View.GONE)
        }

        // Any layout direction other than left-to-right for the default locale turns the window
        // right-to-left.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) != View.LAYOUT_DIRECTION_LTR) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        setSupportActionBar(binding!!.toolbar)
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        }

        setContentView(binding!!.root)

        if (!DownloadPrefsHelper.hasStoragePermission(this)) {
            DownloadPrefsHelper.requestStoragePermission(this)
        }

        // Consent info is updated asynchronously through ConsentUpdateListener. Until then, ad
        // requests are marked as not allowed by the setCanRequestAds call below.
        val params: ConsentRequestParameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation!!.requestConsentInfoUpdate(
            this,
            params,
            ConsentUpdateListener(this),
            ConsentErrorListener(),
        )
        DownloadPrefsHelper.setCanRequestAds(this, false)

        // Item animations are turned off. The list's first contents arrive through the
        // LiveDataObserver registered by observeDownloads.
        adapter = DownloadAdapter(this)
        binding!!.recycleView.setAdapter(adapter)
        binding!!.recycleView.setItemAnimator(null)
        observeDownloads(orderBy)

        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here.
        this.handler = Handler()
        this.dismissRunnable = DelayedRunnable(this)

        Downloader(this)
        // DownloaderCallback ties the manager's events back to this activity.
        // onStartDownloadClicked requires this manager to be non-null.
        this.downloaderManager = NewDownloaderManager(
            this,
            DownloaderCallback(this),
        )

        // When relaunched from recents, the launching intent is not handled again.
        val launchedFromHistory = (getIntent().getFlags() and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        this.fromHistory = launchedFromHistory
        if (launchedFromHistory) {
            return
        }

        // For a non-premium anime or external launch, the before-ad is loaded here if none was
        // preloaded. This happens before handleIntent opens the dialog.
        if ((this.isAnimeDownload || isExternalView) && !PremiumChecker.isPremium(this)
            && preloadedAd == null
        ) {
            loadBeforeInterstitial()
        }

        handleIntent(getIntent())
    }

    /**
     * The activity is reused, so both flags are recomputed from the new intent. navigateBack,
     * onDestroy and the dialog all read them.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        this.isAnimeDownload = (intent != null && intent.getAction() != null && intent
            .getAction()
            .equals("download.anime.action"))
        isExternalView = (intent != null && intent.getAction() != null && (intent
            .getAction()
            .equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND)))

        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        PremiumChecker.refresh(this)

        // The menu is closed and cleared first, so inflating again does not duplicate items when
        // the menu is rebuilt.
        if (menu != null) {
            menu.close()
            menu.clear()
        }

        getMenuInflater().inflate(R.menu.download_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.donwload_btn -> this.showDownloadDialog(null, null)
            // Both flag cases act the same: a loaded after-ad is shown to non-premium users, and
            // otherwise navigateBack runs.
            android.R.id.home -> {

                if (this.isAnimeDownload || isExternalView) {
                    if (interstitialAfter != null && !PremiumChecker.isPremium(this)) {
                        interstitialAfter!!.show(this)
                    } else {
                        this.navigateBack()
                    }
                } else {
                    if (interstitialAfter != null && !PremiumChecker.isPremium(this)) {
                        interstitialAfter!!.show(this)
                    } else {
                        this.navigateBack()
                    }
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Anime and external launches just finish, returning to the caller. A launch from recents
     * finishes the whole task. Any other launch opens MainActivity and then finishes.
     */
    fun navigateBack() {
        if (this.isAnimeDownload || isExternalView) {
            finish()
        } else {
            if (this.fromHistory) {
                finishAffinity()
            } else {
                this.startActivity(Intent(this, MainActivity::class.java))
                this.finish()
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK is handled. The chosen folder arrives as the string
        // extra data and replaces the location text.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val extras: Bundle? = data!!.getExtras()
            val selectedFolder: String? = extras!!.getString("data")
            try {
                locationView!!.setText(selectedFolder)
            } catch (e: Exception) {
                e.message // Handle the exception silently
            }
        }
    }

    /**
     * Pending callbacks are removed first so that dismissRunnable cannot fire on a destroyed
     * activity. Then both ad helpers are released.
     */
    override fun onDestroy() {
        if (handler != null && dismissRunnable != null) {
            handler!!.removeCallbacks(dismissRunnable!!)
        }
        if (beforeAd != null) {
            beforeAd!!.destroy()
            beforeAd = null
        }
        if (afterAd != null) {
            afterAd!!.destroy()
            afterAd = null
        }

        // Only cleanup Android DownloadManager if not anime/external download
        if (downloaderManager != null) {
            if (!this.isAnimeDownload && !isExternalView) {
                downloaderManager!!.cleanup()
            }
            // The manager reference is dropped in every case, even when cleanup is skipped.
            downloaderManager = null
        }
        disposables.dispose()
        // orderBy is kept in sync by onSharedPreferenceChanged, so this detaches whichever
        // LiveData is currently observed.
        removeOrderObserver(orderBy)

        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(
        prefs: SharedPreferences,
        key: String?,
    ) {
        // Other keys are ignored. For example, switching from ORDER_BY_DATE_DESC to
        // ORDER_BY_NAME_ASC detaches the date list, attaches the name list, and then stores the
        // new value.
        if (key == "order_by") {
            removeOrderObserver(orderBy)
            val sortBy: String? = prefs.getString(
                "order_by",
                "ORDER_BY_DATE_DESC",
            )
            if (sortBy != null) {
                observeDownloads(sortBy)
                orderBy = sortBy
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
        )
        if (requestCode == 1) {
            // An empty result array means the permission request was interrupted, so no message is
            // shown.
            if (grantResults.size == 0) return
            // Only the first result is checked. A denial leads to a short Snackbar asking for the
            // permission.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(
                    binding!!.root,
                    getString(R.string.give_permission),
                    Snackbar.LENGTH_SHORT,
                )
                    .show()
            }
        }
    }

    override fun onTimeSet(
        view: TimePicker?,
        hourOfDay: Int,
        minute: Int,
    ) {
        // The chosen time is stored in calendar with seconds set to zero, so a stored time falls
        // on a whole minute.
        calendar!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar!!.set(Calendar.MINUTE, minute)
        calendar!!.set(Calendar.SECOND, 0)
        val timeFormat: SimpleDateFormat
        // 14:05 is shown as 2:05  PM on a 12-hour device and 14:05 with trailing spaces on a
        // 24-hour device.
        if (!android.text.format.DateFormat.is24HourFormat(this)) {
            timeFormat = SimpleDateFormat("h:mm  a", Locale.getDefault())
        } else {
            timeFormat = SimpleDateFormat("HH:mm  ", Locale.getDefault())
        }
        this.downloadTimeView!!.setText(timeFormat.format(calendar!!.getTime()))
    }

    override fun onDateSet(
        view: DatePicker?,
        year: Int,
        month: Int,
        day: Int,
    ) {
        // The month comes from DatePicker zero-based, which matches Calendar.MONTH, so it is
        // stored unchanged. The FULL format includes the weekday and the month name for the
        // default locale.
        calendar!!.set(Calendar.YEAR, year)
        calendar!!.set(Calendar.MONTH, month)
        calendar!!.set(Calendar.DAY_OF_MONTH, day)
        this.downloadDateView!!.setText(DateFormat.getDateInstance(DateFormat.FULL).format(calendar!!.getTime()))
    }

    /**
     * Only the anime action and ACTION_VIEW open the dialog. Any other action, including
     * ACTION_SEND, returns without showing anything.
     */
    fun handleIntent(intent: Intent?) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction() == "download.anime.action") {
                pendingIntent = intent
                var downloadUrl: String? = intent.getStringExtra("anime_url")
                var animeName: String? = intent.getStringExtra("anime_file_name")
                showDownloadDialog(downloadUrl, animeName)
            } else if (intent.getAction() == Intent.ACTION_VIEW) {
                // Any URL containing googleusercontent.com, drive.google.com/file or
                // photos.google.com gets the fixed name Google_Video.mp4.
                var finalUrl: String = intent.getData().toString()
                var fileName: String?
                // Check if the URL contains the specific domain
                if (finalUrl.contains("video-downloads.googleusercontent.com")
                    || finalUrl.contains("lh3.googleusercontent.com") || finalUrl.contains("drive.google.com/file")
                    || finalUrl.contains("photos.google.com") || finalUrl.contains("googleusercontent.com")
                ) { // Set the filename to "Google_Video.mp4"
                    fileName = "Google_Video.mp4"
                } else { // Otherwise, guess the file name
                    // guessFileName falls back to a .bin extension when it cannot tell the type.
                    // That extension is rewritten, so video.bin becomes video.mp4.
                    fileName = URLUtil.guessFileName(finalUrl, null, null)
                    // Change .bin extension to .mp4 if needed
                    if (fileName.endsWith(".bin")) {
                        fileName = fileName.replace(".bin", ".mp4")
                    }
                }
                showDownloadDialog(finalUrl, fileName)
            }
        }
    }

    /**
     * The sheet and its binding are built on the first call and reused after that. The labels and
     * the play/pause handler are refreshed on every call.
     */
    fun showActiveDownloadOptions(activeDownload: ActiveDownload?) {
        selectedDownload = activeDownload // احفظ العنصر

        if (optionsDialog == null || optionsBinding == null) {
            val optionsView: View = getLayoutInflater().inflate(R.layout.active_download_options, null, false)
            // The same lookup pattern as in onCreate: missingId follows the view being looked up,
            // so the exception names the first one that is absent.
            var missingId = R.id.FileName
            var newBinding: ActiveDownloadOptionsBinding? = null
            val fileNameText = optionsView.findViewById<TextView>(R.id.FileName)
            if (fileNameText != null) {
                missingId = R.id.cancel_download
                val cancelDownloadView = optionsView.findViewById<TextView>(R.id.cancel_download)
                if (cancelDownloadView != null) {
                    missingId = R.id.play_pause
                    val playPauseView = optionsView.findViewById<TextView>(R.id.play_pause)
                    if (playPauseView != null) {
                        missingId = R.id.urlLink
                        val urlLinkView = optionsView.findViewById<TextView>(R.id.urlLink)
                        if (urlLinkView != null) {
                            newBinding = ActiveDownloadOptionsBinding(
                                optionsView as LinearLayout,
                                fileNameText,
                                cancelDownloadView,
                                playPauseView,
                                urlLinkView,
                            )
                        }
                    }
                }
            }
            if (newBinding == null) {
                val resourceName: String = optionsView.getResources().getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: " + resourceName)
            }
            optionsBinding = newBinding
            optionsDialog = BottomSheetDialog(this)

            val binding: ActiveDownloadOptionsBinding = optionsBinding!!

            // The cancel handler is attached only once, when the sheet is built. It does not get
            // the download as an argument.
            binding.cancelDownload.setOnClickListener(
                ClickListener(this, 7)
            )

            optionsDialog!!.setContentView(binding.root)

            if (activeDownload!!.getDownloadId() == -1) {
                optionsBinding!!.playPause.setVisibility(View.GONE)
            } else {
                optionsBinding!!.playPause.setVisibility(View.VISIBLE)
            }
        }

        // تحديث واجهة الديالوج بناء على العنصر المختار
        optionsBinding!!.urlLink.setVisibility(View.GONE)

        optionsBinding!!.fileName.setText(activeDownload!!.getFileName())

        // A paused download shows resume with the play icon and ClickListener 8. A running one
        // shows pause with the pause icon and ClickListener 9. The handler is replaced each time.
        if (activeDownload.isPaused()) {
            optionsBinding!!.playPause.setText(getString(R.string.resume))
            optionsBinding!!.playPause
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.ic_play__3_),
                    null,
                    null,
                    null,
                )
            optionsBinding!!.playPause
                .setOnClickListener(ClickListener(this, 8))
        } else {
            optionsBinding!!.playPause.setText(getString(R.string.pause))
            optionsBinding!!.playPause
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.ic_pause),
                    null,
                    null,
                    null,
                )
            optionsBinding!!.playPause.setOnClickListener(ClickListener(this, 9))
        }

        // A download id of -1 hides play/pause. The check is repeated here, so a reused sheet also
        // follows the current download.
        if (activeDownload.getDownloadId() == -1) {
            optionsBinding!!.playPause.setVisibility(View.GONE)
        } else {
            optionsBinding!!.playPause.setVisibility(View.VISIBLE)
        }

        optionsDialog!!.show()
    }

    /**
     * If the sheet is already showing, it is dismissed and refilled. Null arguments clear the URL
     * and name fields.
     */
    fun showDownloadDialog(
        urlString: String?,
        fileNameString: String?,
    ) {
        if (downloadDialog != null) {
            if (downloadDialog!!.isShowing()) {
                downloadDialog!!.dismiss()
            }

            // trim removes spaces and control characters, so a blank URL does not count. Only
            // anime launches with a real URL show the progress overlay and post ActivityRunnable
            // with 0 after 6000 ms.
            if (urlString != null && !urlString.trim { it <= ' ' }.isEmpty() && this.isAnimeDownload) {
                progressLayout!!.setVisibility(View.VISIBLE)
                Handler()
                    .postDelayed(
                        ActivityRunnable(this, 0),
                        6000,
                    )
            }

            resetDialogViews()


            if (urlString != null) urlEditText!!.setText(urlString) else urlEditText!!.setText("")

            if (fileNameString != null) fileNameView!!.setText(fileNameString) else fileNameView!!.setText(
                ""
            )
            this.downloadDialog!!.show()
        } else {
            // When no sheet exists, the calendar, location and time/date listeners are set up
            // again. This branch passes ClickListener 4 and 5, where onCreate used 2 and 3.
            calendar = Calendar.getInstance()

            resetDialogViews()

            locationView!!.setText(DefaultLocation.path)
            locationView!!.setOnClickListener(
                LocationPickerListener()
            )
            downloadTimeView!!.setOnClickListener(
                ClickListener(this, 4)
            )

            downloadDateView!!.setOnClickListener(
                ClickListener(this, 5)
            )

            if (urlString != null) urlEditText!!.setText(urlString) else urlEditText!!.setText("")

            if (fileNameString != null) fileNameView!!.setText(fileNameString) else fileNameView!!.setText(
                ""
            )
            this.downloadDialog!!.show()
        }
    }

    /**
     * Each opening starts with Start visible and its handler (ClickListener 6) set. The time, date
     * and hint rows are hidden. This also brings back a Start button that onStartDownloadClicked
     * hid before returning early.
     */
    fun resetDialogViews() {
        startButton!!.setText(R.string.start)
        startButton!!.setVisibility(View.VISIBLE)
        downloadTimeView!!.setVisibility(View.GONE)
        downloadDateView!!.setVisibility(View.GONE)
        hintView!!.setVisibility(View.GONE)
        startButton!!.setOnClickListener(ClickListener(this, 6))
    }


    companion object {
        @JvmField
        val DEFAULT_VALUE: Int = 0

        @JvmStatic
        fun hasActiveDownloads(activity :downloadActivity): Boolean {
            try {
                // Reads only the date-descending list, whatever the current order, and counts
                // items whose status is ACTIVE or WAITING_NETWORK. For example, the statuses
                // PAUSED and WAITING_NETWORK give a count of 1, so the result is true. A null or
                // empty list, or any exception, gives false.
                val downloads: List<ActiveDownload?>? = activity.viewModel!!.downloadsByDateDesc.value
                if (downloads == null || downloads.isEmpty()) {
                    return false
                }
                var count: Int = 0
                for (download: ActiveDownload? in downloads) {
                    val status: String? = download!!.getStatues()
                    if ("ACTIVE" == status
                        || "WAITING_NETWORK" == status
                    ) {
                        count++
                    }
                }
                return count > 0
            } catch (e: Exception) {
                e.message // Handle exception silently
                return false
            }
        }

        @JvmStatic
        fun updateDownloadList(activity :downloadActivity, downloads: List<ActiveDownload?>?) {
            // A null list is ignored. An empty list slides the empty-state label in from the
            // bottom over 800 ms. The transition begins before the visibility change so that the
            // change is animated.
            if (downloads != null) {
                activity.adapter!!.setDownloads(downloads)
                if (downloads.size == 0) {
                    val transition: Slide = Slide()
                    transition.setSlideEdge(Gravity.BOTTOM)
                    transition.addTarget(activity.binding!!.noActiveDownload)
                    transition.setDuration(800)
                    TransitionManager.beginDelayedTransition(activity.binding!!.mainLayout, transition)
                    activity.binding!!.noActiveDownload.setVisibility(View.VISIBLE)
                } else {
                    activity.binding!!.noActiveDownload.setVisibility(View.GONE)
                }
            }
        }

        // دالة لإظهار التقويم أو الوقت
        @JvmStatic
        fun showTimePicker(activity :downloadActivity) {
            // A fresh Calendar is passed under the key Calender, not the activity's calendar
            // field. One static PickerDialogFragment is created once and reused with new
            // arguments.
            val calendar: Calendar = Calendar.getInstance()
            val bundle: Bundle = Bundle()
            bundle.putSerializable("Calender", calendar)
            if (PickerDialogFragment.timePicker == null) {
                PickerDialogFragment.timePicker = PickerDialogFragment(1)
            }
            PickerDialogFragment.timePicker!!.setArguments(bundle)
            PickerDialogFragment.timePicker!!.show(activity.getSupportFragmentManager(), "time")
        }

        @JvmStatic
        fun showDatePicker(activity :downloadActivity) {
            // The same pattern as showTimePicker, using the shared date picker instance and the
            // tag date.
            val calendar: Calendar = Calendar.getInstance()
            val bundle: Bundle = Bundle()
            bundle.putSerializable("Calender", calendar)
            if (PickerDialogFragment.datePicker == null) {
                PickerDialogFragment.datePicker = PickerDialogFragment(0)
            }
            PickerDialogFragment.datePicker!!.setArguments(bundle)
            PickerDialogFragment.datePicker!!.show(activity.getSupportFragmentManager(), "date")
        }

        @JvmStatic
        fun onStartDownloadClicked(activity :downloadActivity) {
            // Start is hidden at the start of the click. It becomes visible again only after a
            // successful start, or on the next resetDialogViews.
            activity.startButton!!.setVisibility(View.GONE)

            // الحصول على رابط الملف من EditText
            val url: String = activity.urlEditText!!.getText().toString()
            var fileNameInput: String = activity.fileNameView!!.getText().toString()
            // The extension comes from the URL, not from the typed name. A URL ending in movie.mkv
            // with the input Film gives Film.mkv. Input that already contains a dot, such as
            // Film.v2, is kept as typed.
            val detectedFileName: String = URLUtil.guessFileName(url, null, null)
            // Extract extension from detectedFileName
            val lastDotIndex: Int = detectedFileName.lastIndexOf(".")
            var ext: String? = detectedFileName.substring(lastDotIndex, detectedFileName.length) // includes the dot
            // If .bin, set to .mp4
            if (ext == ".bin") {
                ext = ".mp4"
            }
            if (!fileNameInput.contains(".")) {
                fileNameInput += ext
            }
            activity.fileName = fileNameInput

            // التحقق من وجود أذونات التخزين
            if (!DownloadPrefsHelper.hasStoragePermission(activity)) {
                DownloadPrefsHelper.requestStoragePermission(activity)
                activity.downloadDialog!!.dismiss()
                return
            }

            if (activity.urlEditText!!.getText().toString().trim { it <= ' ' }.length == 0) {
                // إظهار تنبيه للمستخدم لإدخال رابط التحميل
                activity.downloadDialog!!.dismiss()
                Snackbar.make(
                    activity.binding!!.root,
                    activity.getString(R.string.error2),
                    Snackbar.LENGTH_SHORT,
                )
                    .show()
                return
            }

            if (activity.fileNameView!!.getText().toString().trim { it <= ' ' }.length == 0) {
                // إظهار تنبيه للمستخدم لإدخال اسم الملف
                activity.downloadDialog!!.dismiss()
                Snackbar.make(
                    activity.binding!!.root,
                    activity.getString(R.string.error3),
                    Snackbar.LENGTH_SHORT,
                )
                    .show()
                return
            }

            // The URL is read again from the field, while the name is the fileName computed above.
            activity.downloaderManager!!.startDownload(
                activity.urlEditText!!.getText().toString(),
                activity.fileName,
            )

            activity.downloadDialog!!.dismiss()

            activity.startButton!!.setVisibility(View.VISIBLE)

            // Check if the intent was from anime and handle pendingIntent data
            if (activity.isAnimeDownload) {
                val intent: Intent = Intent()
                intent.setAction("anime.saveData")
                intent.putExtra(
                    "animePath",
                    activity.locationView!!.getText().toString() + "/" + activity.fileName,
                )
                intent.putExtra(
                    "animeName",
                    activity.pendingIntent!!.getStringExtra("animeName"),
                )
                activity.sendBroadcast(intent)
            }
        }
    }
}
