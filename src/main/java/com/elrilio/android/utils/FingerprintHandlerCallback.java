package com.elrilio.android.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Encapsulate authentication process callbacks.
 */
public class FingerprintHandlerCallback extends FingerprintManager.AuthenticationCallback {

  /**
   * Becomes false after the first rejected fingerprint and is never set back to true here.
   */
  public boolean firstTry = true;

  private CancellationSignal cancellationSignal;
  private Context            context;

  /**
   * Each call makes a new signal, so cancel() and the callbacks act only on the latest request.
   * startAuth must run before cancel() or any callback, since cancellationSignal is null until
   * then.
   */
  public void startAuth(final FingerprintManager manager, final FingerprintManager.CryptoObject cryptoObject) {
    cancellationSignal = new CancellationSignal();
    manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
  }

  /**
   * True for a lockout, for a while or until the device is unlocked. Told by the code, since the
   * message is in the device's language.
   */
  protected static boolean isLockout(int errMsgId) {
    return errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
  }

  @Override
  public void onAuthenticationError(int errMsgId, final CharSequence errString) {
    cancellationSignal.cancel();
  }

  @Override
  public void onAuthenticationFailed() {
    firstTry = false;
  }

  /**
   * A help message, such as a finger moved too fast, does not end the request: the sensor goes on
   * scanning.
   */
  @Override
  public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
  }

  @Override
  public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
    cancellationSignal.cancel();
  }

  public void cancel() {
    cancellationSignal.cancel();
  }
}
