/*
 * Turns server error results, exceptions and configured message keys into a message, then hands it
 * to PlugInController.showDialog as a MessageDialogFragment tagged "SypiDialog". Screen-specific
 * messages come from PluginConfig with R.string.sypi_error as the fallback. Server results are
 * reduced to one string by extractErrorMessage.
 */
package com.obrito.plugin;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.lang.ref.WeakReference;

public final class ErrorDialogs {
	static WeakReference<FragmentManager> fragmentManagerRef = new WeakReference<>(null);
	
	public static void showError(JsonObject result) {
		showErrorWithDefault(result, "An unexpected error occurred");
	}
	
	public static void showErrorWithDefault(JsonObject result, String defaultMessage) {
		String message = extractErrorMessage(result, defaultMessage);
		showMessage(message);
	}
	
	/**
	 * Looks up "errors" first, then "user_message", and falls back to defaultMessage when both are
	 * null or empty. For example, a result with an empty "errors" and a "user_message" of "Card
	 * locked" yields "Card locked".
	 */
	public static String extractErrorMessage(JsonObject result, String defaultMessage) {
		// check both the errors and the user_message keys
		String message = JsonTool.getFirstFromStringOrArray(result, "errors", null);
		
		if(TextUtils.isEmpty(message)) {
			message = JsonTool.getFirstFromStringOrArray(result, "user_message", null);
		}
		
		return (TextUtils.isEmpty(message)) ? defaultMessage : message;
	}
	
	public static void showMessageWithTitle(CharSequence title, CharSequence message) {
		PlugInController.showDialog(MessageDialogFragment.newInstance(title, message),"SypiDialog");
	}
	
	public static void showMessage(CharSequence message) {
		PlugInController.showDialog(MessageDialogFragment.newInstance(message),"SypiDialog");
	}
	
	public static void showException(Exception exception) {
		// A null exception gives the plain default text; otherwise its message is appended, so
		// "timeout" becomes "An unexpected error occurred : timeout". A null message is formatted
		// as "null".
		final String details = (exception != null) ? String.format("%s : %s", "An unexpected error occurred", exception.getMessage()) : "An unexpected error occurred";
		showMessage(details);
	}
	
	public static void showDialog(final AlertDialog.Builder builder) {
		// Posting through UiThreadUtil lets callers on any thread show the builder, since the show
		// call then runs on the UI thread.
		UiThreadUtil.post(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
	}

	public static void showRewardsError() {
		// No error is shown when rewards are already loaded, so a refresh that succeeded stays
		// silent.
		if(RewardsManager.isLoaded()) {
			return;
		}

		showMessage(PluginConfig.getInstance().getStringRes("rewards_get_error_message", R.string.sypi_error));
	}

	public static void showNotificationSettingsError() {
		showMessage(PluginConfig.getInstance().getStringRes("more_notificationsettings_set_error_message", R.string.sypi_error));
	}

	public static void showNotificationRetryError() {
		showMessage(PluginConfig.getInstance().getStringRes("more_notificationsettings_retry_error_message", R.string.sypi_error));
	}

	public static void showLoginError() { showMessage(PluginConfig.getInstance().getStringRes("login_error_popup_text", R.string.sypi_error));
	}

	public static void showLoginErrorFrom(JsonObject result) {
		showErrorWithDefault(result, PluginConfig.getInstance().getStringRes("login_error_popup_text", R.string.sypi_error));
	}
}
