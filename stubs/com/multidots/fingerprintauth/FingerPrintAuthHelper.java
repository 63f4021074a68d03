// Stand-in for the fingerprint helper library's FingerPrintAuthHelper, written from its callers:
// listens through the platform FingerprintManager and reports to a FingerPrintAuthCallback.
package com.multidots.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerPrintAuthHelper
{
    /** Error code for a finger that was read but not recognised. */
    public static final int NOT_RECOGNISED = 456;

    private final Context context;
    private final FingerPrintAuthCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback)
    {
        return new FingerPrintAuthHelper(context, callback);
    }

    /** Starts listening for a finger. */
    public void startAuth()
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            callback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected())
        {
            callback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!manager.hasEnrolledFingerprints())
        {
            callback.onNoFingerPrintRegistered();
            return;
        }
        cancellationSignal = new CancellationSignal();
        // Because the CryptoObject passed here is null, the platform's result carries none and
        // onAuthSuccess always gets null; the library's helper builds a keystore cipher for this
        // argument.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                callback.onAuthSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed()
            {
                callback.onAuthFailed(NOT_RECOGNISED, "Fingerprint not recognised");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                callback.onAuthFailed(errorCode, String.valueOf(errString));
            }
        }, null);
    }

    /** Stops listening. */
    public void stopAuth()
    {
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
