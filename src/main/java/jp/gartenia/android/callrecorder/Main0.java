/*
 * Acts as a launch gate: on API 23 and later it makes sure four runtime permissions (contacts,
 * external storage write, audio recording, phone state) are granted before starting MainActivity,
 * and on older versions it starts MainActivity at once. onCreate checks each permission, marks the
 * missing ones and gives each a 1-based position; requestMissingPermissions packs them into an
 * array and asks for them after an explanation dialog. onRequestPermissionsResult sets the
 * "syokai_permission_zumi" preference to true, recomputes the four flags, and then either launches
 * MainActivity or shows a toast and finishes. On later launches, a permission that was denied and
 * has no rationale to show sends the user to the app's settings screen instead.
 */
package jp.gartenia.android.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.widget.Toast;

public class Main0 extends Activity {
	
	/**
	 * Holds the "call" preferences file, which keeps the "syokai_permission_zumi" flag across
	 * launches. It is set in onCreate, and onRequestPermissionsResult writes to it.
	 */
	private SharedPreferences prefs = null;
	
    /**
     * The same code is passed to requestPermissions and checked in onRequestPermissionsResult, so
     * results from other requests are ignored.
     */
    private int requestCode = 100;
    /**
     * The four flags start true, so a permission counts as missing only once a check sets its flag
     * false.
     */
    boolean contactsGranted = true;
    boolean storageGranted = true;
    boolean audioGranted = true;
    boolean phoneStateGranted = true;
    int deniedCount = 0;
    /**
     * Each index is the 1-based slot of that permission in deniedPermissions; 0 means it was not
     * counted. For example, if storage and audio are denied, storage gets 1, audio gets 2 and
     * deniedCount is 2.
     */
    int contactsDeniedIndex = 0;
    int storageDeniedIndex = 0;
    int audioDeniedIndex = 0;
    int phoneStateDeniedIndex = 0;
    String[] deniedPermissions;
    /**
     * Becomes true when a permission is ungranted and no rationale can be shown, which usually
     * means the user asked not to be prompted again.
     */
    boolean needSettings = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		 // タイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Build.VERSION.SDK_INT>=23){
        setContentView(R.layout.main0);
		@SuppressWarnings("deprecation")
		int mode = Context.MODE_MULTI_PROCESS;
		prefs = getSharedPreferences("call",mode);		
		// Seeds the flag as false on the very first launch, so the first-run branch below is
		// taken.
		if (!prefs.contains("syokai_permission_zumi")) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("syokai_permission_zumi", false);
			edit.apply();
		}

		// 電話アプリのパーミッション
		deniedCount = 0;
		// Counters are reset so positions are assigned from scratch on each creation.
		contactsDeniedIndex = 0;
		storageDeniedIndex = 0;
		audioDeniedIndex = 0;
		phoneStateDeniedIndex = 0;
		// First run: every ungranted permission is requested, whether or not a rationale applies.
		if (prefs.getBoolean("syokai_permission_zumi", false)==false){
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				contactsGranted = false;
				deniedCount++;
				contactsDeniedIndex = deniedCount;
			} else {
				contactsGranted = true;
			}

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				storageGranted = false;
				deniedCount++;
				storageDeniedIndex = deniedCount;
			} else {
				storageGranted = true;
			}

			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				audioGranted = false;
				deniedCount++;
				audioDeniedIndex = deniedCount;
			} else {
				audioGranted = true;
			}

			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				phoneStateGranted = false;
				deniedCount++;
				phoneStateDeniedIndex = deniedCount;
			} else {
				phoneStateGranted = true;
			}

			if (contactsGranted == false
					|| storageGranted == false
					|| audioGranted == false
					|| phoneStateGranted == false) {
				requestMissingPermissions();
			} else {
				// Starting MainActivity and finishing here means this gate does not stay behind
				// it.
				Intent intent = new Intent(this.getApplicationContext(),MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		} else {

			if (prefs.getBoolean("syokai_permission_zumi", false) == true){

				// Later runs: only permissions that still allow a rationale are queued for a new
				// request; the rest set needSettings.
				if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(Main0.this, Manifest.permission.READ_CONTACTS)) {
						contactsGranted = false;
						deniedCount++;
						contactsDeniedIndex = deniedCount;
					} else {
						needSettings = true;
					}
				} else {
					contactsGranted = true;
				}

				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(Main0.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						storageGranted = false;
						deniedCount++;
						storageDeniedIndex = deniedCount;
					} else {
						needSettings = true;
					}
				} else {
					storageGranted = true;
				}

				if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(Main0.this, Manifest.permission.RECORD_AUDIO)) {
						audioGranted = false;
						deniedCount++;
						audioDeniedIndex = deniedCount;
					} else {
						needSettings = true;
					}
				} else {
					audioGranted = true;
				}

				if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(Main0.this, Manifest.permission.READ_PHONE_STATE)) {
						phoneStateGranted = false;
						deniedCount++;
						phoneStateDeniedIndex = deniedCount;
					} else {
						needSettings = true;
					}
				} else {
					phoneStateGranted = true;
				}
			}

			// If any permission needs settings, only the settings dialog is shown, and queued
			// permissions are not requested in this pass.
			if (prefs.getBoolean("syokai_permission_zumi", false) == true && needSettings){
				new AlertDialog.Builder(Main0.this)
						.setMessage(getString(R.string.te104))
						.setPositiveButton("OK", null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// The settings screen opens on any dismissal of the dialog,
								// including the back key, not only on OK.
								openAppSettings();
							}
						})
						.create()
						.show();
			} else {
				if (contactsGranted == false
						|| storageGranted == false
						|| audioGranted == false
						|| phoneStateGranted == false) {
					requestMissingPermissions();
				} else {
					Intent intent = new Intent(this.getApplicationContext(),MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();				
				}
			}
		}
    } else {
			Intent intent = new Intent(this.getApplicationContext(),MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
    }

    private void requestMissingPermissions(){
		// The array size equals deniedCount, and each denied flag holds an index from 1 to
		// deniedCount, so every slot gets filled exactly once.
		deniedPermissions = new String[deniedCount];
    	if (contactsGranted == false){
			deniedPermissions[contactsDeniedIndex-1] = Manifest.permission.READ_CONTACTS;
    	}
    	if (storageGranted == false){
			deniedPermissions[storageDeniedIndex-1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    	}
    	if (audioGranted == false){
			deniedPermissions[audioDeniedIndex-1] = Manifest.permission.RECORD_AUDIO;
    	}
    	if (phoneStateGranted == false){
			deniedPermissions[phoneStateDeniedIndex-1] = Manifest.permission.READ_PHONE_STATE;
    	}
    	new AlertDialog.Builder(Main0.this)
            .setMessage(getString(R.string.te102))
            .setPositiveButton("OK", null)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The system prompt is raised only after the explanation dialog closes.
                    ActivityCompat.requestPermissions(Main0.this, deniedPermissions, requestCode);
                }
            })
            .create()
            .show();
	}
    

	// 許可/拒否ダイアログの操作時コール
	@Override
	public void onRequestPermissionsResult(int _requestCode, String[] permissions, int[] grantResults) {
		if (_requestCode == requestCode) {
			// The flag is set to true before the results are read, so the next launch takes the
			// rationale-checking branch.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("syokai_permission_zumi", true);
			edit.apply();
			// Results are read in request order for deniedCount entries; an entry that cannot be
			// read is caught and skipped, and its flag stays false.
			for (int i=0; i<deniedCount; i++){
				try{
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					if (permissions[i].equals(Manifest.permission.READ_CONTACTS)){
					contactsGranted = true;
					}
					if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					storageGranted = true;
					}
					if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)){
					audioGranted = true;
					}
					if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)){
						phoneStateGranted = true;
					}
				} else {
					if (permissions[i].equals(Manifest.permission.READ_CONTACTS)){
						contactsGranted = false;
					}
					if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						storageGranted = false;
					}
					if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)){
						audioGranted = false;
					}
					if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)){
						phoneStateGranted = false;
					}
				}
			} catch (Exception e){
					e.getStackTrace();
				}
			}
			// Any permission still missing ends the gate without starting MainActivity.
			if (contactsGranted == false
					|| storageGranted == false
					|| audioGranted == false
					|| phoneStateGranted == false){
				try{
				Toast.makeText(this.getApplicationContext(), getString(R.string.te103),Toast.LENGTH_LONG).show();
				} catch (Exception e){
					e.getStackTrace();
				}
				// Finishes without launching, so the app exits after the toast.
				finish();
			} else {
				Intent intent = new Intent(this.getApplicationContext(),MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}
	}

	private void openAppSettings(){
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's package name points the details screen at this app.
        Uri uri = Uri.fromParts("package",getPackageName(),null);
        intent.setData(uri);
        startActivity(intent);

	}

	@Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
	}
    
	}
