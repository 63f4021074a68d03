/*
 * Builds the unlock screen from the "call" preferences: vibration feedback, pattern visibility,
 * the saved pattern and whether fingerprint auth runs. A drawn pattern is checked in the listener.
 * A wrong one shows red for 500 ms and then clears. A fingerprint result swaps the finger image:
 * finger2 on success, finger3 on an unrecognised finger, then back to finger1 after 1000 ms. Back
 * press records "lock_back_press" and closes without any check. Rotation re-inflates the layout
 * and runs setupPatternView again.
 */
package jp.gartenia.android.callrecorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amnix.materiallockview.MaterialLockView;
import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;

import java.util.List;

/**
 * Pattern lock screen. It finishes when the drawn pattern equals the stored "pattern" or, if
 * "finger_print" is true, on the success callback onAuthSuccess(CryptoObject).
 */
public class LockActivity extends Activity implements FingerPrintAuthCallback
{
    /* Preferences */
    private SharedPreferences prefs = null;

    private String savedPattern = "";

    private MaterialLockView patternView;

    RelativeLayout lockContainer;

    ImageView fingerImage;

	private FingerPrintAuthHelper fingerprintHelper;

	private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.lock_activity);

        // The layout follows the orientation the activity is created in.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            setContentView(R.layout.lock_activity_land);
        }
        else
        {
            setContentView(R.layout.lock_activity);
        }

        prefs = getSharedPreferences("call", MODE_MULTI_PROCESS);

        setupPatternView();
    }

    public void setupPatternView()
    {
    	/* Pattern View */
        patternView = (MaterialLockView)findViewById(R.id.pattern);

        /* Lock Activity Container */
        lockContainer = (RelativeLayout) findViewById(R.id.lock_zentai);

        /* イメージ */
        fingerImage = (ImageView) findViewById(R.id.finger_img);

        // Apply vibration feedback and pattern visibility settings
        if(! prefs.getBoolean("lock_feedback", false))
        {
            patternView.setTactileFeedbackEnabled(false);
        }

        if(prefs.getBoolean("lock_feedback", false))
        {
            patternView.setTactileFeedbackEnabled(true);
        }

        if(! prefs.getBoolean("lock_show_pattern", true))
        {
            patternView.setInStealthMode(true);
        }

        if(prefs.getBoolean("lock_show_pattern", true))
        {
            patternView.setInStealthMode(false);
        }

        savedPattern = prefs.getString("pattern", "");

		// The pattern listener is attached after this block, so an exception from the helper or
		// startAuth still leaves pattern input working.
		try
		{
			// fingerprintHelper is created only under this flag, which is why every later stopAuth
			// call checks the same flag first.
			if(prefs.getBoolean("finger_print", false))
			{
				// 指紋認証有効
				fingerprintHelper = FingerPrintAuthHelper.getHelper(this, this);

				fingerprintHelper.startAuth();


				/* 指のイメージセット */
				fingerImage.setImageResource(R.mipmap.finger1);

				fingerImage.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e)
		{
		    e.getStackTrace();
		}

        patternView.setOnPatternListener(new MaterialLockView.OnPatternListener()
		{
            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String simplePattern)
			{
                // The match is an exact string comparison against the pattern saved by the setting
                // screen.
                if(simplePattern.equals(savedPattern))
				{
					// 指紋認証リスナーの解除
					try
					{
						// Listening stops before finish. onDestroy calls stopAuth() again under the same
						// flag check.
						if(prefs.getBoolean("finger_print", false))
						{
							fingerprintHelper.stopAuth();
						}
					}
					catch(Exception e)
					{
						e.getStackTrace();
					}

                    // 正解
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);

                    // Input is disabled before finishing, so no further pattern can be processed
                    // while the activity closes.
                    patternView.disableInput();

                    finish();

                }
				else
				{
                    /* 不正解 */
                    // Make the pattern red
                    patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);

                    patternView.disableInput();

                    // The grid stays red and locked for 500 ms, then clears and accepts a new
                    // attempt.
                    new android.os.Handler().postDelayed(new Runnable()
					{
                        @Override
                        public void run()
						{
                            patternView.clearPattern();
                            patternView.enableInput();
                        }
                    }, 500);
                }

                super.onPatternDetected(pattern, simplePattern);
            }

            @Override
            public void onPatternCellAdded(List<MaterialLockView.Cell> pattern, String simplePattern)
			{

            }
            @Override
            public void onPatternStart()
			{

            }

            @Override
            public void onPatternCleared()
			{

            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // ブロック用変数をセット
        SharedPreferences.Editor editor = prefs.edit();
        // Applied before finish so the value is in the shared preferences when the screen closes.
        editor.putBoolean("lock_back_press", true);
        editor.apply();

        finish();
    }

    //以下オーバーライド
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

		//指紋リスナー解除
		try
		{
			if(prefs.getBoolean("finger_print", false))
			{
				fingerprintHelper.stopAuth();
			}
		}
		catch(Exception e)
		{
		    e.getStackTrace();
		}
    }

	// リセットするもの
	private final Runnable fingerResetTask = new Runnable()
	{
		@Override
		public void run()
		{
            try
            {
				// 指のイメージ
                fingerImage.setImageResource(R.mipmap.finger1);
            }
			catch(Exception e)
            {
                e.getStackTrace();
			}
		}
	};

    /*
     * 以下指紋認証
     */
	@Override
	public void onNoFingerPrintHardwareFound(){}

	@Override
	public void onNoFingerPrintRegistered(){}

	@Override
	public void onBelowMarshmallow(){}

	/**
	 * stopAuth is not called here; onDestroy calls it after finish.
	 */
	@Override
	public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject)
	{
		// 指のイメージ
		fingerImage.setImageResource(R.mipmap.finger2);

		// Make the pattern green
		patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);

		// 成功 finish
		finish();
	}

	@Override
	public void onAuthFailed(int errorCode, String errorMessage)
	{
		// Only NOT_RECOGNISED changes the image. Other error codes are ignored.
		switch(errorCode)
		{
			// 失敗
			case FingerPrintAuthHelper.NOT_RECOGNISED:

				fingerImage.setImageResource(R.mipmap.finger3);

				try
				{
					// ハンドラー
					handler = new Handler();
				}
				catch(Exception e)
				{
					e.getStackTrace();
				}

				try
				{
					// 遅延ハンドラー
					handler.postDelayed(fingerResetTask, 1000);
				}
				catch(Exception e)
				{
					e.getStackTrace();
				}

				break;
		}
	}
	/* 終了 */

	/* 回転対応 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(R.layout.lock_activity_land);
		}
		else
		{
			setContentView(R.layout.lock_activity);
		}

		// Re-inflating replaces every view, so the fields and listener must be rebound. With
		// fingerprint on, this also calls startAuth again on a fresh helper.
		setupPatternView();

		super.onConfigurationChanged(newConfig);
	}
	/* 終了 */
}
