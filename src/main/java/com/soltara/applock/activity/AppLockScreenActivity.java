/*
 * Shows a full-screen lock over the package named in AppLockServicePreLoLiPop.lockedPackage and
 * lets the user unlock it with a passcode, a pattern or a fingerprint. The lock is a
 * BackButtonAwareLayout window added through WindowManager. onCreate prepares the window
 * parameters and the fingerprint flags, then inflateLockScreen picks a passcode or pattern
 * controller from the stored lock type, stacks it with the fingerprint prompt in one frame, and
 * attaches the window. Every success path records the launch and unlock time, sets
 * AppLockServicePreLoLiPop.unlocked and calls dismissLock, which removes the attached window and
 * finishes the activity. Fingerprint listening starts on resume, after a delayed post or on a
 * toggle, and stops on stop, on a toggle or on dismiss.
 */
package com.soltara.applock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltara.applock.service.AppLockServicePreLoLiPop;
import com.soltara.applock.view.BackButtonAwareLayout;
import com.soltara.applock.view.SwirlView;
import com.soltara.security.applock.R;

import com.applocker.core.lock.ClassicPasscodeController;
import com.applocker.core.lock.ClassicPatternController;
import com.applocker.core.lock.PasscodeStyle3Controller;
import com.applocker.core.lock.EmojiPatternController;
import com.applocker.core.lock.LovePasscodeController;
import com.applocker.core.lock.PasscodeStyle2Controller;
import com.applocker.core.lock.ModernPatternController;
import com.applocker.core.lock.PasswordStyle4Controller;
import com.applocker.core.lock.PasswordStyle5Controller;
import com.applocker.core.lock.PasscodeController;
import com.applocker.core.lock.PatternController;
import com.applocker.core.lock.StylePatternController;

import java.io.ByteArrayOutputStream;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintHelper;
import fingerprint.FingerprintSupport;

import compat.AlertDialogBuilder;
import fingerprint.DeviceSdkUtils;
import utils.AppLockUtils;
import utils.BitmapColorUtils;
import utils.ToastUtils;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.LockPatternViewEmoji;

/**
 * Lock screen for the package in AppLockServicePreLoLiPop.lockedPackage. It is drawn as a window added
 * through WindowManager, not as the activity's own content view, and it unlocks by passcode,
 * pattern or fingerprint.
 */
public class AppLockScreenActivity extends Activity implements FingerprintCallback {
	/**
	 * True from the point inflateLockScreen attaches the lock view until dismissLock or onDestroy
	 * removes the window. Both removal paths check it and then clear it, so removeView runs at
	 * most once.
	 */
	public boolean lockViewAttached;

	public RelativeLayout lockLayout = null;
	/**
	 * Only one of these two controllers is built per inflation, chosen by the lock type; onDestroy
	 * calls destroy on the passcode controller only.
	 */
	public PatternController patternView;
	public PasscodeController passcodeView;

	public WindowManager windowManager;
	public WindowManager.LayoutParams layoutParams;
	/**
	 * After setup this is the same layout as lockLayout. toggleLockMode swaps its visibility
	 * against fingerprintPromptView, and while it is null inflateLockScreen attaches nothing.
	 */
	public View lockView;

	public FingerprintHelper fingerprintHelper;
	public TextView statusText;
	public View fingerprintPromptView;
	public BackButtonAwareLayout backButtonLayout;
	public SwirlView swirlView;
	/**
	 * fingerprintSupported decides whether a FingerprintHelper is created, while
	 * fingerprintEnabled gates starting and stopping it, so the helper is used only when both
	 * flags hold.
	 */
	public boolean fingerprintEnabled;
	public boolean fingerprintSupported;
	public boolean lockedOut;
	/**
	 * Indexed by AppLockUtils.getBackgroundIndex. Indexes 1 through 11 are read from here; index 0
	 * and below use the icon's dominant color instead.
	 */
	public final int[] backgroundIds = {R.drawable.background_gradent, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6,
	                                     R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};

	/**
	 * show hint fingerprint
	 */
	private void showFingerprintHint() {
		// Skipped after a lockout so the lockout message stays on screen; it runs 500 ms after a
		// not-recognized result to restore the prompt.
		if (!lockedOut) {
			swirlView.setState(SwirlView.State.ON, true);
			statusText.setText(R.string.use_finger);
		}
	}

