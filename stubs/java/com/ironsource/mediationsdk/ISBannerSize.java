package com.ironsource.mediationsdk;

/**
 * Stand-in for the ad SDK's banner size.
 */
public class ISBannerSize {
    public static final ISBannerSize SMART = new ISBannerSize();
}
