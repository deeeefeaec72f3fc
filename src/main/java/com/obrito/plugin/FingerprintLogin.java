/*
 * Runs one fingerprint scan session at a time, ties an Android keystore cipher to the scan and
 * reports the outcome through callbacks supplied by the caller. authenticate stores the callbacks
 * and shows FingerprintDialog. The dialog's START_SCAN, CANCEL and DIALOG_PAUSED events arrive
 * through EventBus in onEvent, which starts, cancels or stops the authenticate call. AuthCallback
 * shows errors, help and failed reads on the dialog, and on success it runs the success callback.
 * The static scanning flag blocks a second dialog across all instances until reset clears it,
 * along with the per-scan cipher, signal and event registration.
 */
package com.obrito.plugin;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.welsavel.sdk.network.GpRequest;

import java.security.Key;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintLogin implements EventBus.EventListener {

    /**
     * Returns null when fingerprint login cannot work: no context, API below M, no enrolled
     * finger, no hardware, an insecure lock screen, or an exception from these checks. Callers
     * treat null as unavailable.
     */
    public static FingerprintLogin create(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // fingerprints not available
            return null;
        }

        // Keeps the application context, so the instance does not hold an activity.
        context = context.getApplicationContext();

        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        final FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        try {
            if (!fingerprintManager.hasEnrolledFingerprints()
                    || !fingerprintManager.isHardwareDetected()
                    || !keyguardManager.isKeyguardSecure()) {
                // fingerprints not available
                return null;
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            // some issues initializing fingerprints
            return null;
        }

        return new FingerprintLogin(context, fingerprintManager);
    }

    private static final AtomicBoolean scanning = new AtomicBoolean(false); // shared across instances and threads
    private final FingerprintManagerCompat fingerprintManager;
    private final Context context;
    public final String sessionId;

    private SecretKey secretKey;
    private Cipher cipher;
    private CancellationSignal cancellationSignal = null;
    private FingerprintManagerCompat.CryptoObject cryptoObject = null;
    private FingerprintDialog dialog = null;
    private Runnable successCallback = null;
    private Runnable cancelCallback = null;

    private FingerprintLogin(Context context, FingerprintManagerCompat fingerprintManager) {
        this.fingerprintManager = fingerprintManager;
        this.context = context.getApplicationContext();
        // An id taken from System.nanoTime at creation, written as a decimal string.
        this.sessionId = Long.toString(System.nanoTime());
    }

    /***
     * after successful authentication run here
     */
    public void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    /***
     * runs when the user cancels the fingerprint dialog
     */
    public void setCancelCallback(Runnable cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    /**
     * sets both callbacks and shows the fingerprint dialog
     */
    public void authenticate(Runnable successCallback, Runnable cancelCallback) {
        setSuccessCallback(successCallback);
        setCancelCallback(cancelCallback);
        showDialog();
    }

    public void showDialog() {
        synchronized (this) {
            // compareAndSet checks and sets the flag in one step, so concurrent calls from any
            // instance show at most one dialog.
            if (!scanning.compareAndSet(false, true)) {
                // already scanning or login dialog
                return;
            }
            // Registered before the dialog is shown, so the first START_SCAN sent from the
            // dialog's onResume is received.
            EventBus.register(this);
            dialog = FingerprintDialog.newInstance();
            PlugInController.showDialog(dialog, "fingerPrintScan");
        }
    }

    @Override
    public void onEvent(Object event, Object[] arguments) {
        if (!(event instanceof FingerprintEvent)) {
            return;
        }
        // Events without a dialog argument are ignored. An argument of any other type is a
        // programming error and throws.
        if (arguments == null || arguments.length < 1 || arguments[0] == null) {
            return;
        }
        if (!(arguments[0] instanceof FingerprintDialog)) {
            throw new IllegalArgumentException("Expected Dialog Fragment");
        }
        synchronized (this) {
            // The sending dialog replaces the stored one, so later result updates go to the dialog
            // that produced the event.
            dialog = (FingerprintDialog) arguments[0];
            switch ((FingerprintEvent) event) {
                case START_SCAN:
                    onStartScan();
                    break;
                case CANCEL:
                    onCancel();
                    break;
                case DIALOG_PAUSED:
                    onDialogPaused();
                    break;
            }
        }
    }

    private synchronized void onDialogPaused() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        reset();
    }

    private synchronized void reset() {
        scanning.set(false);
        EventBus.unregister(this);
        dialog = null;
        cancellationSignal = null;
        cryptoObject = null;
        cipher = null;
    }

    private synchronized void onCancel() {
        try {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
            if (cancelCallback != null) {
                cancelCallback.run();
            }
            dialog.dismissAllowingStateLoss();
        }
        finally {
           reset();
        }
    }

    private synchronized void onStartScan() {
        if(cancellationSignal == null) { // avoid starting a second scan
            // The cipher is initialised before the scan, so a successful scan authorises the key
            // it uses. initCipher may return null if setup failed.
            cryptoObject = new FingerprintManagerCompat.CryptoObject(initCipher());
            cancellationSignal = new CancellationSignal();
            // Flags 0 and a null handler are passed; results come back to a new AuthCallback.
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, new AuthCallback(), null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Cipher initCipher() {
        // Reused until reset clears it, so each scan session gets a freshly initialised cipher.
        if(cipher != null) {
            return cipher;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider is loaded with null; it needs no file or password.
            keyStore.load(null);
            secretKey = (SecretKey) keyStore.getKey("sypi.lguzecDKey", null);
            // A key already in the store is reused. A key made invalid by a new enrollment is
            // deleted and made again below.
            if (keyStore.getKey("sypi.lguzecDKey", null) != null) { // key already exists in the keystore
                try {
                    cipher = createCipher(secretKey);
                    return cipher;
                } catch (KeyPermanentlyInvalidatedException ex) {
                    // a fingerprint enrolled since then invalidated the key: a new one is made below
                    keyStore.deleteEntry("sypi.lguzecDKey");
                }
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key can be used only after user authentication. A validity of -1 means each use
            // needs a fresh authentication, which ties the key to this scan.
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder("sypi.lguzecDKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationValidityDurationSeconds(-1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API N the key is also invalidated when a new fingerprint is enrolled, which
                // leads to the delete-and-regenerate path above on the next scan.
                builder.setInvalidatedByBiometricEnrollment(true);
            }

            keyGenerator.init(builder.build());
            secretKey = keyGenerator.generateKey();
            cipher = createCipher(secretKey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cipher;
    }

    private static Cipher createCipher(Key secretKey) throws Exception {
        // Builds AES/CBC/PKCS7Padding to match the key's block mode and padding. init in encrypt
        // mode throws KeyPermanentlyInvalidatedException for an invalidated key, which initCipher
        // catches.
        final Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher;
    }

    enum FingerprintEvent {
        START_SCAN,
        CANCEL,
        DIALOG_PAUSED
    }

    class AuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            synchronized (this) {
                // An error that follows a cancel, from CANCEL or a pause, only closes and resets.
                // Other errors stay on screen as a message, and the session is not reset here.
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    dialog.dismissAllowingStateLoss();
                    reset();
                    Logger.debug("sypi", "Authentication Error - but canceled");
                    return;
                }
                if (dialog != null) {
                    dialog.showError(errString);
                }
            }
            Logger.warn("sypi", String.format(Locale.US, "Authentication Error %d %s", errMsgId, errString.toString()));
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            synchronized (this) {
                if (dialog != null) {
                    // Help messages reuse the error display with its delayed reset.
                    dialog.showError(helpString);
                }
            }
            Logger.warn("sypi", String.format(Locale.US, "Authentication Help %d %s", helpMsgId, helpString.toString()));
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            synchronized (this) {
                try {
                    // do something interesting with the completed cipher
                    cipher.doFinal("A small step for man".getBytes(GpRequest.CHARSET_UTF_8));

                    if (dialog != null) {
                        dialog.showSuccess();
                    }

                    if (successCallback != null) {
                        // Runs before reset, so the scanning flag is still set while the callback
                        // runs and a new showDialog call from it returns early.
                        successCallback.run();
                    }
                }
                catch (Throwable ex) {
                    Logger.logThrowable(ex);
                }
                finally {
                    // can be done with this fingerprint now
                    reset();
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
            synchronized (this) {
                if (dialog != null) {
                    // A rejected finger leaves the scan running; only the status text changes.
                    dialog.resetStatus();
                }
            }
        }
    }
}
