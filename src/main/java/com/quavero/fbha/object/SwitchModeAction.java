/*
 * Manages the navigation-drawer header controls and several prompts, all backed by the one
 * SharedPreferences file named by APP_MODE. initShareView wires the header views and a click
 * handler that asks for confirmation, then flips the mode. switchMode stores the new mode flag and
 * restarts into the matching home activity through goHome. showSuggestSwitchMode,
 * showRecommendBuyNoAds and showFeedback each show a dialog only while a flag is unset, and they
 * write that flag back through saveParams when the user opts out or rates. getAvatarImageView
 * returns null until initShareView has run.
 */
package com.quavero.fbha.object;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.quavero.fbha.IOUtils;
import com.quavero.fbha.NavigationDrawerActivity;
import com.quavero.fbha.R;
import com.quavero.fbha.activity.ChromiumActivity;
import com.quavero.fbha.util.AppBilling;

public class SwitchModeAction {
	/**
	 * Preference key for the mode flag that switchMode writes.
	 */
	public static final String IS_MOBILE_WEB_RENDER = "IS_MOBILE_WEB_RENDER";
	/**
	 * Name of the SharedPreferences file that every read and write in this class uses.
	 */
	public static final String APP_MODE = "APP_MODE";
	private static final String TAG = "SwitchModeAction";
	private static final String DONT_ASK_MODE_AGAIN = "DONT_ASK_MODE_AGAIN";
	private static final String NEVER_SHOW_RECOMMEND_BUY_NOADS = "NEVER_SHOW_RECOMMEND_BUY_NOADS";
	private static final String BEEN_GO_TO_RATE = "BEEN_GO_TO_RATE";
	private final Activity activity;
	/**
	 * True when the hosting activity is a NavigationDrawerActivity; it is recomputed on each
	 * click, so a stale value never reaches the dialog.
	 */
	private boolean isMobileWebRender;
	private ImageView mModeImg;
	protected View headerLayout;
	protected View mViewMode;
	/**
	 * Set through setPending; showSuggestSwitchMode shows its dialog only while this is true and
	 * clears it once the dialog is shown.
	 */
	protected boolean mPending2ShowSwitchMode = false;
	private ImageView mAvatarImageView;
	/**
	 * Loaded once in the constructor. Both rate-dialog buttons set it true, but only the positive
	 * one persists it, so after "not now" the dialog stays suppressed only for the life of this
	 * object.
	 */
	private boolean beenGotoRate;

	public SwitchModeAction(final Activity activity) {
		this.activity = activity;
		beenGotoRate = getBooleanValueFromPreference(BEEN_GO_TO_RATE, false);
	}

