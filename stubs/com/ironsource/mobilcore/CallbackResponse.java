// Stand-in for the MobileCore ad SDK's offer wall callback: only what LanvatiaLight uses.
package com.ironsource.mobilcore;

public interface CallbackResponse {
	enum TYPE { OFFERWALL_BACK, OFFERWALL_QUIT, OFFERWALL_NO_CONNECTION }

	void onConfirmation(TYPE responseType);
}
