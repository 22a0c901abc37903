// Stand-in for the ad SDK's service factory (com.service.sdk.ad.service.AdServiceFactory).
package com.service.sdk.ad.service;

import com.service.sdk.ad.common.ServiceType;

public class AdServiceFactory {
    public IAdService createService(ServiceType type) {
        return new InterstitialAdService(type);
    }
}