	public void initShareView() {
		activity.getSharedPreferences(APP_MODE, Context.MODE_PRIVATE);
		// The mode is inferred from the hosting activity's class, not from the stored preference.
		isMobileWebRender = (activity instanceof NavigationDrawerActivity);
		final NavigationView navView = (NavigationView) activity.findViewById(R.id.nav_view);
		// The activity is cast to the listener, so it must implement
		// OnNavigationItemSelectedListener or this throws ClassCastException.
		navView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) activity);
		headerLayout = navView.getHeaderView(0);
		mAvatarImageView = (ImageView) headerLayout.findViewById(R.id.ic_avarta);
		mViewMode = headerLayout.findViewById(R.id.mode_switch);
		mModeImg = (ImageView) headerLayout.findViewById(R.id.mode_img);
		mModeImg.setImageResource(isMobileWebRender ? R.drawable.ic_messenger : R.drawable.ic_fb);
		mViewMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isMobileWebRender = (activity instanceof NavigationDrawerActivity);
				// Example: inside NavigationDrawerActivity the field is true, so the prompt uses
				// native_messenger; OK then flips the field to false, which goHome maps to
				// ChromiumActivity.
				String mode = activity.getString(isMobileWebRender ? R.string.native_messenger : R.string.mobile_web);
				new MaterialDialog.Builder(activity)
						.content(R.string.confirm_switch_mode, mode)
						.positiveText(R.string.ok)
						.negativeText(android.R.string.cancel)
						.positiveColorRes(R.color.splashEnd)
						.negativeColorRes(R.color.splashEnd)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// The field is flipped before switchMode, so both the stored flag
								// and the target activity are the opposite of the current mode.
								isMobileWebRender = !isMobileWebRender;
								switchMode(isMobileWebRender);
							}
						})
						.build().show();
			}
		});
		// The switch is hidden right after being wired, and an INVISIBLE view gets no clicks, so
		// the handler runs only once the view is made visible again.
		mViewMode.setVisibility(View.INVISIBLE);
	}

	/**
	 * saveParams commits through its own editor before this editor commits. Both are synchronous,
	 * so both values are on disk before goHome starts the next activity.
	 */
	private void switchMode(boolean isMobileWebRender) {
		final SharedPreferences pref = activity.getSharedPreferences(APP_MODE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(IS_MOBILE_WEB_RENDER, isMobileWebRender);
		if (isMobileWebRender) {
			// Switching to true clears the suggestion opt-out, so showSuggestSwitchMode can prompt
			// again later.
			saveParams(false, pref, DONT_ASK_MODE_AGAIN);
		}
		edit.commit();
		goHome(isMobileWebRender);
	}

	/**
	 * true opens NavigationDrawerActivity, false opens ChromiumActivity. The current activity
	 * is finished, so Back does not return to the old mode.
	 */
	public void goHome(boolean isMobileWebRender) {
		Class<?> homeClazz = isMobileWebRender ? NavigationDrawerActivity.class : ChromiumActivity.class;
		Intent intent = new Intent(activity, homeClazz);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * A key that was never written reads as false, so each gated dialog shows by default until its
	 * key is saved as true.
	 */
	protected boolean shouldDisplayAgain(String key) {
		return !getBooleanValueFromPreference(key, false);
	}

	protected boolean getBooleanValueFromPreference(String key, boolean def) {
		final SharedPreferences pref = activity.getSharedPreferences(APP_MODE, Context.MODE_PRIVATE);
		return pref.getBoolean(key, def);
	}

	public void showSuggestSwitchMode() {
		if (mPending2ShowSwitchMode && shouldDisplayAgain(DONT_ASK_MODE_AGAIN)) {
			try {
				new MaterialDialog.Builder(activity)
						.title(R.string.go2_native_mode)
						.iconRes(R.drawable.switch_sample)
						.limitIconToDefaultSize()
						.checkBoxPromptRes(R.string.dont_ask_again, false, null)
						.positiveText(R.string.switch_to)
						.negativeText(R.string.no)
						.positiveColorRes(R.color.splashEnd)
						.negativeColorRes(R.color.splashEnd)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// Accepting always switches to false, which means
								// ChromiumActivity; the opt-out key is left untouched here.
								switchMode(false);
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// The "don't ask again" checkbox is honored only when the user
								// declines; accepting ignores it.
								if (dialog.isPromptCheckBoxChecked()) {
									saveParams(true, null, DONT_ASK_MODE_AGAIN);
								}
							}
						})
						.build().show();
				// Cleared only after show() returns normally; if building or showing throws, the
				// flag stays set and a later call tries again.
				mPending2ShowSwitchMode = false;

			} catch (final Exception e) {
				IOUtils.log(TAG, e);
			}
		}
	}

	/**
	 * A null pref loads the APP_MODE file. Each call commits synchronously and writes a single
	 * key.
	 */
	private void saveParams(boolean bln, SharedPreferences pref, String key) {
		if (pref == null) {
			pref = activity.getSharedPreferences(APP_MODE, Context.MODE_PRIVATE);
		}
		final SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, bln);
		edit.commit();
	}

	public ImageView getAvatarImageView() {
		return mAvatarImageView;
	}

	public void setPending(boolean pending) {
		this.mPending2ShowSwitchMode = pending;
	}

	public void showRecommendBuyNoAds(final AppBilling appBilling) {
		// Math.random()*10 lies in [0,10) and the cast gives 0–9, so 0–4 pass, about half the
		// calls. For example 0.47 gives 4 and passes, while 0.5 gives 5 and fails.
		if ((int) (Math.random() * 10.0) <= 4 && shouldDisplayAgain(NEVER_SHOW_RECOMMEND_BUY_NOADS)) {
			try {
				new MaterialDialog.Builder(activity)
						.title(R.string.remove_ads)
						.content(R.string.no_ads_content)
						.iconRes(R.drawable.ic_noads_splash_24dp)
						.limitIconToDefaultSize()
						.checkBoxPromptRes(R.string.dont_ask_again, false, null)
						.positiveText(R.string.view)
						.negativeText(R.string.close)
						.positiveColorRes(R.color.splashEnd)
						.negativeColorRes(R.color.splashEnd)
						.cancelable(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// With a null appBilling, "view" just closes the dialog.
								if (appBilling != null) {
									appBilling.showBuyNoAds();
								}
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								if (dialog.isPromptCheckBoxChecked()) {
									saveParams(true, null, NEVER_SHOW_RECOMMEND_BUY_NOADS);
								}
							}
						}).show();
			} catch (final Exception e) {
				IOUtils.log(TAG, e);
			}
		}
	}

	/**
	 * Always returns true. The parameter shadows the field, and the dialog, the store launch and
	 * finish all use the parameter.
	 */
	public boolean showFeedback(final Activity activity, final boolean quitApp) {
		if (beenGotoRate) {
			// Once rated, no dialog is shown, and quitApp finishes the activity at once.
			if (quitApp && beenGotoRate) {
				activity.finish();
			}
			return true;
		}
		new MaterialDialog.Builder(activity)
				.title(R.string.rate_title)
				.content(R.string.rate_content)
				.positiveText(R.string.rate_now)
				.negativeText(R.string.not_now)
				.positiveColorRes(R.color.splashEnd)
				.negativeColorRes(R.color.splashEnd)
				.titleGravity(GravityEnum.CENTER)
				.titleColorRes(R.color.splashEnd)
				.contentColorRes(android.R.color.white)
				.backgroundColorRes(R.color.material_blue_grey_800)
				.dividerColorRes(R.color.accent)
				.btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
				.positiveColor(Color.WHITE)
				.negativeColorAttr(android.R.attr.textColorSecondaryInverse)
				.theme(Theme.DARK)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// The store opens before the flag is saved, so a failure to launch leaves
						// the flag unsaved.
						openAppOnStore(activity);
						beenGotoRate = true;
						saveParams(true, null, BEEN_GO_TO_RATE);
						if (quitApp) {
							activity.finish();
						}
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// "Not now" sets the flag only in memory; nothing is written to
						// preferences.
						beenGotoRate = true;
						if (quitApp) {
							activity.finish();
						}
					}
				})
				.show();
		return true;
	}

	public void openAppOnStore(Activity context) {
		final String appPackageName = context.getPackageName(); // getPackageName()
		// from
		// Context
		// or
		// Activity
		// object
		Uri uri = Uri.parse("market://details?id=" + appPackageName);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NO_HISTORY keeps the store screen out of the back stack. NEW_DOCUMENT together with
		// MULTIPLE_TASK opens it in a separate task.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// When no app handles the market scheme, the same package id is opened as a web URL
			// instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}

	}
}
