package com.google.android.gms.ads.rewarded;

/** Stand-in for Google Mobile Ads' RewardItem: the reward of a watched ad (the app reads none of it). */
public interface RewardItem {
}
