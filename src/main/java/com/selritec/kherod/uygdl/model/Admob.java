package com.selritec.kherod.uygdl.model;

/** Ad configuration served by the status server: {"banner": "...", "interstitialBefore": "...", "interstitialAfter": "..."}. */
public class Admob {
    private String banner;
    private String interstitialBefore;
    private String interstitialAfter;

    public String getBanner() {
        return banner;
    }

    public String getInterstitialBefore() {
        return interstitialBefore;
    }

    public String getInterstitialAfter() {
        return interstitialAfter;
    }
}
