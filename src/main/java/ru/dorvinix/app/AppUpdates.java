/*
 * Gates, throttles and shows dialogs for app update checks, leaving the actual check to subclasses
 * through check(manual). A subclass calls begin before working and checked when done, because busy
 * stays set until then and blocks every later check. Results should come back through post, which
 * runs them on the main thread and drops them once destroy has run. The activity calls foreground,
 * pause and destroy to follow its own lifecycle.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

/** Проверка обновлений приложения и диалоги о них. */
abstract class AppUpdates {
	protected final Activity activity;
	protected final BooleanSupplier allowed;
	protected final SharedPreferences prefs;
	protected final Handler main = new Handler(Looper.getMainLooper());
	protected AlertDialog dialog;
	protected boolean busy;
	protected volatile boolean destroyed;
	private long lastAttempt;
	private boolean foreground;

	AppUpdates(Activity activity, BooleanSupplier allowed) {
		this.activity = activity;
		this.allowed = allowed;
		prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
	}

	abstract void check(boolean manual);
	void resume() {}

	/**
	 * Reads the supplier on every call, so a gate that turns false stops checks, dialogs and
	 * installs at once.
	 */
	boolean ready() {
		return foreground && !destroyed && !activity.isFinishing()
				&& !activity.isDestroyed() && allowed.getAsBoolean();
	}
	boolean begin(boolean manual) {
		if(!ready()) return false;
		if(busy) {
			if(manual) Toast.makeText(activity, "Обновление уже проверяется или загружается",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		long now = System.currentTimeMillis();
		// Only automatic checks are throttled: one attempt per 60 s, and no new check within six
		// hours (21,600,000 ms) of the last success.
		if(!manual && (now - lastAttempt < 60_000 || now - prefs.getLong("checked", 0) < 6L * 3600 * 1000))
			return false;
		// busy stays true until checked runs; without that call every later check is refused.
		busy = true; lastAttempt = now;
		if(manual) Toast.makeText(activity, "Проверяем обновления…", Toast.LENGTH_SHORT).show();
		return true;
	}
	void checked(boolean success) {
		busy = false;
		// Only success stamps the time, so after a failure an automatic check can retry once the
		// one-minute attempt limit passes.
		if(success) prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
	}
	long installed() {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// If the package lookup fails, this reports the largest possible long.
			return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
		} catch(Exception ex) { return Long.MAX_VALUE; }
	}
	/**
	 * The destroyed test runs when the action runs, not when it is posted.
	 */
	void post(Runnable action) { main.post(() -> { if(!destroyed) action.run(); }); }
	void message(String text) {
		if(!ready()) return;
		new AlertDialog.Builder(activity).setTitle("Обновление приложения")
				.setMessage(text).setPositiveButton("Понятно", null).show();
	}
	void offer(int version, String text, String button, Runnable install, boolean mandatory) {
		if(!ready() || dialog != null && dialog.isShowing()) return;
		// A version the user deferred is not offered again for 24 hours (86,400,000 ms), unless
		// the offer is mandatory; a new version code shows at once.
		if(!mandatory && prefs.getInt("deferCode", 0) == version
				&& System.currentTimeMillis() - prefs.getLong("deferAt", 0) < 86_400_000L) return;
		Runnable remind = () -> prefs.edit().putInt("deferCode", version)
				.putLong("deferAt", System.currentTimeMillis()).apply();
		dialog = new AlertDialog.Builder(activity)
				.setTitle("Обновление приложения").setMessage(text)
				.setPositiveButton(button, (d, w) -> { if(ready()) install.run(); })
				.setNegativeButton("Позже", (d, w) -> remind.run())
				.setOnCancelListener(d -> remind.run()).create();
		dialog.show();
	}
	final void foreground() { foreground = true; resume(); }
	/**
	 * dismiss does not fire the cancel listener, so leaving the screen does not count as a
	 * deferral.
	 */
	final void pause() { foreground = false; if(dialog != null) dialog.dismiss(); }
	void destroy() {
		destroyed = true;
		main.removeCallbacksAndMessages(null);
		if(dialog != null) dialog.dismiss();
	}
}
