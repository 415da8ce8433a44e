/*
 * Runs the first-launch intro slides, then sends the user to login or to the main screen. onCreate
 * caps the font scale and adds two or three slides, the third only when the show_ha resource flag
 * is true. Done and Skip both end in letThemIn, which records that onboarding was shown and
 * chooses the next screen from the stored user API id and the shared HTTP client's token.
 */
package com.telvilix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.telvilix.R;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;

public class WelcomeActivity extends AppIntro
{
	/**
	 * Caps the font scale at 1.0 and leaves smaller scales as they are. scaledDensity is
	 * recomputed from the capped scale; at density 3 and scale 1.3 it becomes 3 instead of 3.9.
	 */
	private void adjustFontScale(Configuration configuration) {
		if (configuration.fontScale > 1.0f)
		{
			configuration.fontScale = 1.0f;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = configuration.fontScale * metrics.density;
			getBaseContext().getResources().updateConfiguration(configuration, metrics);
		}
	}

	/**
	 * Shared by both ways out of the intro. Each one saves the onboarding flag, opens the next
	 * screen and finishes.
	 */
	private void letThemIn()
	{
		// Marks onboarding as shown before routing.
		Persistence.saveOnBoardingShown(this, true);

		final Token    token      = SharedHttpClient.getInstance().getToken();
		// Goes to login with auto_login set when no user API id is stored or the token cannot be
		// refreshed, and to the main screen otherwise.
		Intent intent = TextUtils.isEmpty(Persistence.getUserApiId(this)) || !token.isRefreshable() ?
				new Intent(this, LoginActivity.class).putExtra("auto_login", true) :
				new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the intro from the back stack.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		adjustFontScale(getResources().getConfiguration());
		// Chooses between the two first-slide descriptions and decides whether the third slide is
		// added.
		final boolean     showHa       = getResources().getBoolean(R.bool.show_ha);
		final String description0 = showHa ?
				getString(R.string.welcome_1_description_ha, getString(R.string.app_name)) :
				getString(R.string.welcome_1_description_no_ha, getString(R.string.app_name));
		// Each slide gets a title and description with their typeface names, an image, a white
		// background and the primary text colour for both texts.
		final Fragment welcome0    = AppIntroFragment.newInstance(getString(R.string.welcome_1_title),
				"bold",
		                                                          description0,
				"default",
		                                                          R.drawable.welcome_1,
		                                                          ContextCompat.getColor(this, android.R.color.white),
		                                                          ContextCompat.getColor(this, R.color.primary_text),
		                                                          ContextCompat.getColor(this, R.color.primary_text));
		addSlide(welcome0);

		final Fragment welcome1    = AppIntroFragment.newInstance(getString(R.string.welcome_2_title),
				"bold",
		                                                          getString(R.string.welcome_2_description),
				"default",
		                                                          R.drawable.welcome_2,
		                                                          ContextCompat.getColor(this, android.R.color.white),
		                                                          ContextCompat.getColor(this, R.color.primary_text),
		                                                          ContextCompat.getColor(this, R.color.primary_text));
		addSlide(welcome1);

		if (showHa)
		{
			final Fragment welcome2 = AppIntroFragment.newInstance(getString(R.string.welcome_3_title),
					"bold",
			                                                       getString(R.string.welcome_3_description),
					"default",
			                                                       R.drawable.welcome_3,
			                                                       ContextCompat.getColor(this, android.R.color.white),
			                                                       ContextCompat.getColor(this, R.color.primary_text),
			                                                       ContextCompat.getColor(this, R.color.primary_text));
			addSlide(welcome2);
		}

		// Colours the bottom bar that holds the slide indicator and buttons.
		setBarColor(ContextCompat.getColor(this, R.color.primary));

		// Skip ends the intro through onSkipPressed, which routes the same way as Done.
		showSkipButton(true);

		// Immersive mode hides the system bars while the slides show.
		setImmersiveMode(true);
	}

	@Override
	public void onDonePressed(Fragment currentFragment)
	{
		super.onDonePressed(currentFragment);
		letThemIn();
	}

	@Override
	public void onSkipPressed(Fragment currentFragment)
	{
		super.onSkipPressed(currentFragment);
		letThemIn();
	}
}
