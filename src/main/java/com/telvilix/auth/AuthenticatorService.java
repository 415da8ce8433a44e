package com.telvilix.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system's account manager to reach SimpleAuthenticator for the account type in
 * res/xml/authenticator.xml.
 */
public class AuthenticatorService extends Service {

	private SimpleAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new SimpleAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
