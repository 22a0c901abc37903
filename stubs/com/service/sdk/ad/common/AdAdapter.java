// Stand-in for the ad SDK's ad network adapter type (com.service.sdk.ad.common), the common type of
// AppLovinAdapter and StartAppAdapter.
package com.service.sdk.ad.common;

public interface AdAdapter {
}
