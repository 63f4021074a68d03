// Stand-in for the fingerprint helper library's listener (shrunken name com.d.a.b), written from
// its callers: listens through the platform FingerprintManager and reports to a com.d.a.a.
package com.d.a;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class b
{
    /** Error code for a finger that was read but not recognised. */
    public static final int NOT_RECOGNISED = 456;

    private final Context context;
    private final a callback;
    private CancellationSignal cancellationSignal;

    private b(Context context, a callback)
    {
        this.context = context;
        this.callback = callback;
    }

    public static b a(Context context, a callback)
    {
        return new b(context, callback);
    }

    /** Starts listening for a finger. */
    public void a()
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            callback.c();
            return;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected())
        {
            callback.a();
            return;
        }
        if (!manager.hasEnrolledFingerprints())
        {
            callback.b();
            return;
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                callback.a(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed()
            {
                callback.a(NOT_RECOGNISED, "Fingerprint not recognised");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                callback.a(errorCode, String.valueOf(errString));
            }
        }, null);
    }

    /** Stops listening. */
    public void b()
    {
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
