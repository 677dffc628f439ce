package com.zalrevio.kalendarium.web

/**
 * The ad settings for one app id, as CustomizationHelper.setAdsPref stores them, e.g.
 * {"appId": "...", "bannerId": "...", "bannerStatus": 1, "interstitialId": "...",
 * "interstitialStatus": 0}. A status of 1 turns that ad on.
 */
class AdPrefsGsonModel(
    val appId: String?,
    val bannerId: String?,
    val bannerStatus: Int,
    val interstitialId: String?,
    val interstitialStatus: Int,
)
