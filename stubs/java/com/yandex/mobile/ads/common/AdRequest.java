// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): a request with no options.
package com.yandex.mobile.ads.common;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
