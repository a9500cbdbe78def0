// Stand-in for the ad network's reward: the game reads nothing from it.
package com.google.android.gms.ads.reward;

/**
 * The real interface declares getType() and getAmount(); this one declares nothing.
 */
public interface RewardItem {
}
