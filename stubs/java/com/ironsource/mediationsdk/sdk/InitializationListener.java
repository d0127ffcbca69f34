package com.ironsource.mediationsdk.sdk;

/**
 * Stand-in for the ad SDK's initialisation callback.
 */
public interface InitializationListener {
    void onInitializationComplete();
}
