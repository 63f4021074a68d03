/*
 * Records a new unlock pattern in two steps. The first drawing, if long enough, becomes the
 * candidate. The second must equal it before the pattern is saved. patternConfirmed selects the
 * step, and the reset text returns to step one at any time. On a match, "pattern" and
 * "pattern_set_ok" are written and a timed fade-out sequence ends in finish. Rotation re-inflates
 * the layout and runs setupViews again, which also restarts at step one.
 */
package jp.gartenia.android.callrecorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amnix.materiallockview.MaterialLockView;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;

import java.util.List;

public class LockSettingActivity extends Activity
{
    /* Preferences */
    private SharedPreferences prefs = null;

    /**
     * Candidate from step one. It is only compared in step two and is overwritten by the next
     * accepted first drawing.
     */
    private String firstPattern = "";

    private MaterialLockView patternView;
    TextView resetText;
    TextView titleText;
    RelativeLayout layoutContainer;
    /**
     * False means the next drawing is a candidate; true means it must equal firstPattern.
     */
    boolean patternConfirmed = false;

    public void setupViews()
    {
        patternConfirmed = false;

    	/* Pattern View */
        patternView = (MaterialLockView)findViewById(R.id.pattern);

		/* Reset Text */
        resetText = (TextView)findViewById(R.id.reset_text);

        /* Title Text */
        titleText = (TextView)findViewById(R.id.text1);

        /* Setting Activity Container */
        layoutContainer = (RelativeLayout)findViewById(R.id.lock_zentai);

        // feedback means vibration
        patternView.setTactileFeedbackEnabled(false);
        // The setting screen always uses no vibration and a visible trail, whatever the lock
        // preferences say.
        patternView.setInStealthMode(false);

        resetText.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
			{
                // The fade lasts 200 ms, and the delayed call then makes the text invisible, so it
                // can no longer be seen once the fade ends.
                new FadeOutAnimation(resetText).setDuration(200L).animate();
                new Handler().postDelayed(new Runnable()
				{
                    @Override
                    public void run()
					{
						resetText.setVisibility(View.INVISIBLE);
                    }
                }, 200);

                // Reset and recreate pattern
                patternConfirmed = false;
                titleText.setText(getString(R.string.te70));
				new FadeInAnimation(titleText).setDuration(300L).animate();
                patternView.clearPattern();
            }
        });

        patternView.setOnPatternListener(new MaterialLockView.OnPatternListener()
		{
            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String simplePattern)
			{
                if(!patternConfirmed)
				{
                    // The minimum is checked on the length of the simplePattern string. A string
                    // of length 3 is rejected and the step stays at one.
                    if(simplePattern.length() < 4)
					{
                        titleText.setText(getString(R.string.te73));

                        // red
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);

                        patternView.disableInput();

                        // After 500 ms
                        new android.os.Handler().postDelayed(new Runnable()
						{
                            public void run()
							{
                                // Clear pattern
                                patternView.clearPattern();
                                patternView.enableInput();
                            }
                        }, 500);
                    }
					else
					{
                        // The step switches before the grid clears, so the next drawing, once
                        // input returns after 500 ms, is treated as the confirmation.
                        patternConfirmed = true;

                        firstPattern = simplePattern;

                        // If accepted, make the pattern green
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);

                        titleText.setText(getString(R.string.te74));

						new FadeInAnimation(titleText).setDuration(300L).animate();

                        resetText.setVisibility(View.VISIBLE);
						new FadeInAnimation(resetText).setDuration(200L).animate();

                        patternView.disableInput();

                        // After 500 ms
                        new android.os.Handler().postDelayed(new Runnable()
						{
                            public void run()
							{
                                // Clear pattern
                                patternView.clearPattern();
                                patternView.enableInput();
                            }
                        }, 500);
                    }
                }
				else
				{
                    // On a mismatch patternConfirmed stays true, so every retry is compared with
                    // the same candidate until reset is tapped.
                    if(simplePattern.equals(firstPattern))
					{
                        // Patterns matched
                        SharedPreferences.Editor editor = prefs.edit();
                        // Both keys go in one apply, so they are written together.
                        editor.putString("pattern", firstPattern);
                        editor.putBoolean("pattern_set_ok",true);
                        editor.apply();

                        // 正解
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                        patternView.disableInput();

                        titleText.setText(getString(R.string.te76));
						new FadeInAnimation(titleText).setDuration(300L).animate();

                        // Timeline after a match: at 0 ms green and success title; at 200 ms reset
                        // text hidden; at 600 ms the grid starts a 400 ms fade; at 1000 ms the
                        // title fades and the grid is made invisible; at 1400 ms finish.
                        new FadeOutAnimation(resetText).setDuration(200L).animate();
                        new android.os.Handler().postDelayed(new Runnable()
						{
                            public void run()
							{
                                resetText.setVisibility(View.INVISIBLE);
                            }
                        }, 200);
                        new  android.os.Handler().postDelayed(new Runnable()
						{
                            @Override
                            public void run()
							{
                                new FadeOutAnimation(patternView).setDuration(400L).animate();
                            }
                        }, 600);

                        new  android.os.Handler().postDelayed(new Runnable()
						{
                            @Override
                            public void run()
							{
                                new FadeOutAnimation(titleText).setDuration(400L).animate();
                                patternView.setVisibility(View.INVISIBLE);
                            }
                        }, 1000);

						// 正解後アクティビティを下げる
						new  android.os.Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// 終了
								finish();
							}
						}, 1400);

                    }
					else
					{
                        // Make the pattern red
                        titleText.setText(getString(R.string.te75));

                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                        patternView.disableInput();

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
                // Every new drawing replaces whatever message the previous attempt left in the
                // title.
                titleText.setText(getString(R.string.te72));
            }

            @Override
            public void onPatternCleared()
			{

            }
        });
    }

    /* 回転時の処理 */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            setContentView(R.layout.lock_setting_activity_land);
        }
        else
        {
            setContentView(R.layout.lock_setting_activity);
        }

        // setupViews rebinds the new views and sets patternConfirmed to false, so rotating between
        // the two steps discards the first entry's step.
        setupViews();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            setContentView(R.layout.lock_setting_activity_land);
        }
        else
        {
            setContentView(R.layout.lock_setting_activity);
        }

        // Read after the layout is set and before setupViews. The listener only uses prefs when a
        // confirmation matches.
        prefs = getSharedPreferences("call", MODE_MULTI_PROCESS);

        setupViews();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish, so every close of this screen, including back, runs without
        // an exit animation.
        overridePendingTransition(0, 0);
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
    }
}
