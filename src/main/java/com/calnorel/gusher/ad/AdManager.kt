/*
 * Sets up an interstitial ad service backed by two ad network adapters, then loads an ad and shows
 * it as soon as loading succeeds. `init` must run before `load`, because only `init` assigns the
 * service field. Within `init`, the service is created, the adapters are registered, consent is
 * requested and a waterfall rotation is set. Every listener callback only logs, at error level.
 */
package com.calnorel.gusher.ad

import android.app.Activity
import com.service.adapter.applovin.AppLovinAdapter
import com.service.adapter.startapp.StartAppAdapter
import com.service.sdk.ad.common.AdRotationType
import com.service.sdk.ad.common.ServiceType
import com.service.sdk.ad.service.AdServiceFactory
import com.service.sdk.ad.service.IAdService
import com.service.sdk.common.SDKLogger

class AdManager {

    /**
     * Assigned only in `createAdService`, so reading it before `init` throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var _adService: IAdService

    /**
     * `createAdService` must run first, because the other three steps all call methods on
     * `_adService`.
     */
    fun init(activity: Activity) {
        createAdService()
        createAdapters(activity)
        setConsent()
        setStrategy()
    }

    fun load() {
        _adService.load(object : IAdService.LoadAdListener {
            override fun onLoaded() {
                SDKLogger.appLogger.e("MainActivity ", "Load Success")
                // Showing from the load callback displays each successfully loaded ad at once; a
                // failed load only logs and is not retried here.
                show()
            }

            override fun onLoadFailed(message: String?) {
                SDKLogger.appLogger.e("MainActivity ", message.toString())
            }
        })
    }

    private fun show() {
        _adService.show(object : IAdService.ShowAdListener {
            override fun onDisplayed() {
                SDKLogger.appLogger.e("MainActivity ", "Ad Displayed")
            }

            override fun onClicked() {
                SDKLogger.appLogger.e("MainActivity ", "Ad Clicked")
            }

            override fun onClosed() {
                SDKLogger.appLogger.e("MainActivity ", "Ad Closed")
            }

            override fun onDisplayFailed(message: String?) {
                SDKLogger.appLogger.e("MainActivity ", message.toString())
            }

            override fun onReward() {
                SDKLogger.appLogger.e("MainActivity ", "Ad Rewarded")
            }
        })
    }

    private fun createAdService() {
        _adService = AdServiceFactory().createService(ServiceType.Interstitial)
    }

    private fun createAdapters(activity: Activity) {
        val appLovin =
            AppLovinAdapter().apply {
                init(
                    activity,
                    "YOUR_APPLOVIN_SDK_KEY",
                    "YOUR_APPLOVIN_AD_UNIT_ID"
                )
            }
        val startApp =
            StartAppAdapter().apply {
                init(
                    activity,
                    "YOUR_STARTAPP_APP_ID"
                )
            }
        // Both adapters are initialized with the activity before the list is handed to the
        // service.
        _adService.init(activity, listOf(appLovin, startApp))
    }

    private fun setStrategy() {
        _adService.setStrategy(AdRotationType.Waterfall)
    }

    private fun setConsent() {
        _adService.requestConsent()
    }
}
