// Stand-in for Facebook's SDK (a sign-in service): the states a session reports.
package com.facebook;

/**
 * Two states only; the SDK has more, such as OPENING and CLOSED.
 */
public enum SessionState {
	OPENED,
	CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
