/*
 * Hosts the main screen: a tabbed pager of sticker pack lists, a navigation drawer, a toolbar menu
 * and, for users who have not purchased, banner and interstitial ads. onCreate builds the pager
 * with one tab for the user's own packs plus tabs made by BaseFragment.getInstance from a language
 * string, then asks the shared StickersViewModel to load stickers. The load is requested again
 * when connectivity returns after an error, or when the activity resumes from an intent flagged by
 * the push service. Back navigation steps left through the tabs, sometimes through an interstitial
 * whose close callback takes the step, and asks for confirmation before leaving from the first
 * tab.
 */
package com.minerex.stickerapp.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.brarelix.acv.AdContainerView
import com.brarelix.legacy_admob.interstitial.InterstitialAdCompat
import com.brarelix.legacy_admob.listener.AdListenerCompat
import com.minerex.stickerapp.R
import com.minerex.stickerapp.service.FirebasePushService
import com.minerex.stickerapp.ui.fragments.base.BaseFragment
import com.minerex.stickerapp.ui.fragments.custom.CustomPackListFragment
import com.minerex.stickerapp.utils.changelog.ChangelogHelper
import com.minerex.stickerapp.utils.connectivity.ConnectionHandler
import com.minerex.stickerapp.utils.purchases.InAppPurchasesHandler
import com.minerex.stickerapp.viewmodel.StickersViewModel

/**
 * The layout id goes to the AppCompatActivity constructor, so the content view exists after
 * super.onCreate and the findViewById calls below can succeed; the activity is also its own drawer
 * item listener.
 */
