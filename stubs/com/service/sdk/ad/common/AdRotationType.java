// Stand-in for the ad SDK's rotation strategies between ad networks
// (com.service.sdk.ad.common.AdRotationType).
package com.service.sdk.ad.common;

public enum AdRotationType {
    Waterfall
}
