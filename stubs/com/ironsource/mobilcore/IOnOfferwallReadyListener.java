// Stand-in for the MobileCore ad SDK's offer wall ready listener: only what LanvatiaLight uses.
package com.ironsource.mobilcore;

public interface IOnOfferwallReadyListener {
	void onOfferWallReady();
}