class MainActivity : AppCompatActivity(R.layout.loader_activity_sticker_pack_list), NavigationView.OnNavigationItemSelectedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar must be installed as the action bar before supportActionBar can be non-null
        // and take a title.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.title = "Stickers for WhatsApp"
        }

        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.view_pager)

        // Tab order is the order of addFragmentView calls, and every fragment is created here up
        // front rather than on demand.
        val pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        pagerAdapter.addFragmentView("My Stickers", CustomPackListFragment())
        // The visible tab title is a literal, while the plain language name is what reaches
        // BaseFragment.getInstance.
        pagerAdapter.addFragmentView("\u0939\u093f\u0902\u0926\u0940", getFragmentWithLanguage("Hindi"))
        pagerAdapter.addFragmentView("\u092e\u0930\u093e\u0920\u0940", getFragmentWithLanguage("Marathi"))
        pagerAdapter.addFragmentView("English", getFragmentWithLanguage("English"))
        pagerAdapter.addFragmentView("\u0627\u0631\u062f\u0648", getFragmentWithLanguage("Urdu"))
        pagerAdapter.addFragmentView("\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0", getFragmentWithLanguage("Gujarati"))
        pagerAdapter.addFragmentView("More", getFragmentWithLanguage("None"))

        // The adapter is attached before setupWithViewPager, so the TabLayout can read each page
        // title when it builds its tabs.
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)

        stickersViewModel.loadStickers()

        drawer = findViewById(R.id.drawer_layout)
        val drawerToggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )

        drawer.addDrawerListener(drawerToggle)
        // syncState makes the toolbar's drawer icon match whether the drawer is currently open or
        // closed.
        drawerToggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        navigationView.setNavigationItemSelectedListener(this)


        //ads Initialization
        val mAdView : AdContainerView = findViewById(R.id.adContainerView)
        // Purchased users get neither ad, so mInterstitialAd stays null and onBackPressed falls
        // through to goPreviousTab.
        if (!InAppPurchasesHandler.isPurchased()) {
            mAdView.insertAdView(getString(R.string.AdmobBanner))

            mInterstitialAd = InterstitialAdCompat(this).apply {
                adUnitId = getString(R.string.AdmobInterstitial)
                adListener = object: AdListenerCompat() {
                    // When the ad is dismissed, this performs the tab step the back press
                    // deferred, then loads a fresh ad so a later back press can show one again.
                    override fun onAdClosed() {
                        goPreviousTab()
                        mInterstitialAd!!.loadAd()
                    }
                }
                loadAd()
            }

        }

        ChangelogHelper(this).initialize()
        // The observer is tied to this activity's lifecycle; it reloads only when the connection
        // is back and the view model reports an error, so a successful load is not repeated.
        ConnectionHandler(applicationContext).observe(this) { isConnected ->
            println("StickersApp, Internet Connected: $isConnected")
            if (isConnected && stickersViewModel.isError()) {
                stickersViewModel.loadStickers()
            }
        }
    }

    private fun getFragmentWithLanguage(language: String): BaseFragment {
        return BaseFragment.getInstance(language)
    }

    /**
     * Moves one page left with animation, then scrolls the tab strip to the pager's new index so
     * the indicator follows; for example index 3 becomes 2.
     */
    private fun goPreviousTab() {
        viewPager.setCurrentItem(viewPager.currentItem-1, true)
        tabLayout.setScrollPosition(viewPager.currentItem, 0f, true, true)
    }

    private fun showExitDialog() { //Exit confirmation from "Back" on the first tab or the "Exit" option
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle("Sure to Exit App?")
        builder.setMessage("Are you Sure to Exit this App?")
        // Only the positive button ends the activity; the negative button just closes the dialog.
        builder.setPositiveButton("Exit"){dialog, which ->
            finish()
        }
        builder.setNegativeButton("Cancel"){dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }

    override fun onBackPressed() { //Pressing on "Back" button
        // On the first tab there is no page to the left, so back asks whether to exit.
        if (viewPager.currentItem == 0) {
            showExitDialog()
        } else {
            // An ad is shown only once it has loaded; its close callback then moves the tab, so
            // goPreviousTab is not called here in that case.
            if (mInterstitialAd != null && mInterstitialAd!!.isLoaded){
                mInterstitialAd?.showAd(this)
            }else {
                goPreviousTab()
            }
        }
    }

    /**
     * Titles and fragments sit in two parallel lists filled together, so an index gives the
     * fragment and its title; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page
     * reaches the resumed state.
     */
    class ViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragmentList: ArrayList<Fragment> = ArrayList()
        private val titleList: ArrayList<String> = ArrayList()
        fun addFragmentView(title: String, fragment: Fragment) {
            titleList.add(title)
            fragmentList.add(fragment)
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }
    }

    /**
     * These lateinit fields are assigned in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var drawer: DrawerLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    /**
     * viewModels() creates the view model lazily, scoped to this activity, so it outlives
     * configuration changes.
     */
    private val stickersViewModel: StickersViewModel by viewModels()
    private var mInterstitialAd: InterstitialAdCompat? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean { //Show the 3 dot menu
        // The remove-ads item is inflated only for users without the purchase; returning true
        // still shows the menu even if nothing was inflated.
        if (!InAppPurchasesHandler.isPurchased()){
            menuInflater.inflate(R.menu.remove_ads, menu)
        }

        if ("release" == "fakeRelease" && InAppPurchasesHandler.isPurchased()){
            menuInflater.inflate(R.menu.remove_ads, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean { //Options menu
        val id = item.itemId
        //noinspection SimplifiableIfStatement
        if (id == R.id.remove_ads) { //Remove Ads and to restore Ads
            if (!InAppPurchasesHandler.isPurchased()){
                // For a user who has not purchased, this opens BlankActivity, and
                // overridePendingTransition(0, 0) suppresses the switch animation.
                startActivity(Intent(this, BlankActivity::class.java))
                overridePendingTransition(0, 0)
            }else{
                if ("release" == "fakeRelease" && InAppPurchasesHandler.isPurchased()){
                    InAppPurchasesHandler.consume {
                        finishAffinity()
                        startActivity(Intent(this, MainActivity::class.java))
                        overridePendingTransition(0, 0)
                    }
                }
            }
            return true
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean { //NavigationView
        when (item.itemId) {
            R.id.nav_share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                // The shared text ends with a store link built from this app's own package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download Stickers for WhatsApp App for free which has Stickers with multiple languages like Hindi, Marathi, English, Urdu, etc.\n" +
                        "You can also create amazing stickers with this App.\n" +
                        "Download Now: https://play.google.com/store/apps/details?id=${packageName}")
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
            }

            R.id.nav_rate -> {
                val uri = Uri.parse("market://details?id=${packageName}")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store page out of the back stack once left, and
                // MULTIPLE_TASK lets it open in a separate task.
                goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=${packageName}")
                            )
                    )
                }

            }

            R.id.nav_otherapp -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=MINEREX+APPS")
                    )
                )
            }
            R.id.nav_exit ->{
                showExitDialog()
            }
        }
        // The drawer closes after any item, including ids not matched above; returning true marks
        // the item as handled.
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onResume() {
        super.onResume()
        // The extra is false when absent, so only intents the push service marked trigger this
        // reload.
        if (intent?.getBooleanExtra(
            FirebasePushService.intentTag, false) == true){
            stickersViewModel.loadStickers(true)
            // The flag is cleared on the held intent so later resumes of the same activity do not
            // reload again.
            intent.putExtra(FirebasePushService.intentTag, false)
        }
    }
}