	private void toggleLockMode(ImageView changeStyleIcon, View view) {
		// Flips between the fingerprint prompt and the passcode or pattern view. The icon shows
		// the mode the next tap switches to: the dialpad while the prompt is up, the fingerprint
		// while the keypad is up. Listening runs only while the prompt is visible.
		if (fingerprintPromptView.getVisibility() != View.VISIBLE) {
			fingerprintPromptView.setVisibility(View.VISIBLE);
			changeStyleIcon.setImageResource(R.drawable.ic_dialpad_white_24dp);
			lockView.setVisibility(View.INVISIBLE);
			swirlView.setState(SwirlView.State.ON);
			if (fingerprintEnabled) {
				if (fingerprintHelper != null) {
					fingerprintHelper.startListening();
				}
			}
		} else {
			fingerprintPromptView.setVisibility(View.INVISIBLE);
			lockView.setVisibility(View.VISIBLE);
			changeStyleIcon.setImageResource(R.drawable.ic_fingerprint_white_24dp);

			if (fingerprintEnabled) {
				if (fingerprintHelper != null) {
					fingerprintHelper.stopListening();
				}
			}
		}
	}

	@Override
	public void onFingerprintResult(int errorCode, int result, String errorMessage) {
		// Only the not-recognized and error results change the screen, and the error code is read
		// only for the error result.
		switch (result) {
			case FingerprintHelper.RESULT_NOT_RECOGNIZED:
				statusText.setText(R.string.fingerprint_not_recognized);
				swirlView.setState(SwirlView.State.ERROR, true);
				// After 500 ms the hint text and swirl state replace the error, unless a lockout
				// has arrived in the meantime.
				new Handler().postDelayed(this::showFingerprintHint, 500L);
				break;
			case FingerprintHelper.RESULT_ERROR:
				// The lockout error sets lockedOut, and this class never clears it. For the rest of
				// this activity's life the hint is suppressed.
				if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
					statusText.setText(R.string.too_many_attemts);
					lockedOut = true;
					swirlView.setState(SwirlView.State.ERROR, true);
				} else {
					// Any other error only restores the prompt text and leaves the swirl state as
					// it was.
					statusText.setText(R.string.use_finger);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
		// Same success sequence as the passcode and pattern listeners: the unlocked flag is set
		// before dismissLock finishes the activity.
		recordFirstAppLaunch();
		updateLastUnlockTime();
		AppLockServicePreLoLiPop.unlocked = true;
		dismissLock();
	}

	public final void dismissLock() {
		// Does nothing unless the window is attached, so a repeated call neither removes the view
		// twice nor finishes the activity.
		if (windowManager != null && backButtonLayout != null && lockViewAttached) {
			windowManager.removeView(backButtonLayout);
			backButtonLayout = null;
			lockLayout = null;
			lockViewAttached = false;

			if (fingerprintHelper != null) {
				fingerprintHelper.stopListening();
			}
			// finish leads to onDestroy, whose removal block then skips because lockViewAttached
			// is already false.
			finish();
		}
	}

	public final Bitmap toBitmap(Drawable drawable) {
		// Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, which feeds the
		// dominant-color lookup. A drawable whose intrinsic width or height is not positive makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return bitmap;
	}

	public final void setupPasscodeLayout(Drawable appImage) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Style numbers map to layouts and controllers: 1 is classic, 2 and 3 share
		// core_passcode_layout, 4 and 5 share core_pass_layout, and 6 uses core_love_layout. Any
		// other value leaves lockLayout and passcodeView unchanged.
		switch (AppLockUtils.getPasscodeStyle(this)) {
			case 2:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_passcode_layout, null);
				passcodeView = new PasscodeStyle2Controller(lockLayout, true, true);
				break;
			case 3:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_passcode_layout, null);
				passcodeView = new PasscodeStyle3Controller(lockLayout, true, true);
				break;
			case 1:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_passcode_layout_classic, null);
				passcodeView = new ClassicPasscodeController(lockLayout, true, true);
				break;
			case 6:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_love_layout, null);
				passcodeView = new LovePasscodeController(lockLayout, true, true);
				break;
			case 4:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pass_layout, null);
				passcodeView = new PasswordStyle4Controller(lockLayout, true, true);
				break;
			case 5:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pass_layout, null);
				passcodeView = new PasswordStyle5Controller(lockLayout, true);
				break;
			default:
				break;
		}

		if (passcodeView.getIconView() != null) {
			if (appImage != null) {
				passcodeView.getIconView().setImageDrawable(appImage);
			}
		}
		// The controller receives the stored passcode, and this class reacts only through the
		// onWrongPasscode and onCorrectPasscode callbacks below.
		passcodeView.setPasscode(AppLockUtils.getPasscode(this));
		passcodeView.setOnPasscodeListener(new PasscodeController.OnPasscodeListener() {
			@Override
			public void onPasscodeChanged(String passcode) {

			}

			@Override
			public void onWrongPasscode(String passcode) {
				// The previous toast is cancelled before the new one is shown, so rapid wrong
				// entries replace each other's message.
				ToastUtils.cancelToast(getApplicationContext());
				ToastUtils.showToast(getApplicationContext(), getString(R.string.incorrect_pass));
			}

			@Override
			public void onCorrectPasscode(String passcode) {
				recordFirstAppLaunch();
				updateLastUnlockTime();
				AppLockServicePreLoLiPop.unlocked = true;
				dismissLock();
				// Runs after dismissLock and still reads the static lockedPackage.
				AppLockUtils.onAppUnlocked(AppLockServicePreLoLiPop.lockedPackage, AppLockScreenActivity.this);
			}

			@Override
			public void onStateChanged(int status) {

			}
		});
		lockView = lockLayout;
	}

	public final void setupPatternLayout(Drawable appImage) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Pattern styles are 7 classic, 8 modern, 9 core_passcode_layout_style and 10 emoji; the
		// emoji and style controllers take only two constructor arguments.
		switch (AppLockUtils.getPatternStyle(this)) {
			case 8:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pattern_layout_modern, null);
				patternView = new ModernPatternController(lockLayout, true, true);
				break;
			case 7:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pattern_layout_classic, null);
				patternView = new ClassicPatternController(lockLayout, true, true);
				break;
			case 10:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pattern_layout_emoji, null);
				patternView = new EmojiPatternController(lockLayout, true);
				break;
			case 9:
				lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_passcode_layout_style, null);
				patternView = new StylePatternController(lockLayout, true);
				break;
			default:
				break;
		}

		if (patternView.getIconView() != null) {
			if (appImage != null) {
				patternView.getIconView().setImageDrawable(appImage);
			}
		}
		patternView.setPattern(AppLockUtils.getPattern(this));
		// Every callback ignores a null pattern view. Correct patterns run the same success
		// sequence as a correct passcode, but no AppLockUtils.onAppUnlocked call follows.
		patternView.setOnPatternListener(new PatternController.OnPatternListener() {
			@Override
			public void onWrongEmojiPattern(LockPatternViewEmoji patternLock) {
				if (patternLock != null) {
					ToastUtils.cancelToast(getApplicationContext());
					ToastUtils.showToast(getApplicationContext(), getString(R.string.incorrect_pass));
				}
			}

			@Override
			public void onCorrectPattern(LockPatternView patternLock) {
				if (patternLock != null) {
					recordFirstAppLaunch();
					updateLastUnlockTime();
					AppLockServicePreLoLiPop.unlocked = true;
					dismissLock();
				}
			}

			@Override
			public void onWrongPattern(LockPatternView patternLock) {
				if (patternLock != null) {
					ToastUtils.cancelToast(getApplicationContext());
					ToastUtils.showToast(getApplicationContext(), getString(R.string.incorrect_pass));
				}
			}

			@Override
			public void onCorrectEmojiPattern(LockPatternViewEmoji patternLock) {
				if (patternLock != null) {
					recordFirstAppLaunch();
					updateLastUnlockTime();
					AppLockServicePreLoLiPop.unlocked = true;
					dismissLock();
				}
			}
		});
		lockView = lockLayout;
	}

	@Override
	public void onBackPressed() {
		// Sends the user to the home screen instead of back into the locked app, then removes the
		// lock window without setting the unlocked flag. The back-button listener set in
		// inflateLockScreen also calls this method.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(i);
		dismissLock();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is requested on every release except API 26.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		int LAYOUT_FLAG;
		// The window type depends on the release: TYPE_APPLICATION from API 28,
		// TYPE_APPLICATION_OVERLAY on API 26 and 27, and TYPE_PHONE below 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION;

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

		}
		// The 1024 sizes are overwritten with MATCH_PARENT below, and FLAG_NOT_FOCUSABLE keeps key
		// focus away from this window.
		layoutParams = new WindowManager.LayoutParams(1024, 1024, LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

		// Inflate lock pattern layout to window service
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Support and enablement are checked separately. If the enablement check throws,
		// fingerprintEnabled stays false and fingerprint unlock is not offered.
		fingerprintSupported = FingerprintSupport.isSupported(this);
		try {
			if (!DeviceSdkUtils.isSupportedSdk()) {
				fingerprintEnabled = new AlertDialogBuilder(this).isFingerprintAvailable();
			} else {
				fingerprintEnabled = FingerprintSupport.isEnabled(this);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (fingerprintSupported) {
			fingerprintHelper = FingerprintHelper.create(this, this);
		}

		// Must run after windowManager and both fingerprint flags are set, because
		// inflateLockScreen reads all of them.
		inflateLockScreen();
	}

	@Override
	public void onDestroy() {
		// Same removal as dismissLock, for an activity destroyed while the window is still
		// attached, so the overlay does not outlive the activity.
		if (windowManager != null && backButtonLayout != null && lockViewAttached) {
			windowManager.removeView(backButtonLayout);
			backButtonLayout = null;
			lockLayout = null;
			lockViewAttached = false;
		}
		if (passcodeView != null) {
			passcodeView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onDeviceNotSupported() {
		ToastUtils.showToastResource(this, R.string.device_not_sp);
	}

	@Override
	public void onNotRegistered() {
		ToastUtils.showToastResource(this, R.string.not_registered);
	}

	@Override
	public void onResume() {
		// Listening starts only when fingerprint is enabled on the device and fingerprint unlock
		// is turned on in the settings; exceptions from the helper are printed and ignored.
		if (fingerprintEnabled && AppLockUtils.isFingerprintUnlockEnabled(this)) {
			if (fingerprintHelper != null) {
				try {
					fingerprintHelper.startListening();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		// Stops the helper whenever fingerprintEnabled is set, whether or not the unlock setting
		// was on.
		if (fingerprintEnabled) {
			if (fingerprintHelper != null) {
				fingerprintHelper.stopListening();
			}
		}
		super.onStop();
	}

	/**
	 * Builds the window once: lockscreen_layout holds a frame, and the lock view and the
	 * fingerprint prompt are added to that same frame, so visibility alone decides which one
	 * shows.
	 */
	public final void inflateLockScreen() {
		LayoutInflater inflater = LayoutInflater.from(this);
		BackButtonAwareLayout layout = (BackButtonAwareLayout) inflater.inflate(R.layout.lockscreen_layout, null);

		FrameLayout frameLayout = layout.findViewById(R.id.frame_layout);

		fingerprintPromptView = inflater.inflate(R.layout.slide_to_unlock, null);
		statusText = fingerprintPromptView.findViewById(R.id.text_unlock);
		TextView countDownView = fingerprintPromptView.findViewById(R.id.count_down_view);
		countDownView.setText(null);

		final ImageView ivAppLock = layout.findViewById(R.id.ivAppLock);
		swirlView = fingerprintPromptView.findViewById(R.id.icon_finger);
		swirlView.setState(SwirlView.State.ON);

		final ImageView changeStyleIcon = layout.findViewById(R.id.change_style_icon);
		// The toggle is shown only when fingerprint unlock is usable and turned on. It starts on
		// the dialpad icon because in that case the fingerprint prompt is shown first.
		if (fingerprintEnabled && AppLockUtils.isFingerprintUnlockEnabled(this)) {
			changeStyleIcon.setImageResource(R.drawable.ic_dialpad_white_24dp);
		} else {
			changeStyleIcon.setVisibility(View.INVISIBLE);
		}

		// This guard stops a second call from attaching another window. If lockedPackage is not
		// installed, NameNotFoundException is caught and nothing is attached.
		if (windowManager != null && !lockViewAttached) {
			try {
				Drawable appImage = getPackageManager().getApplicationIcon(AppLockServicePreLoLiPop.lockedPackage);

				// 10 = passcode lock, 20 = pattern lock
				switch (AppLockUtils.getLockType(this)) {
					case 10:
						setupPasscodeLayout(appImage);
						break;
					case 20:
						setupPatternLayout(appImage);
						break;
				}

				// lockView stays null when the lock type is neither 10 nor 20, and then no window
				// is added.
				if (lockView != null) {
					lockViewAttached = true;
					frameLayout.addView(lockView);
					frameLayout.addView(fingerprintPromptView);

					if (fingerprintSupported && fingerprintEnabled) {
						if (AppLockUtils.isFingerprintUnlockEnabled(this)) {
							fingerprintPromptView.setVisibility(View.VISIBLE);
							lockView.setVisibility(View.INVISIBLE);
							// The delayed start runs only after this method has added the window
							// below.
							new Handler().postDelayed(this::startFingerprintListening, 300L);
						} else {
							lockView.setVisibility(View.VISIBLE);
							fingerprintPromptView.setVisibility(View.INVISIBLE);
						}
					} else {
						fingerprintPromptView.setVisibility(View.INVISIBLE);
					}

					backButtonLayout = layout;
					backButtonLayout.setBackButtonListener(this::onBackPressed);

					changeStyleIcon.setOnClickListener(view1 -> toggleLockMode(changeStyleIcon, view1));

					windowManager.addView(backButtonLayout, layoutParams);

					ivAppLock.setImageDrawable(appImage);

					final Bitmap bitmap = toBitmap(appImage);
					// With index 0 or below, the background is the dominant color of the locked
					// app's icon; with 1 through 11, it is the matching drawable in backgroundIds.
					if (AppLockUtils.getBackgroundIndex(this) >= 1) {
						layout.setBackground(getResources().getDrawable(backgroundIds[AppLockUtils.getBackgroundIndex(this)]));
					} else {
						layout.setBackgroundColor(BitmapColorUtils.getDominantColor(bitmap, getApplicationContext()));
					}

				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public final void recordFirstAppLaunch() {
		// Only in lock mode 1, and never for this app's own package, it stores a true flag under
		// "start_first_app" plus the package name.
		if (AppLockUtils.getLockMode(getApplicationContext()) == 1) {
			if (!AppLockServicePreLoLiPop.lockedPackage.equals(getPackageName())) {

				String keyPut = "start_first_app" + AppLockServicePreLoLiPop.lockedPackage;

				AppLockUtils.putBoolean(getApplicationContext(), keyPut, true);
			}
		}
	}

	/**
	 * In lock mode 2, and only for other packages, the stored last-unlock time is refreshed only
	 * after the lock interval has passed since it.
	 */
	public final void updateLastUnlockTime() {
		long timeDefault = AppLockUtils.getLockInterval(getApplicationContext());

		// app package name
		String keyGet = AppLockServicePreLoLiPop.lockedPackage + "time_last";
		// last time unlock app
		long time = AppLockUtils.getLong(getApplicationContext(), keyGet);

		// hien tai
		long currentTime = System.currentTimeMillis();

		if (AppLockUtils.getLockMode(getApplicationContext()) == 2) {
			// neu app khac khoi dong
			if (!AppLockServicePreLoLiPop.lockedPackage.equals(getPackageName())) {
				// For example, with a 60000 ms interval, an unlock 30000 ms after the stored time
				// leaves the stored time unchanged, so the interval keeps counting from the
				// earlier unlock.
				if ((currentTime - time) > timeDefault) {
					AppLockUtils.putLong(getApplicationContext(), AppLockServicePreLoLiPop.lockedPackage + "time_last", System
							.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * Posted only when fingerprintSupported held, which is the same condition under which the
	 * helper is created.
	 */
	private void startFingerprintListening() {
		fingerprintHelper.startListening();
	}
}
