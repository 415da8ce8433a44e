/*
 * Shows one user's detail in a ManageUserFragment and lets the signed-in account delete that user.
 * onStart stores the signed-in user's id in mParentId and refreshes the menu, and
 * onPrepareOptionsMenu shows the delete item only for other users. Confirming the dialog either
 * deletes the local row at once in demo mode or runs DeleteUserTask on a single-thread executor.
 * The task calls the remote delete and, on success, removes the local row and finishes. mProgress
 * is shared by the task callbacks and onDestroy, so any open snackbar is dismissed on teardown.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.fragments.ManageUserFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class ManageUserActivity extends BaseActivity {
	
	/**
	 * Runs the remote delete off the main thread on mTaskExecutor. The pre and post callbacks show
	 * and replace the mProgress snackbar on the toolbar.
	 */
	private final class DeleteUserTask extends AsyncTask<Void, Void, Boolean> {
		
		public DeleteUserTask() {
			super(mTaskExecutor);
		}
		
		@Override
		protected Boolean doInBackground(Void... unused) {
			// The user id comes from the activity's mUserId, taken from the userId extra in
			// onCreate.
			return AlulaRequest.deleteUser(mUserId);
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			// Dismisses and clears the progress snackbar; onPostExecute reuses this so both paths
			// tidy up the same way.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onCancelled(result);
			
			// On success the local users row matching api_id is removed, keeping the local table
			// in step with the server before the screen closes.
			if (result.booleanValue()) {
				ManageUserActivity.this.getContentResolver().delete(UsersTable.CONTENT_URI,
					"api_id = ?", new String[] { ManageUserActivity.this.mUserId });
				ManageUserActivity.this.finish();
			} else {
				// The failure message goes into mProgress as well, so onDestroy can still dismiss
				// it.
				mProgress = StyledSnackbar.make(mToolbar, R.string.toast_user_not_deleted, Snackbar.LENGTH_LONG);
				mProgress.show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			mProgress = StyledSnackbar.make(mToolbar, R.string.dialog_deleting_user, Snackbar.LENGTH_INDEFINITE);
			mProgress.show();
		}
	}
	
	/**
	 * A single thread means delete requests run one at a time; it is shut down in onDestroy.
	 */
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
	private AlertDialog              mAlert;
	private Snackbar                 mProgress;
	private Toolbar                  mToolbar;
	private String                   mUserId;
	private String                   mParentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isFinishing()) {
			return;
		}
		
		setContentView(R.layout.activity_device_detail);
		
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		mUserId = intent.getStringExtra("userId");
		
		supportActionBar.setTitle(intent.getStringExtra("title"));
		supportActionBar.setSubtitle(R.string.nav_system_access);
		
		FragmentManager fm = getSupportFragmentManager();
		ManageUserFragment fragment =
			(ManageUserFragment) fm.findFragmentById(R.id.content_detail);
		if (fragment == null) {
			fragment = new ManageUserFragment();
			fragment.setUserId(mUserId);
			fm.beginTransaction().replace(R.id.content_detail, fragment, "user_detail")
				.commitAllowingStateLoss();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.subuser_menu, menu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Shuts down the executor before the dialogs are dismissed, so no new task can start as
		// the activity goes away.
		mTaskExecutor.shutdown();
		
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.delete_user) {
			showDeleteConfirmDialog();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * mParentId stays null until onStart runs, so a menu built earlier hides the delete item; the
	 * invalidateOptionsMenu call in onStart forces this to run again with the stored id.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Allow deleting any user other than the signed-in one.
		//
		menu.findItem(R.id.delete_user).setVisible(
			!TextUtils.isEmpty(mParentId) && !mUserId.equals(mParentId));
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (isFinishing()) {
			return;
		}
		
		// Reread on every start, so the delete item's visibility follows the currently signed-in
		// user.
		mParentId = Persistence.getUserApiId(this);
		
		invalidateOptionsMenu();
	}
	
	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_delete_user_confirm_title);
		builder.setMessage(R.string.dialog_delete_user_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_user_btn,
			(dialog, which) -> {
				// Demo mode only deletes the local row, with no network call, and the screen stays
				// open.
				if (App.sDemoMode) {
					getContentResolver().delete(UsersTable.CONTENT_URI, "api_id = ?", new String[] { mUserId });
					return;
				}
				
				// Outside demo mode, the task starts only when a connection is available;
				// otherwise a toast explains why nothing happened.
				if (App.isConnected(this)) {
					new DeleteUserTask().execute(true);
				} else {
					Toast.makeText(this, R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
				}
			});
		
		// Kept in a field so onDestroy can dismiss a dialog that is still showing.
		mAlert = builder.create();
		mAlert.show();
	}
}
