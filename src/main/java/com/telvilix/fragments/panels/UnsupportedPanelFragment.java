/*
 * Shown for a device the app can't control: it sets the action bar title, shows instructions
 * naming the app, and fills a dealer contact block and logo from the first BrandingTable row. The
 * branding query runs synchronously in onViewCreated. The logo lookup runs on a private
 * single-thread executor, so lookups happen one at a time, and onDestroy shuts that executor down.
 * The result is applied only if the host activity is still present and not finishing.
 */
package com.telvilix.fragments.panels;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.util.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class UnsupportedPanelFragment extends PanelFragment {
	/**
	 * Owned by this fragment and passed to every UpdateBrandingImage.
	 */
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
	private ImageView mBrandingLogo;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // With no menu contribution, the invalidate call in onViewCreated rebuilds the activity's
        // menu without items from this fragment.
        setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_unsupported_panel, container, false);
	}

	@Override
	public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        // The cast requires the host to be an AppCompatActivity.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.unsupported_device_title);
		final TextView unsupported = view.findViewById(R.id.unsupported);
		unsupported.setText(getString(R.string.unsupported_device_instructions, getString(R.string.app_name)));
        getActivity().invalidateOptionsMenu();
        mBrandingLogo = view.findViewById(R.id.dealer_logo);
        final TextView dealerContact = view.findViewById(R.id.dealer_contact);
        String value;
        final Cursor cursor = getActivity().getContentResolver().query(BrandingTable.CONTENT_URI,
				null, null, null, null);
        if (cursor != null) {
            // Only the first branding row is used; without a row the views keep their layout
            // contents.
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("logo_url"));
                if (!TextUtils.isEmpty(value)) {
					new UpdateBrandingImage(value).execute(true);
                }
                value = cursor.getString(cursor.getColumnIndex("long_name"));
                if (!TextUtils.isEmpty(value)) {
					// setText replaces the layout text, and the later fields append to it. For
					// example, long_name "A" and phone "B" with the rest empty give "A\n\nB\n\n".
					// If long_name is empty, the appends land after whatever text the layout
					// already had.
					dealerContact.setText(value + "\n\n");
                }
                value = cursor.getString(cursor.getColumnIndex("contact_name"));
                if (!TextUtils.isEmpty(value)) {
					dealerContact.append(value + "\n\n");
                }
                value = cursor.getString(cursor.getColumnIndex("phone"));
                if (!TextUtils.isEmpty(value)) {
					dealerContact.append(value + "\n\n");
                }
                value = cursor.getString(cursor.getColumnIndex("support_url"));
                if (!TextUtils.isEmpty(value)) {
					dealerContact.append(value);
                }
            }
            cursor.close();
        }
	}

    /**
     * Looks up the logo drawable off the main thread and applies it on the main thread.
     */
    private final class UpdateBrandingImage extends AsyncTask<Void, Void, CacheableBitmapDrawable> {
        private final String mUrl;

        UpdateBrandingImage(@Nullable final String url) {
            super(mTaskExecutor);
            mUrl = url;
        }

        @Override
        protected CacheableBitmapDrawable doInBackground(@Nullable final Void... params) {
            // Returns whatever the shared cache gives for the URL; null leaves the logo unchanged.
            return App.sBitmapLruCache.get(mUrl);
        }

        @Override
        protected void onPostExecute(@Nullable final CacheableBitmapDrawable cacheableBitmapDrawable) {
			final Activity activity = getActivity();
			// Guards against the fragment having been detached or the activity closing while the
			// lookup ran.
			if (activity != null && !activity.isFinishing() && cacheableBitmapDrawable != null) {
				mBrandingLogo.setImageDrawable(null);
				mBrandingLogo.setImageDrawable(cacheableBitmapDrawable);
            }
        }
    }
}
