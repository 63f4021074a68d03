// Stand-in for the fingerprint helper library's callback FingerPrintAuthCallback, written from its
// callers.
package com.multidots.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerPrintAuthCallback
{
    /** The device has no fingerprint hardware. */
    void onNoFingerPrintHardwareFound();

    /** No fingerprint is enrolled. */
    void onNoFingerPrintRegistered();

    /** The platform is older than API 23. */
    void onBelowMarshmallow();

    /** A finger was recognised. */
    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /** Failure: 456 when a finger was not recognised, otherwise the platform's error code. */
    void onAuthFailed(int errorCode, String errorMessage);
}
