// Stand-in for MoPub (com.mopub.common.MoPubReward): the reward a completed rewarded video carries.
package com.mopub.common

class MoPubReward(val label: String, val amount: Int)
