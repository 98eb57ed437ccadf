package com.galmemex.jci.dalseojc;

/**
 * The members' chat page, shown for the logged-in member.
 */
public class TalkActivity extends WebViewActivity {
	@Override
	protected int getContentLayout() {
		return R.layout.talk;
	}

	@Override
	protected String getPageUrl() {
		return Common.ADDRESS_CHATTING + "&memberid=" + Common.getWhoIdx(this);
	}
}
