/*
 * Registers the app's Android accounts through AccountManager by answering add-account requests
 * with an Intent that opens LoginActivity, carrying the account type, an add-account flag and the
 * caller's response object. AccountManager starts that Intent, and the activity holds the response
 * through which the result reaches the original caller. Every other authenticator callback answers
 * immediately without any user interaction: getAuthTokenLabel reads a string resource, hasFeatures
 * answers false, and the rest return null.
 */
package com.telvilix.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvilix.R;
import com.telvilix.activities.LoginActivity;

/**
 * Simple {@link AbstractAccountAuthenticator} implementation for the application's
 * Android {@link Account} objects.
 */
public class SimpleAuthenticator extends AbstractAccountAuthenticator {
	private static final String TAG = "SimpleAuthenticator";
	
	/**
	 * Extra key that addAccount sets to true on the login Intent, marking that launch as an
	 * add-account request.
	 */
	public static final String ADD_ACCOUNT = "addAccount";
	public static final String PASSWORD = "password";
	public static final String TOKEN_TYPE = "tokenType";    
	
	/**
	 * Needed to build the login Intent against this app's package and to resolve the token label
	 * resource.
	 */
	private final Context mContext;

	/**
	 * Constructor.
	 * 
	 * @param context Context.
	 */
	public SimpleAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		
		// Hands back an Intent for the login Activity, which the system starts to add the account.
		final Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		intent.putExtra(ADD_ACCOUNT, true);
		// Handing the response to the Activity lets it deliver the created account or an error
		// back to the AccountManager caller that started the request.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		
		final Bundle bundle = new Bundle();
		// When a result Bundle holds KEY_INTENT, AccountManager starts that Intent instead of
		// treating the Bundle as a finished result.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		// Not supported
		return null;
	}	

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		// No options supported
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, 
			Account account, String authTokenType, Bundle options) throws NetworkErrorException {

		return null;
	}
	
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The label is the same for every token type; authTokenType is not consulted.
		return mContext.getString(R.string.full_access);
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		
		final Bundle result = new Bundle();
		// Every features query is answered false, whatever the array holds, so feature-filtered
		// account lookups never match these accounts.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		return null;
	}
}
