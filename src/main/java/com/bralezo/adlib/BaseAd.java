/*
 * Shared state and event logging for every ad. It holds the name, network, config key and context
 * given at construction and resolves the placement on demand. It turns the load, display, close
 * and error callbacks into debug log lines.
 */
package com.bralezo.adlib;

import android.content.Context;

import com.bralezo.userlib.Log;

/**
 * An ad of a network whose placement is the network prefix key of the configParameter ads config.
 */
public abstract class BaseAd implements IAd {
    protected Context context;
    protected String configParameter;
    private String name;
    private Network network;
    /**
     * Starts empty, so events logged before updatePlacement show a blank placement.
     */
    private String placement = "";

    protected BaseAd(String name, Network network, String configParameter, Context context) {
        this.name = name;
        this.network = network;
        this.configParameter = configParameter;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public Network getNetwork() {
        return network;
    }

    public String getPlacement() {
        return placement;
    }

    protected void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * Must run before getPlacement or the log lines can show a real placement value.
     */
    protected void updatePlacement() {
        setPlacement(AdsConfig.getConfigValue(configParameter, network.prefix()));
    }

    /**
     * The four callbacks ignore their ad argument and only log.
     */
    protected void onBaseAdLoaded(IAd ad) {
        Report("AdLoaded");
    }

    protected void onBaseAdDisplayed(IAd ad) {
        Report("AdDisplayed");
    }

    protected void onBaseAdClosed(IAd ad) {
        Report("AdClosed");
    }

    protected void onBaseAdError(IAd ad) {
        Report("AdError");
    }

    /**
     * Line format is event, prefix, name and placement, separated by spaces. For example, AdClosed
     * on ad "home" logs "AdClosed <prefix> home <placement>".
     */
    private void Report(String event) {
        Log.Debug(event + " " + network.prefix() + " " + name + " " + placement);
    }
}
