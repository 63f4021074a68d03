// Stand-in for the fingerprint helper library's callback (shrunken name com.d.a.a), written from
// its callers.
package com.d.a;

import android.hardware.fingerprint.FingerprintManager;

public interface a
{
    /** The device has no fingerprint hardware. */
    void a();

    /** No fingerprint is enrolled. */
    void b();

    /** The platform is older than API 23. */
    void c();

    /** A finger was recognised. */
    void a(FingerprintManager.CryptoObject cryptoObject);

    /** Failure: 456 when a finger was not recognised, otherwise the platform's error code. */
    void a(int errorCode, String errorString);
}
