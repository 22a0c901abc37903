// Stand-in for the ad SDK's ad service kinds (com.service.sdk.ad.common.ServiceType).
package com.service.sdk.ad.common;

public enum ServiceType {
    Interstitial
}
