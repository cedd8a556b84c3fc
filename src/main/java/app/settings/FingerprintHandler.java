/*
 * Bridges fingerprint authentication to a two-method Listener. authenticate starts a scan with a
 * fresh CancellationSignal, and the framework callbacks below report success or pass a message to
 * onError. The cancelled flag is set by cancel and reset by authenticate; it keeps the error
 * callback from reporting a cancel the caller asked for.
 */
package app.settings;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    public interface Listener {
        void onSuccess();

        void onError(String error);
    }

    private final FingerprintManager fingerprintManager;
    private final Listener listener;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    public FingerprintHandler(FingerprintManager fingerprintManager, Listener listener) {
        this.fingerprintManager = fingerprintManager;
        this.listener = listener;
    }

    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public boolean isFingerprintAvailable() {
        // Both checks must pass: hardware is present and at least one fingerprint is enrolled.
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void cancel() {
        if (cancellationSignal != null) {
            // Set before cancel() because cancelling makes the framework call
            // onAuthenticationError, which this flag silences.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            listener.onError(errString.toString());
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A non-matching finger also goes to onError, with this fixed text, so rejections and help
        // hints reach the listener through one method.
        listener.onError(("onAuthenticationFailed"));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        listener.onError(helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSuccess();
    }
}
