/*
 * Shows the dealer's branding details. A cursor loader reads the branding table, and its first row
 * fills the company, contact, phone and email views. The logo is either fetched in the background
 * on a single-thread executor owned by the fragment, or set from a bundled drawable, depending on
 * a boolean resource. The views are bound in onViewCreated before the loader is started there, so
 * onLoadFinished can rely on them. The executor is shut down in onDestroy.
 */
package com.telvilix.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.ImageUtils;

import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class DealerInfoFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "DealerInfoFragment";
    private ImageView mLogo;
    /**
     * One worker per fragment, so logo fetches run one after another; it is shut down in onDestroy
     * and never recreated.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    private TextView mCompany;
    private TextView mContact;
    private TextView mEmail;
    private TextView mPhone;

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args)
    {
        // The projection, selection and sort order are all null, so every column of every branding
        // row is loaded, though only the first row is used.
        return new CursorLoader(getActivity(), BrandingTable.CONTENT_URI, null, null, null, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_dealer_info, container, false);
    }

    @Override
    public void onDestroy()
    {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
    {
        if (cursor == null) {
            return;
        }
        // An empty result leaves the views as the layout set them.
        if (cursor.moveToFirst()) {
            // Update text views
            mCompany.setText(cursor.getString(cursor.getColumnIndex("long_name")));
            mContact.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
            mPhone.setText(cursor.getString(cursor.getColumnIndex("phone")));
            mEmail.setText(cursor.getString(cursor.getColumnIndex("contact_email")));

            // Update logo image view, if configured to do so
            if (getResources().getBoolean(R.bool.show_sub_dealer_image)) {
                final String url = cursor.getString(cursor.getColumnIndex("logo_url"));
                new UpdateBrandingImage(mTaskExecutor).execute(true, url);
            }
            else {
                mLogo.setImageResource(R.drawable.logo_horizontal);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        mLogo = view.findViewById(R.id.logo);
        mCompany = view.findViewById(R.id.company);
        mContact = view.findViewById(R.id.contact);
        mPhone = view.findViewById(R.id.phone);
        mEmail = view.findViewById(R.id.email);
        // Uses loader id 0 with no arguments. initLoader reuses an existing loader for this id, so
        // after re-creation the views are refilled from its last result.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private final class UpdateBrandingImage extends AsyncTask<String, Void, CacheableBitmapDrawable>
    {
        UpdateBrandingImage(@NonNull ThreadPoolExecutor executor)
        {
            super(executor);
        }

        @Override
        protected CacheableBitmapDrawable doInBackground(String... params)
        {
            // The logo path is relative: it is appended to a fixed base address, and the result is
            // passed through the environment mapping before download.
            final String url = params[0];
            if (TextUtils.isEmpty(url)) {
                // With no logo path, the task cancels itself and returns null, so the current logo
                // is kept.
                cancel(true);
                return null;
            }
            final Bitmap bitmap = ImageUtils.getImageFromUrl(getActivity(), SharedHttpClient.mapToEnvironment("https://dealer-portal.example" + url));
            // The bitmap is cached under the relative path, not the full address. A failed
            // download yields null, and nothing is cached.
            return bitmap != null ? App.sBitmapLruCache.put(url, bitmap) : null;
        }

        @Override
        protected void onPostExecute(@Nullable CacheableBitmapDrawable value)
        {
            if (value == null) {
                return;
            }
            // Clearing the drawable first makes the view let go of the old one before the cached
            // drawable is set.
            mLogo.setImageDrawable(null);
            mLogo.setImageDrawable(value);
        }
    }

}
