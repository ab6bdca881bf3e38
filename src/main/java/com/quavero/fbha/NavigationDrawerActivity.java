/*
 * Hosts a web view on Facebook's message pages and adds native tools on top of it. A floating menu
 * jumps inside a conversation by date, message count or first message, and bookmarks of the
 * on-screen messages go to a local store listed in the right drawer. A native list shows messages
 * returned by an injected post script. Scripts run through javascript: URLs and report back
 * through the "Android" bridge, filling shared state (thread-id mapping, fb_dtsg value, user id)
 * that later jumps need. mMode, mTimeStamp and mMessageNumber carry the chosen target from the
 * pickers to the URL builder.
 */
package com.quavero.fbha;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.models.User;
import com.github.norlafen.chatmessageview.views.MessageView;
import com.github.norlafen.chatmessageview.views.itf.LoadingMoreListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.quavero.fbha.activity.InfoActivity;
import com.quavero.fbha.enums.SelectionMode;
import com.quavero.fbha.inf.ClickListener;
import com.quavero.fbha.inf.DataAction;
import com.quavero.fbha.inf.OnFavouriteListener;
import com.quavero.fbha.object.DBHandler;
import com.quavero.fbha.object.SwitchModeAction;
import com.quavero.fbha.view.MyWebView;
import com.quavero.fbha.view.TextDrawable;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the left drawer menu, the number picker, plain view clicks
 * (list refresh, page refresh, message home), the message list's load-more requests and the
 * bookmark adapter's edit and view callbacks.
 */
public class NavigationDrawerActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, NumberPickerDialogFragment.NumberPickerDialogHandlerV2,
		View.OnClickListener, LoadingMoreListener,OnFavouriteListener {
	private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";

    /**
     * Sent as the limit of every post built in buildPostRequest, so each request asks for this
     * many messages.
     */
    private static final int MESSAGE_LIMIT = 20;
	private static final String mDataMode = "Sqlite";
	/**
	 * How many showInterstitial calls pass between interstitial shows; at 1, each call after a
	 * show tries to show again.
	 */
	private static final int INTERSTITIAL_COUNT = 1;
	/**
	 * Screen density read in onCreate and also copied into IOUtils.sDensity.
	 */
	public static float sDensity;
	DrawerLayout mDrawer;
	private Toolbar tToolbar;

	private RecyclerView mRecyclerView;
	private EditText searchBox;
	private MyRecyclerAdapter adapter;
	private LinearLayoutManager mLinearLayoutManager;
	/**
	 * Maps the digits of a page tid to the conversation id used in posts. extractMappingThreadIds
	 * fills it and getConversationIDIfExist reads it. It is concurrent because bridge calls write
	 * it off the UI thread.
	 */
	private ConcurrentHashMap<String, String> mThreadMapping;
	/**
	 * Text of www/getFBDtsg.js with its line breaks removed, run by loadFbDtsg on facebook.com
	 * pages.
	 */
	private static String mGetFBDtsg;
	private String mExtractMappingThreadIdsJs;
	private String mGetFbConversationIdJs;

	protected MyWebView webView;
	private TextView mTitle;
	private Handler mHandler;

	private FloatingActionButton mFab;
	private MyFloatingActionButton mDatePickerFab,mNumberPickerFab,mBookmarkFab,mFirstMessageFab,mFabSearch;
	private TextDrawable mTextDrawable;
	private View mFabGroup;
	private NativeExpressAdView mAdView;
	private InterstitialAd mInterstitialAd;
	private int mInterstitialCountDown ;
	private int mNativeAdCount;
	/**
	 * Milliseconds (50 s) the waiting dialog may stay up before showWaitingDialog gives up, shows
	 * a toast and goes back.
	 */
	final private static long TIMEOUT = 50000;
	/**
	 * Value of the start query parameter in read URLs. The number picker, getNewUrl and the mode
	 * branches of getUrlWithTimeStamp each overwrite it.
	 */
	private BigInteger mMessageNumber = new BigInteger("7");
	private MyCalendarDatePickerDialogFragment mCalendarDatePicker;
	private MyNumberPickerBuilder mNumberPicker;
	/**
	 * Chooses which query parameters getUrlWithTimeStamp adds. The FAB actions, the pickers,
	 * viewFavouriteContent, doLoadMore and afterRenderSearching set it.
	 */
	private SelectionMode mMode;
	private MessageView mMessageView;
	private String mConversationId;
	private boolean mEnableAdmob = true;
	private boolean mEnableSearch = true;
	/**
	 * True while the FAB menu is expanded; each place that calls expandFAB or hideFAB updates it
	 * right alongside.
	 */
	private boolean FAB_Status = false;
	/**
	 * Smallest number the number picker accepts.
	 */
	final BigDecimal minNumberAllowed = new BigDecimal("7");
	private DataAction mDataAction;
	private String mBookmarkTimeStamp = null;
	/**
	 * Set when search is asked for before a user id is known. loadBookmark opens the search box
	 * once an id longer than 5 characters arrives, and showSearchBox clears it.
	 */
	private boolean mWait2ShowSearchBox = false;
	private EndlessRecyclerOnScrollListener mEndlessScrollListener;
	/**
	 * True when the first part of the current tid starts with "id."; buildPostRequest then keys
	 * the post by thread_fbids instead of user_ids.
	 */
	private boolean mIsThread;
	private EditText mInputTitle;
	private View positiveAction;

	private void showSearchBox() {
		// Search needs a user id longer than 5 characters; a shorter id is treated as not signed
		// in and nothing opens.
		if (!mEnableSearch || mDataAction.getUserId() == null || mDataAction.getUserId().length() <= 5) return;
		try {
			// The input must be 3 to 20 characters, and a submitted query goes to handleSearch,
			// which also requires more than 2.
			new MaterialDialog.Builder(this)
					.inputRangeRes(3, 20, R.color.redPrimaryDark)
					.positiveColorRes(R.color.splashEnd)
					.widgetColorRes(R.color.splashEnd)
					.input(null, null, new MaterialDialog.InputCallback() {
						@Override
						public void onInput(MaterialDialog materialDialog, CharSequence cs) {
							handleSearch(cs.toString());
						}
					}).show();
            // Cleared after the dialog opens so a later loadBookmark callback does not open a
            // second search box.
            mWait2ShowSearchBox = false;
		} catch (Exception e) {
			// Any failure while building or showing the dialog is reported and the user is asked
			// to sign in or refresh.
			Toast.makeText(this, R.string.login_or_refresh, Toast.LENGTH_SHORT).show();
			FirebaseCrash.report(e);
		}
	}

	private MaterialDialog mSearchDialog;
	private String mFBDtsg = null;
	/**
	 * Shared by the main FAB and the five sub-FABs, switching on the view id. Actions that start
	 * work collapse the menu at the end. The search button and the main FAB return early, leaving
	 * the menu state to showSearchBox or toggleFab.
	 */
	private View.OnClickListener mFabListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.bookmark_fab:
					// The script reads the visible messages and hands them to
					// Android.bookmarkOrUnbookmark, which stores or finds the bookmark.
					String loadJsBookmark = loadLibJs("bookmarkOrUnbookmark", false);
					webView.loadUrl("javascript:(" + loadJsBookmark + ")()");
					break;
				case R.id.fab_by_date:
					// The mode is set before the picker opens; onDateSet then stores the timestamp
					// and calls go2MessengerPage.
					mMode = SelectionMode.BY_DATE;
					mCalendarDatePicker.show(getFragmentManager(), FRAG_TAG_DATE_PICKER);
					break;
				case R.id.fab_by_number:
					// A provisional mode; onDialogNumberSet replaces it with BEGIN or END
					// according to the picker.
					mMode = SelectionMode.BY_NUMBER_END;
					mNumberPicker.show();
					break;
				case R.id.fab_search:
					// Without a usable user id, the page script is run first to fetch it, and
					// loadBookmark opens the search box once the flag is seen.
					if (mDataAction.getUserId() != null && mDataAction.getUserId().length() > 5) {
						Toast.makeText(NavigationDrawerActivity.this, R.string.implementing, Toast.LENGTH_SHORT).show();
						showSearchBox();
					} else {
						mWait2ShowSearchBox = true;
						loadBookmarkList(false);
					}
					return;
				case R.id.first_message_fab:
					// go2MessengerPage then posts for messages at the stored mTimeStamp of the
					// current conversation.
					mMode = SelectionMode.BY_FIRST_TIMESTAMP;
					go2MessengerPage();
					break;
				case R.id.fhfab:
					toggleFab();
					return;
			}
			hideFAB();
			FAB_Status = false;
		}
	};

	private void doSearchMessage(String query) {
		// The query is URL-encoded before it is put in the qa parameter. When a finished page URL
		// contains facebook, messages, search and mquery, onPageFinished runs beautifiedWebView,
		// whose Android.afterRenderSearching call closes the waiting dialog that handleSearch
		// opened.
		String url = "https://www.facebook.com/messages?qa=" + Uri.encode(query);
		webView.loadUrl(url);
		showInterstitial();
	}


	public void onActionClick(View view) {
		switch (view.getId()) {
			case R.id.btn_refresh:
				webView.reload();
				break;
			case R.id.toolbarLayout:
				scrollToTop();
			default:
				break;
		}
	}


	public void scrollToTop() {
		// Animates both scroll offsets to 0 over 300 ms together. Before Honeycomb, where
		// ObjectAnimator does not exist, it jumps at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator xTranslate = ObjectAnimator.ofInt(webView, "scrollX", 0);
			ObjectAnimator yTranslate = ObjectAnimator.ofInt(webView, "scrollY", 0);

			AnimatorSet animators = new AnimatorSet();
			animators.setDuration(300);
			animators.playTogether(xTranslate, yTranslate);
			animators.start();
		} else {
			webView.scrollTo(0, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The init steps run in this order because later ones use earlier results. The pickers
		// exist before the FAB listener can open them, and initBookmark creates mDataAction for
		// the drawer and page callbacks. The web view starts loading in initWebView, but its page
		// callbacks arrive on the main thread after onCreate returns, so initJs and initShareView
		// have run by then.
		try {
			IOUtils.sDensity = sDensity = getResources().getDisplayMetrics().density;
			mContentViewId = R.layout.activity_navigation_drawer;
			// With false, back first walks the web history; onBackPressed reads this and close
			// reads the two animations.
			backPressToClose = false;
			animationCloseEnter = R.anim.modal_activity_close_enter;
			animationCloseExit = R.anim.modal_activity_close_exit;
			setContentView(mContentViewId);
			tToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(tToolbar);
			initPicker();
			initDrawer();
			initFabs();
			initWebView();
			initBookmark();
			initAdmob();
			initMessageView();
			initJs();
			initShareView();
		} catch (Exception e) {
			// Any setup failure is reported, a toast is shown and the activity finishes instead of
			// running half-built.
			FirebaseCrash.report(e);
			Toast.makeText(this, R.string.could_not_launch, Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	private void initJs() {
		// Created before the asset reads so lookups work even when a script fails to load.
		mThreadMapping = new ConcurrentHashMap<String, String>();
		try {
			// Line breaks are stripped because each script runs inside a single javascript: URL.
			// On a read failure the later fields stay null.
			mGetFBDtsg = new String(IOUtils.readFully(getAssets().open("www/getFBDtsg.js"))).replaceAll("[\n\r]", "");
			mGetFbConversationIdJs = new String(IOUtils.readFully(getAssets().open("www/getFbConversationId.js"))).replaceAll("[\n\r]", "");
			mExtractMappingThreadIdsJs = new String(IOUtils.readFully(getAssets().open("www/extractMappingThreadIds.js"))).replaceAll("[\n\r]", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private List<User> users;
	private void initMessageView() {
		// Cache of authors seen in replies; extractUser reuses entries so one author maps to one
		// User.
		users = new ArrayList<>();
		mMessageView = (MessageView) findViewById(R.id.message_view);
		// Tapping the first row asks the message list to load more, the same as its own load-more
		// trigger.
		mMessageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long animated) {
				switch (position) {
					case 0:
						mMessageView.loadMore(v);
						break;
				}
			}
		});
		// The native list stays hidden until buildGotMessages fills it.
		mMessageView.setVisibility(View.GONE);
	}

	protected void initDrawer() {

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, mDrawer, tToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {


			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (FAB_Status) {
					hideFAB();
					FAB_Status = false;
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				switch (drawerView.getId()) {
					case R.id.nav_view:
						// When the left drawer opens and the user id is missing or 5 characters or
						// less, the page script is run again to read it, without opening the list.
						if (mDataAction == null || (mDataAction.getUserId() == null || (mDataAction.getUserId() != null && mDataAction.getUserId().length() <= 5))) {
							NavigationDrawerActivity.this.loadBookmarkList(false);
						}
						// The count starts at 0. On the first opening 0%3 is 0, so an ad loads,
						// the count resets to 0 and then becomes 1. Openings two and three see 1
						// and 2 and skip. Opening four sees 3 and loads again. So the native ad
						// reloads on every third opening.
						if (mEnableAdmob && mAdView != null && mNativeAdCount % 3 == 0) {
							AdRequest adRequest = new AdRequest.Builder()
									.addTestDevice("68976F5A04E962CF68CB4DCCCF9588FB")
									.addTestDevice("4FA6DBD5702C379E61ECD876049A9B9A")
									.build();
							mAdView.loadAd(adRequest);
							mNativeAdCount = 0;
						}
						mNativeAdCount++;
						break;
					case R.id.nav_right_view:
						// While open, the right drawer is locked open so a swipe cannot close it.
						// An empty bookmark list is loaded with the list shown.
						NavigationDrawerActivity.this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, findViewById(R.id.nav_right_view));
						if (adapter != null && adapter.getItemCount() <= 0) {
							NavigationDrawerActivity.this.loadBookmarkList(true);
						}
						break;
				}
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				switch (view.getId()) {
					case R.id.nav_right_view:
						// Unlocked on close, which also lifts the lock-closed state set in
						// initDrawer.
						NavigationDrawerActivity.this.mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById(R.id.nav_right_view));
						break;
				}
			}
		};
		try {
			// The right drawer starts locked closed, so the user cannot swipe it open. Code opens
			// it through openDrawer in showFavouriteList and the gallery menu item.
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.nav_right_view));
			mDrawer.addDrawerListener(toggle);
			mDrawer.closeDrawer(Gravity.END);
			mDrawer.closeDrawer(Gravity.START);
			toggle.syncState();
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	private SwitchModeAction switchModeAction;
	private ImageView mAvatarImageView;

	private void initShareView() {
		// SwitchModeAction builds the header views; the avatar image it returns is later filled by
		// checkLogout and loadBookmark.
		switchModeAction = new SwitchModeAction(this);
		switchModeAction.initShareView();
		mAvatarImageView = switchModeAction.getAvatarImageView();
		switchModeAction.setPending(true);
		switchModeAction.showSuggestSwitchMode();
	}

	private void initPicker() {
		// The date picker offers no dates after today in the default time zone, has no lower bound
		// and starts weeks on Sunday.
		mMode = SelectionMode.BY_DATE;
		mCalendarDatePicker = new MyCalendarDatePickerDialogFragment();
		mCalendarDatePicker.setOnDateSetListener(finalListener);
		mCalendarDatePicker.setFirstDayOfWeek(Calendar.SUNDAY);
		mCalendarDatePicker.setThemeCustom(R.style.MyCustomBetterPickersRadialTimePickerDialog);
		Calendar today = Calendar.getInstance(TimeZone.getDefault());
		MonthAdapter.CalendarDay maxDate = new MonthAdapter.CalendarDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		mCalendarDatePicker.setDateRange(null, maxDate);

		mNumberPicker = new MyNumberPickerBuilder();
		mNumberPicker.setFragmentManager(this.getFragmentManager());
		mNumberPicker.setStyleResId(R.style.MyCustomBetterPickerTheme);
		// The number picker shares the activity's fragment manager and rejects numbers below 7.
		mNumberPicker.setMinNumber(minNumberAllowed);
	}

	private void initAdmob() {
		// With ads enabled, the interstitial gets its unit id here, but it is first loaded by
		// showInterstitial through loadAdmode. The drawer's native ad loads once now, and a
		// failure is only reported.
		if (mEnableAdmob) {
			mInterstitialCountDown = INTERSTITIAL_COUNT;
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
			mAdView = (NativeExpressAdView) findViewById(R.id.ad_view);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("68976F5A04E962CF68CB4DCCCF9588FB")
					.addTestDevice("4FA6DBD5702C379E61ECD876049A9B9A")
					.build();
			try {
				mAdView.loadAd(adRequest);
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			mNativeAdCount = 0;
		}
	}

	private void loadAdmode() {
		// Requests a fresh interstitial; showInterstitial calls this whenever the last one has not
		// finished loading.
		if (!mEnableAdmob || mInterstitialAd == null) return;
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	private void initBookmark() {
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mLinearLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		mEndlessScrollListener = new EndlessRecyclerOnScrollListener(mLinearLayoutManager) {
			@Override
			public void onLoadMore(int currentPage) {
				// Endless scrolling pages the stored bookmarks only while the search box is empty,
				// so filtered results are not mixed with unfiltered pages.
				if (searchBox.getText().length() <= 0) {
					showFavouriteList(FavouriteViewAction.LOAD_WITH_PAGING, null);
				}
			}
		};
		mRecyclerView.addOnScrollListener(mEndlessScrollListener);
		// The store for bookmarks and the current user id; most other paths read the user id from
		// here.
		mDataAction = new DBHandler(this);
		adapter = new MyRecyclerAdapter(this, feedItemList, mDataAction, this);
		mRecyclerView.setAdapter(adapter);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke filters the adapter. Clearing the box resets the scroll listener
				// so paging can run again.
				adapter.getFilter().filter(s.toString());
                if(s!=null&&s.length()<=0) {
                    mEndlessScrollListener.resetList();
                }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key runs refreshBookmarkList; returning false lets the default Done
				// handling run too.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					refreshBookmarkList();

				}

				return false;
			}
		});
		mListRefresh = findViewById(R.id.btn_list_refresh);
		mListRefresh.setOnClickListener(this);
	}

	private void initWebView() {

		mHandler = new Handler();
		mRefresh = findViewById(R.id.btn_refresh);
		mRefresh.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.app_name);
		mMessageHome = findViewById(R.id.btn_message_home);
		mMessageHome.setOnClickListener(this);
		mMessageHome.setVisibility(View.GONE);
		webView = (MyWebView) findViewById(R.id.xwalkview);
        // Exposed to page scripts as "Android"; every injected script in this class reports back
        // through this object.
        mWebInterface = new WebAppInterface(this);
		webView.addJavascriptInterface(mWebInterface, "Android");
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The start page is the message_homes resource, loaded with the mobile user agent.
		url = getString(R.string.message_homes);

		loadUrl(url, true);
	}

	private void initFabs() {
		mFabGroup = findViewById(R.id.fab_group);
		mFabGroup.setBackgroundResource(android.R.color.transparent);
		mFabGroup.setClickable(false);
		mFab = (FloatingActionButton) findViewById(R.id.fhfab);
		mFab.setOnClickListener(mFabListener);
		// The initial texts are replaced at once by resetFabText.
		mTextDrawable = new TextDrawable(this, "23", "8");
		resetFabText();
		// Each sub-FAB shares mFabListener and is tied to the main FAB mFab.
		mDatePickerFab = new MyFloatingActionButton(this, R.id.fab_by_date, mFabListener, 1, true, mFab);
		mFirstMessageFab = new MyFloatingActionButton(this, R.id.first_message_fab, mFabListener, 2, false, mFab);
		mNumberPickerFab = new MyFloatingActionButton(this, R.id.fab_by_number, mFabListener, 3, false, mFab);
		mBookmarkFab = new MyFloatingActionButton(this, R.id.bookmark_fab, mFabListener, 4, false, mFab);
		mFabSearch = new MyFloatingActionButton(this, R.id.fab_search, mFabListener, 5, false, mFab);
	}

	private void resetFabText() {
		// The ">" face in number mode is what the main FAB shows whenever the page title changes.
		mTextDrawable.setNumberText(">");
		mTextDrawable.setMode(SelectionMode.BY_NUMBER_END);
		mFab.setImageDrawable(mTextDrawable);
		mFab.invalidate();
	}

	private void toggleFab() {
		// Opening first injects the bookmark-status script so the bookmark sub-FAB's icon matches
		// the visible message, and it fetches the user id if it is missing.
		if (!FAB_Status) {
			loadBookmarkStatus();
			expandFAB();
			FAB_Status = true;
		} else {
			gotConversationId = false;
			hideFAB();
			FAB_Status = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled in priority order: the open FAB menu, then the left drawer, then the
		// right drawer, then closing the activity. It closes when back is set to close, when there
		// is no web history, or when already on a message home. Otherwise it hides the native list
		// and goes back one page.
		if (FAB_Status) {
			hideFAB();
			FAB_Status = false;
		} else if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else if (mDrawer.isDrawerOpen(GravityCompat.END)) {
			mDrawer.closeDrawer(GravityCompat.END);
		} else if (backPressToClose || !webView.canGoBack() || isMessageHome()) {
			close();
		} else {
            if(mMessageView!=null) mMessageView.setVisibility(View.GONE);
			webView.goBack();
		}
	}

	private boolean isMessageHome() {
		// Matches either of the two home URL resources exactly; a null web view or URL counts as
		// not home.
		return webView != null
                && webView.getUrl() != null
                && (webView.getUrl().equals(getString(R.string.message_home))
				|| webView.getUrl().equals(getString(R.string.message_homes)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.navigation_drawer, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown at all.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		switch (item.getItemId()) {
			// Every choice ends by closing the left drawer below, including exit after finish.
			case R.id.nav_gallery:
				mDrawer.openDrawer(GravityCompat.END);
				break;
			case R.id.nav_info:
				startActivity(new Intent(this, InfoActivity.class));
				break;
			case R.id.nav_like:
				openAppOnStore();
				break;
			case R.id.nav_share:
				shareApp(this);
				break;
			case R.id.nav_exit:
				finish();
				break;
		}

		mDrawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * A link off Facebook's own hosts opens in the browser, away from the page interface, and true
	 * is returned; Facebook's pages stay in the web view. The native screen's web view uses it too.
	 */
	public static boolean openOutside(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (!url.startsWith("http") || host == null || host.matches("(.+\\.)?(facebook|messenger)\\.com")) return false;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}

	/**
	 * Opens a chooser to share the app's store page; the native screen's drawer uses it too.
	 */
	public static void shareApp(Activity activity) {
		// Any failure to build or start the chooser is reported and nothing else happens.
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_title));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.pyno_url));
			activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_action)));
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	private void showFavouriteList(final FavouriteViewAction action, final Favourite data) {
		// Each action picks how much of the stored list to load. RELOAD loads again from the start
		// and clears the filter. RELOAD_OR_ONLY_VIEW_LIST loads only an empty, unfiltered list.
		// SEARCH_TEXT queries by the box text. LOAD_WITH_PAGING appends the next page.
		switch (action) {
			case RELOAD:
				adapter.loadMoreByLastItem(true);
				searchBox.setText("");
				break;
			case RELOAD_OR_ONLY_VIEW_LIST:
				if (adapter.getItemCount() == 0 && searchBox.getText().length() == 0) {
					adapter.loadMoreByLastItem(false);
				}
				break;
            case SEARCH_TEXT:
				adapter.loadByQuery(searchBox.getText().toString());
				break;
            case FOCUS_ON:
			    // An empty list is loaded first so focusOnItem can find the item; the row is then
			    // scrolled into view 20 px from the top.
			    if (adapter.getItemCount() == 0) {
                    adapter.loadMoreByLastItem(false);
                }
				final int position = adapter.focusOnItem(data);
				mLinearLayoutManager.scrollToPositionWithOffset(position, 20);
                break;
            case LOAD_WITH_PAGING:
                adapter.loadMoreByLastItem(false);
                break;
		}


		// Whatever the action, the right drawer is opened afterwards.
		mDrawer.openDrawer(GravityCompat.END);
	}

	private void loadBookmarkStatus() {
		// A missing user id is fetched first. The status script then calls
		// Android.loadBookmarkStatusByJs with the visible messages, stopping after the second one.
		if (mDataAction == null || mDataAction.getUserId() == null) {
			loadBookmarkList(false);
		}
		String loadBookmarkStatus = loadLibJs("loadBookmarkStatusByJs", true);
		webView.loadUrl("javascript:(" + loadBookmarkStatus + ")()");
	}

	private void fixNewerLink() {
		String loadJs = "javascript:(" + "function () {" +
				"function fixnewer() {\n" +
				"    var see_newer = document.getElementById('see_newer');\n" +
				"    if(see_newer===null) return;\n" +
				"    var link = see_newer.getElementsByTagName('a')[0];\n" +
				"    replaceStartIndex(link,'href');\n" +
				"    replaceStartIndex(link,'data-ajaxify-href');\n" +
				"}\n" +
				"function replaceStartIndex(link,attribute) {\n" +
				"    var att = link.getAttribute(attribute);\n" +
				"    if(att!==null&&att!==''&&att.indexOf(\"first_message_timestamp\") !== -1) {\n" +
				"        att = url.replace(/(start=)[^\\&]+/, '$1' + 10);" +
				"        link.setAttribute(attribute, att);\n" +
				"    }\n" +
				"}\n" +
				"   see_newer.onclick=function(e) { \n" +
				"           fixnewer();   };" +
				"})()";
		webView.loadUrl(loadJs);
	}

	private boolean hideFabVisibleByUrl(String url, boolean isFinishPage) {
		if (mMessageHome != null) {
			// The message-home button hides on a home page and shows elsewhere.
			mMessageHome.setVisibility(isMessageHome() ? View.GONE : View.VISIBLE);
		}
		boolean specialFacebook;
		if (url == null || !url.contains("facebook") || !url.contains("messages") || (!url.contains("tid") && !url.contains("facebook.com/messages/t"))) {
			specialFacebook = false;
		} else {
			specialFacebook = true;

		}
		Log.e("hung-hideFabByUrl", "enableShow " + isFinishPage + " showFab " + specialFacebook + "\nurl:\n" + url);
		// Off conversation pages the FAB is hidden and its menu collapsed. On them it shows only
		// after the page finishes and a conversation id is known; while loading it is left as it
		// is. True is returned only in that finished case.
		if (!specialFacebook) {
			mFab.setVisibility(View.GONE);
			if (FAB_Status) {
				hideFAB();
				FAB_Status = false;
			}
		} else if (isFinishPage) {
			String id = getConversationIDIfExist();
			mFab.setVisibility(id != null ? View.VISIBLE : View.GONE);
			return true;
		}
		return false;
	}


	private void loadJs(String jsUrl) {
		webView.loadUrl(jsUrl);
	}

	/**
	 * Epoch seconds chosen for a jump, set by onDateSet or taken from a bookmark in
	 * viewFavouriteContent.
	 */
	private String mTimeStamp;


	private void go2MessengerPage() {
		// The id is looked up fresh from the current URL each time; null means the thread-id
		// mapping for this page has not arrived.
		mConversationId = getConversationIDIfExist();
		if (mConversationId != null) {
			String url = getString(R.string.message_conversation, mConversationId);
			mIsForLoadConversation = true;
			// Loading the conversation page with the desktop agent leads doUpdateVisitedHistory,
			// with mIsForLoadConversation set, to send the post. If the web view is already there
			// no load follows, so the post is sent right away.
			if (!webView.getUrl().equals(url)) {
				webView.setVisibility(View.INVISIBLE);
				showWaitingDialog(R.string.please_wait);
				loadUrl(url, false);
			} else {
				loadMessageByTimeStamp(mTimeStamp, true);
			}
		} else {
			Toast.makeText(this, R.string.conversation_undefined, Toast.LENGTH_SHORT).show();
		}
	}

	private String getConversationIDIfExist() {
		// Example: on ".../messages/read/?tid=id.12345:6789", elements[0] is "id.12345", the key
		// is "12345" and mIsThread becomes true. The mapped id is returned, or null when the
		// mapping lacks the key. On any other URL the last mConversationId is returned unchanged.
		String currentUrl = webView.getUrl();
		if (currentUrl.contains("m.facebook.com/messages/read") && currentUrl.contains("tid=")) {
			Uri uri = Uri.parse(currentUrl);
			String tid = uri.getQueryParameter("tid");
			String[] elements = tid.split(":");
			if (elements.length > 0) {
				String key = elements[0].replaceAll("[^0-9]", "");
				if (mThreadMapping.containsKey(key)) {
				    mIsThread = elements[0].startsWith("id.");
                    return mThreadMapping.get(key);
				} else {
					return null;
				}
			}
		}
		return mConversationId;
	}

	private void loadMessageByTimeStamp(String timeStamp, boolean showLoading) {
		Log.e("hung-post-thread", "timeStamp " + timeStamp);
		// The web view is hidden because the reply is shown in the native list instead. The flag
		// is cleared so doUpdateVisitedHistory does not send the same post again.
		webView.setVisibility(View.INVISIBLE);
		if (showLoading) showWaitingDialog(R.string.please_wait);
		String loadJs = buildPostRequest(timeStamp);
		if (loadJs != null) loadUrl(loadJs, false);
		mIsForLoadConversation = false;
	}

	private void showWaitingDialog(int content) {
		// A spinner that cannot be cancelled, kept in mSearchDialog so hideWaitingDialog can close
		// it. If it is still up after TIMEOUT, it is dismissed with a toast and back is pressed,
		// which may leave the page or close the activity. A newer dialog replaces the field, but
		// each timer still acts on its own dialog.
		mSearchDialog = new MaterialDialog.Builder(this)
				.content(content)
				.progress(true, 0)
				.progressIndeterminateStyle(false)
                .cancelable(false)
				.showListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(final DialogInterface dialog) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if ((dialog instanceof MaterialDialog) && ((MaterialDialog) dialog).isShowing()) {
										((MaterialDialog) dialog).dismiss();
										Toast.makeText(NavigationDrawerActivity.this, R.string.not_complete, Toast.LENGTH_SHORT).show();
										onBackPressed();
									}
									dialog.dismiss();
								} catch (Exception e) {
									FirebaseCrash.report(e);
								}
							}
						}, TIMEOUT);
					}
				})
				.build();
		mSearchDialog.show();
	}

	private String buildPostRequest(final String timeStamp) {
		// Without a conversation id no post is possible, so null is returned and callers skip the
		// load.
		if (mConversationId == null) {
			Toast.makeText(this, R.string.conversation_undefined, Toast.LENGTH_SHORT).show();
			return null;
		}
		String sendpost = null;
		try {
			sendpost = new String(IOUtils.readFully(getAssets().open("www/sendpost.js")));
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Example: with mIsThread false, id "555" and timestamp "1500000000", the data has
        // messages[user_ids][555][limit] 20 and [timestamp] 1500000000, plus the fb_dtsg value
        // from the bridge.
        String userIdOrThreadId = mIsThread ? "thread_fbids" : "user_ids" ;
        String data = "var data = {\n" +
                "        __a : 1,\n" +
                "        \"messages[" + userIdOrThreadId + "][" + mConversationId + "][limit]\" : " + MESSAGE_LIMIT + ",\n" +
                "        \"messages[" + userIdOrThreadId + "][" + mConversationId + "][timestamp]\" : " + timeStamp + ",\n" +
				"        fb_dtsg : '" + mFBDtsg + "'\n" +
				"};\n" +
				"ajax.post4message(data);";
		String js = sendpost + data;
		Log.e("hung-callFn", "messages[" + userIdOrThreadId + "][" + mConversationId + "] timestamp " + timeStamp);
		// Line breaks are removed because the whole script travels as one javascript: URL, wrapped
		// as a function that calls itself.
		js = js.replaceAll("[\n\r]", "");
		js = "javascript:(" + "function () {" + js + "})()";
		return js;
	}



	private int getCurrentTimestamp() {
		// Current time cut to the whole minute in epoch seconds; for example 12:34:56.789 becomes
		// the value for 12:34:00.
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (int) (c.getTimeInMillis() / 1000);
	}

	protected void showInterstitial() {
		// Trace with INTERSTITIAL_COUNT 1: a call takes the count from 1 to 0. If an ad is loaded
		// it is shown and the count returns to 1. If not, another is requested and the count stays
		// at or below 0, so the next call tries again.
		mInterstitialCountDown--;

		if (mEnableAdmob) {
			if (mInterstitialAd != null && mInterstitialCountDown <= 0) {
				boolean showingAd = mInterstitialAd.isLoaded();
				if (showingAd) {
					mInterstitialAd.show();
					mInterstitialCountDown = INTERSTITIAL_COUNT;
				} else {
					loadAdmode();
				}
			} else if (mInterstitialCountDown == 1) {
				loadAdmode();
			}
		}
	}

	private void gotoContentByTimeStamp() {
		url = webView.getUrl();
		// A null URL or one of 5 characters or less counts as no page. A URL without tid makes
		// getUrlWithTimeStamp return null, so nothing loads.
		if (url != null && url.length() > 5) {
			Uri uri = Uri.parse(url);
			String tid = uri.getQueryParameter("tid");
			url = getUrlWithTimeStamp(tid, false);
		} else {
			Toast.makeText(this, R.string.try_again_with_refresh, Toast.LENGTH_SHORT).show();
		}
	}

	private String getMonthName(int monthNumber) {
		Calendar cal = Calendar.getInstance();
		// Formats the short month name in the default locale, for example month 2 as "Mar" in an
		// English locale.
		SimpleDateFormat month_date = new SimpleDateFormat("MMM");

		// Day 1 first, so that on the 31st February does not roll over into March.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, monthNumber);
		String month_name = month_date.format(cal.getTime());
		Log.e("", "" + month_name);
		return month_name;
	}

	/**
	 * Receives the chosen date, stores it as a timestamp and jumps to that point in the current
	 * conversation.
	 */
	final CalendarDatePickerDialogFragment.OnDateSetListener finalListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
		@Override
		public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
			int hour;
			int min;
			if (mCalendarDatePicker != null) {
				hour = mCalendarDatePicker.getHourOfDay();
				min = mCalendarDatePicker.getMinute();
			} else {
				// 09:30 is used when no picker instance exists to ask for a time.
				hour = 9;
				min = 30;
			}
			int timeStamp = componentTimeToTimestamp(year, monthOfYear, dayOfMonth, hour, min);
			mTimeStamp = String.valueOf(timeStamp);
			go2MessengerPage();

			String monthName = getMonthName(monthOfYear);
			mTextDrawable.setText("" + dayOfMonth, monthName);
			mTextDrawable.setMode(SelectionMode.BY_DATE);
			mFab.setImageDrawable(mTextDrawable);
			mFab.invalidate();
		}
	};

	private String getUrlWithTimeStamp(String tid, boolean notLoad) {
		if (tid == null) return null;
		String url = tid;
		if (tid != null && tid != "") {
			String timeStamp = mTimeStamp;
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("http")
					.authority("m.facebook.com")
					.appendPath("messages")
					.appendPath("read")
					.appendQueryParameter("tid", tid);
			switch (mMode) {
				case BY_DATE:
					mMessageNumber = mDefaultNumber;
					builder.appendQueryParameter("last_message_timestamp", timeStamp);
					break;
				case BY_NUMBER_BEGIN:
					// Each call in this mode flips the sign of the stored number, so 40 becomes
					// start=-40.
					mMessageNumber = mMessageNumber.multiply(new BigInteger(String.valueOf(-1)));
					break;
				case BY_TIMESTAMP:
					mMessageNumber = mDefaultNumber;
					builder.appendQueryParameter("first_message_timestamp", timeStamp);
					break;
				case BY_FIRST_TIMESTAMP:
					// A very large start combined with first_message_timestamp is what this mode
					// sends.
					mMessageNumber = new BigInteger("900000000000");
					builder.appendQueryParameter("first_message_timestamp", timeStamp);
					break;
			}
			builder.appendQueryParameter("start", mMessageNumber.toString());
			url = builder.build().toString();
			// The URL is loaded unless notLoad is set, and it is stored in this.url either way.
			if (!notLoad) webView.loadUrl(url);
		}
		this.url = url;
		return url;
	}

	public int componentTimeToTimestamp(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
		// Interprets the fields in the default time zone and returns epoch seconds. The int cast
		// holds values only up to 2147483647.
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (int) (c.getTimeInMillis() / 1000);
	}

	/**
	 * Set by go2MessengerPage before a conversation page loads; doUpdateVisitedHistory posts when
	 * the URL matches, and loadMessageByTimeStamp clears it.
	 */
	private boolean mIsForLoadConversation = false;
	private boolean gotConversationId = false;
	private View mListRefresh, mMessageHome, mRefresh;
	/**
	 * Set from the bridge; each of the two setters clears the other, so at most one of these holds
	 * an id.
	 */
	private String messageOtherUserFBID = null;
	private String messageThreadFBID = null;
	/**
	 * Backing list handed to the bookmark adapter in initBookmark.
	 */
	private List<Favourite> feedItemList = new ArrayList<>();
    private String iosAgentString = "Mozilla/5.0 (iPhone; CPU iPhone OS 8_3 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) FxiOS/1.0 Mobile/12F69 Safari/600.1.4";
    /**
     * Start value used by the timestamp modes in getUrlWithTimeStamp.
     */
    private BigInteger mDefaultNumber = new BigInteger("150");
    private String agentString = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.84 Safari/537.36";
	private WebAppInterface mWebInterface;
    private String laptopAgentString = "Mozilla/5.0 (Windows NT 6.2) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.12 Safari/535.11";

    public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// A changed title marks a new page, so FAB visibility is checked again and the face
			// reset to ">".
			if (!title.equals(mTitle.getText().toString())) {
				hideFabVisibleByUrl(view.getUrl(), true);
				resetFabText();
			}
			mTitle.setText(title);
			if (webView.getUrl().contains("www.facebook.com/messages/t")) {
				webView.setVisibility(View.INVISIBLE);
			} else {
				webView.setVisibility(View.VISIBLE);
			}
		}
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True cancels the load in the web view after openOutside has sent the link elsewhere.
			return openOutside(NavigationDrawerActivity.this, url);
		}

		public void printLog(Map<String, List<String>> headers, String url) {
			// Logs every header name and each of its values, for debugging.
			Log.e("hung-header", "\n-----" + url);
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				String k = entry.getKey();
				List<String> v = entry.getValue();
				Log.e("hung-header", "\nkey" + k);
				for (String value : v) {
					Log.e("hung-header", "\nvalue---------" + value);
				}
			}
		}

		private void extractParameters(String url) {
			Log.e("hung-extract", "shouldInterceptRequest :" + url);
			// Logs only whether a presence reconnect URL carries fb_dtsg; the value itself is not
			// kept here.
			if (url.contains("www.messenger.com/ajax/presence/reconnect.php")) {
				Uri uri = Uri.parse(url);
				String fb_dtsg = uri.getQueryParameter("fb_dtsg");
				Log.e("hung-fb_dtsg", "fb_dtsg found: " + (fb_dtsg != null));
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.e("hung", "onPageStarted :" + url);
			// The FAB is hidden early for pages that are not conversations, and a logout URL
			// clears the stored user.
			hideFabVisibleByUrl(url, false);
			checkLogout(url);

		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			Log.e("hung", "doUpdateVisitedHistory :" + url);
			// Runs on every history update, including page-script navigation, so the fb_dtsg
			// script runs again on each facebook.com URL.
			hideFabVisibleByUrl(view.getUrl(), true);
            loadFbDtsg(url);

			// A pending conversation load posts once the URL contains both the conversation id and
			// the conversation-home resource.
			if (mIsForLoadConversation && url.contains(mConversationId) && url.contains(getString(R.string.message_conversation_home))) {
				loadMessageByTimeStamp(mTimeStamp, false);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e("hung", "onPageFinished :" + url);
			hideFabVisibleByUrl(url, true);
			// The thread-id mapping script runs on m.facebook.com/messages pages;
			// getConversationIDIfExist and so the FAB depend on its reply.
			if (url.contains("m.facebook.com/messages")) loadJs(mExtractMappingThreadIdsJs);
			// The else branch runs only when the URL contains all of facebook, messages, search
			// and mquery. Then it hides the FAB and restyles the results. Other pages fetch a
			// missing user id, showing the list if the right drawer is open, and add the overlay.
			if (!url.contains("facebook") || !url.contains("messages") || !url.contains("search") || !url.contains("mquery")) {
                if (mDataAction.getUserId() == null) loadBookmarkList(mDrawer.isDrawerOpen(Gravity.END));
				addMarginElement();
			} else {
				mFab.setVisibility(View.GONE);
				if (FAB_Status) {
					hideFAB();
					FAB_Status = false;
				}
				beautifiedWebView();
			}
		}
	}

    private void loadGetFBConversationId(String url) {
	}

	private void loadFbDtsg(String url) {
		// The script's reply is handled by getFBDtsg in the bridge, which keeps the value for
		// buildPostRequest.
		if (url.contains("facebook.com")) {
            loadJs(mGetFBDtsg);
		}
	}


	private void beautifiedWebView() {
		// Removes page parts by id, class or attribute, widens the message area and, once per
		// page, adds a fixed round button that reruns the removal. It ends by calling
		// Android.afterRenderSearching, which closes the waiting dialog.
		String loadJs = "javascript:(" + "function () {" +
				"function removeNativeTagAction(name,type){\n" +
				"    var elements;\n" +
				"    if(type==\"class\") elements = document.getElementsByClassName(name);\n" +
				"    else if(type==\"id\") {\n" +
				"        elements = document.getElementById(name);\n" +
				"         if(elements!=null) elements.outerHTML = \"\";\n" +
				"        return;\n" +
				"    }\n" +
				"    else if(type==\"tag\") elements = document.querySelectorAll('['+name+']');\n" +
				"    for(var i = 0; i < elements.length; i++) {\n" +
				"        var item = elements[i];  \n" +
				"        if(item!=null) item.outerHTML = \"\";\n" +
				"    }\n" +
				"}\n" +
				"function correctDiv(name,type,cssString){\n" +
				"    var elements;\n" +
				"    if(type==\"class\") elements = document.getElementsByClassName(name);\n" +
				"    else if(type==\"id\") {\n" +
				"        elements = document.getElementById(name);\n" +
				"        if(elements!=null) {\n" +
				"             elements.style.cssText = cssString;\n" +
				"        }\n" +
				"        return;\n" +
				"    }\n" +
				"    else if(type==\"tag\") elements = document.querySelectorAll('['+name+']');\n" +
				"    for(var i = 0; i < elements.length; i++) {\n" +
				"        var item = elements[i];  \n" +
				"        if(item!=null) {\n" +
				"             item.style.cssText = cssString;\n" +
				"        }\n" +
				"    }\n" +
				"}\n" +
				"function removeElements(){\n" +
				"    removeNativeTagAction(\"pagelet_bluebar\",\"id\");\n" +
				"    removeNativeTagAction(\"rightCol\",\"id\");\n" +
				"    removeNativeTagAction(\"u_0_1b\",\"id\");\n" +
				"    removeNativeTagAction(\"leftCol\",\"id\");\n" +
				"    removeNativeTagAction(\"pagelet_dock\",\"id\");\n" +
				"    removeNativeTagAction(\"pagelet_sidebar\",\"id\");\n" +
				"    removeNativeTagAction(\"wmMasterView\",\"class\");\n" +
				"    removeNativeTagAction(\"_2ak\",\"class\");\n" +
				"    removeNativeTagAction('aria-labelledby=\"webMessengerHeaderName\"',\"tag\");\n" +
				"    correctDiv(\"globalContainer\",\"id\",\"width:auto\");\n" +
				"    correctDiv(\"contentArea\",\"id\",\"width:100%;clear:both\");\n" +
				"    correctDiv(\"uiScrollableAreaWithTopShadow\",\"class\",\"width:100%;\");\n" +
				"    correctDiv(\"uiScrollableAreaBody\",\"class\",\"width:100%;clear:both\");\n" +
				"    correctDiv('aria-label=\"Message thread contents\"',\"tag\",\"width:100%;clear:both\");\n" +
				"    correctDiv(\"_2tn\",\"class\",\"position:relative;top:0\");\n" +
				"};" +
				"removeElements();\n" +
				"if( typeof add_more_element_fbh == \"undefined\" ||add_more_element_fbh ===null ){\n" +
				"    var elemDiv = document.createElement('button');\n" +
				"    elemDiv.id = \"add_more_element_fbh\";\n" +
				"    elemDiv.innerHTML = \"<>\";\n" +
				"    elemDiv.style.cssText = 'font-size:2.5em;position: fixed;width: 60px;height: 60px;bottom: 15px;right: 15px;background-color: rgb(43, 124, 135);color: rgb(255, 255, 255);border-radius: 50px;text-align: center;box-shadow: rgb(153, 153, 153) 2px 2px 3px;border: none';\n" +
				"    elemDiv.onclick = removeElements;\n" +
				"    document.body.appendChild(elemDiv);\n" +
				"};\n" +
				"Android.afterRenderSearching();" +
				"})()";
		webView.loadUrl(loadJs);
	}

	private void addMarginElement() {
		// Appends, once per page, an invisible 80 px full-width div above page content. It shares
		// its id with the button of beautifiedWebView, so a page gets only one of the two.
		String loadJs = "javascript:(" + "function () {" +
				"var add_more_element_fbh = document.getElementById(\"add_more_element_fbh\");\n" +
				"if( typeof add_more_element_fbh == \"undefined\" ||add_more_element_fbh ===null ){\n" +
				"    var elemDiv = document.createElement('div');\n" +
				"    console.log(\"hungjs-addMarginElement\");\n" +
				"    elemDiv.id = \"add_more_element_fbh\";\n" +
				"    elemDiv.style.cssText = 'position:absolute;width:100%;height:80px;opacity:0;z-index:100;background:#000;';\n" +
				"    document.body.appendChild(elemDiv);\n" +
				"}" +
				"})()";
		webView.loadUrl(loadJs);
	}

	private String loadLibJs(String callbackName, boolean searchOnly) {
		// bookmarkfn walks the message-text elements and keeps the visible ones. The first visible
		// message gives timeStamp; content is the text of the second visible one, and with
		// searchOnly the walk stops there. It calls Android.<callbackName>, or
		// bookmarkOrUnbookmark when no name is given, with the URL and the collected arrays.
		String loadJs = "function bookmarkfn() {\n" +
				"   var elements = document.querySelectorAll( '[data-sigil=\"message-text\"]' );\n" +
				"   var found = false;\n" +
				"    var timeStamp = 0;\n" +
				"    var timeStamps = [];\n" +
				"    var thumbnails = [];\n" +
				"    var content = '';\n" +
				"    var contents = [];\n" +
				"    var tmpContent = '';\n" +
				"    var searchOnly = " + searchOnly + ";\n" +
				"    for(var i = 0; i != elements.length; i++) {\n" +
				"       if(isElementVisible(elements[i])){\n" +
				"            var childDiv = elements[i]; \n" +
				"            var ds = childDiv.getAttribute('data-store'); \n" +
				"            var myobj = JSON.parse(ds);\n" +
				"            var spans = childDiv.getElementsByTagName('span');\n" +
				"            tmpContent = spans[0].innerText;\n" +
				"            contents.push(tmpContent);\n" +
				"            timeStamps.push(myobj.timestamp);\n" +
				"            thumbnails.push(myobj.author);\n" +
				"            if(found&&content=='') {\n" +
				"                content = tmpContent;\n" +
				"                if(searchOnly) break;\n" +
				"            }\n" +
				"            if(!found) {\n" +
				"                timeStamp = myobj.timestamp;\n" +
				"                found = true;\n" +
				"            }\n" +
				"       }\n" +
				"    };\n" +
                "    Android." + (callbackName == null || callbackName.length() <= 0 ? "bookmarkOrUnbookmark" : callbackName) + "(timeStamp,content,document.URL,contents,timeStamps,thumbnails);\n" +
				"    text = content+'\\n id '+timeStamp+'\\nURL '+document.URL+contents;\n" +
				"    console.log (text );\n" +
				"}";
		// Returns a bare function expression that callers wrap as javascript:(...)().
		// isElementVisible rejects boxes fully outside the viewport, then accepts if the topmost
		// element at any corner lies inside the element.
		String loadJsIsVisibile =
				"function () { function isElementVisible(el) {\n" +
						"    var rect     = el.getBoundingClientRect(),\n" +
						"        vWidth   = window.innerWidth || doc.documentElement.clientWidth,\n" +
						"        vHeight  = window.innerHeight || doc.documentElement.clientHeight,\n" +
						"        efp      = function (x, y) { return document.elementFromPoint(x, y) };     \n" +
						"    if (rect.right < 0 || rect.bottom < 0 || rect.left > vWidth || rect.top > vHeight)return false;\n" +
						"    return (\n" +
						"          el.contains(efp(rect.left,  rect.top))\n" +
						"      ||  el.contains(efp(rect.right, rect.top))\n" +
						"      ||  el.contains(efp(rect.right, rect.bottom))\n" +
						"      ||  el.contains(efp(rect.left,  rect.bottom))\n" +
						"    );\n" +
						"}" + loadJs + "bookmarkfn();}";
		return loadJsIsVisibile;
	}

	private void checkLogout(String url) {
		// The user counts as logged out when the URL is null or contains both "facebook" and
		// "logout". The id is cleared, the avatar reset to the "0" image and the bookmark list
		// emptied.
		boolean isLogout = url != null && (!url.contains("facebook") || !url.contains("logout")) ? false : true;
		if (mDataAction != null && isLogout) {
			mDataAction.setUserId(null);
			Picasso.with(this).load(getString(R.string.avatar_normal_url, "0")).error(R.drawable.ic_error_outline_splash_24dp).
					placeholder(R.drawable.ic_launcher).into(mAvatarImageView);
			adapter.updateDataSet(null);
		}
	}

	private void fixLinkHrf() {
		String loadJs = "javascript:(" + "function () {" +
				"var Anchors = document.getElementsByTagName(\"a\");" +
				"for (var i = 0; i < Anchors.length; i++) {" +
				"if (Anchors[i].href.indexOf('tid') > -1 && Anchors[i].href.indexOf('messages') > -1) {" +
				"Anchors[i].addEventListener(\"click\", function(event) {" +
				"Android.showFab(document.body.getBoundingClientRect().height);" +
				"}, false);" +
				"} else {" +
				"Anchors[i].addEventListener(\"click\", function(event) {" +
				"Android.hideFab(document.body.getBoundingClientRect().height);" +
				"}, false);" +
				"}" +
				"if (Anchors[i].href.indexOf('/messages/?refid') > -1 ) { Anchors[i].removeAttribute(\"data-sigil\"); " +
				"Anchors[i].addEventListener(\"click\", function(event) {" +
				"Android.refreshMessageList();" +
				"}, false);" +
				"}" +
				"}" +
				"})()";
		webView.loadUrl(loadJs);
	}


	public void loadBookmarkList(boolean showingList) {
		// showingList travels through the script to Android.loadBookmark, which opens the list
		// only when true.
		if (webView != null) {
			webView.loadUrl(loadBookmarkJs(showingList));
		}
	}

	/**
	 * The page script that reads the user id from the page and hands it to Android.loadBookmark.
	 */
	public static String loadBookmarkJs(boolean showingList) {
		// Example: a script holding USER_ID":"12345","... is cut at the first comma and split at
		// ":". The quotes and other symbols are then stripped from the second part, leaving
		// "12345". With no match userId stays 0.
		return "javascript:(" + "function () {" +
					"var elements = document.getElementsByTagName('script');\n" +
					"    var userId = 0;\n" +
					"    for(var i = 0; i < elements.length; i++) {\n" +
					"        var item = elements[i];  \n" +
					"        if(item!=null&&item.innerHTML!=null&&item.innerHTML!=\"\"){\n" +
					"            var scriptcontent = item.innerHTML;\n" +
					"            var start = scriptcontent.indexOf(\"USER_ID\");\n" +
					"            if(start !== -1) {\n" +
					"                scriptcontent = scriptcontent.substring(start,start+100);\n" +
					"                var spits = scriptcontent.split(\",\");\n" +
					"                if(spits.length>0){\n" +
					"                    spits = spits[0].split(\":\");\n" +
					"                    if(spits.length>1){\n" +
					"                        userId = \"\"+spits[1].split(\"\\\"\").join(\"\");\n" +
					"                        userId = userId.replace(/[^A-Za-z0-9]/g, '');\n" +
					"                        break;\n" +
					"                    }\n" +
					"                }\n" +
					"            }\n" +
					"        } \n" +
					"    }" +
					"var showing = " + showingList + ";" +
                    "Android.loadBookmark(userId,showing);" +
					"})()";
	}

	protected void close() {
		// super.onBackPressed finishes the activity, and the close animation runs after it. On any
		// exception it just finishes, without the animation.
		try {
			super.onBackPressed();
			overridePendingTransition(animationCloseEnter, animationCloseExit);
		} catch (Exception e) {

			finish();
		}
	}

	public static boolean isDebug(Context context) {
		String packageName;
		// True when the package name ends in ".debug".
		return (packageName = context.getPackageName()) != null
				&& packageName.endsWith(".debug");
	}


	// **** App rater ****
	private void openAppOnStore() {
		// Opens the app's store page through the market: scheme; without an app for that scheme,
		// it falls back to the web store page.
		final String appName = getPackageName();
		Uri marketUri = Uri.parse("market://details?id=" + appName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
		}
	}

	@Override
	public void onPause() {
		try {

			// The ad view is paused before super; any exception is reported rather than thrown.
			if (mAdView != null) {
				mAdView.pause();
			}
			super.onPause();

		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Called when resuming.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			// The native ad view resumes along with the activity.
			mAdView.resume();
		}
	}

	/**
	 * Called before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// The ad view is destroyed before super so it does not outlive the activity.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// A failure while applying the theme is reported instead of crashing the activity.
		try {
			super.onApplyThemeResource(theme, resid, first);
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}


	/**
	 * Set in onCreate before setContentView; close and onBackPressed read the related fields.
	 */
	protected int mContentViewId;

	protected boolean backPressToClose;


	protected int animationCloseEnter;
	protected int animationCloseExit;


	/**
	 * Last URL built or read; initWebView, gotoContentByTimeStamp, getUrlWithTimeStamp and
	 * viewFavouriteContent write it.
	 */
	protected String url;


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_list_refresh:
				refreshBookmarkList();
				break;
			case R.id.toolbarLayout:
				scrollToTop();
				break;
			case R.id.btn_refresh:
				webView.reload();
				break;
            case R.id.btn_message_home:
                // Message home shows the web view again and hides the native list. Home is loaded
                // only when the web view is on another page; with no URL at all, the button hides
                // itself.
                webView.setVisibility(View.VISIBLE);
                mMessageView.setVisibility(View.GONE);
                if (webView.getUrl() != null) {
                    if (!isMessageHome()) loadUrl(getString(R.string.message_homes), true);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
			default:
				break;

		}
	}

	private void loadUrl(String url, boolean isMobile) {
        // Empty or null URLs are ignored. The chosen user agent stays set for later loads and
        // reloads: the mobile agent for home pages, the desktop one for conversation pages and
        // posts.
        if (TextUtils.isEmpty(url)) return;
        String agentString = isMobile ? iosAgentString : laptopAgentString;
        webView.getSettings().setUserAgentString(agentString);
		Log.e("hung", "loadUrl \n" + isMobile + "\n" + url);
		webView.loadUrl(url);
	}

	private void refreshBookmarkList() {
		// Without a user id, the page script fetches it and then opens the list. With one, more
		// than 2 characters search, an empty box reloads and resets paging, and 1 or 2 characters
		// change nothing.
		if (mDataAction.getUserId() != null) {
            if (searchBox.getText().length() > 2) {
                showFavouriteList(FavouriteViewAction.SEARCH_TEXT, null);
            } else if(searchBox.getText().length()==0) {
                showFavouriteList(FavouriteViewAction.RELOAD,null);
                mEndlessScrollListener.resetList();
            }
		} else {
			loadBookmarkList(true);
		}
		// The keyboard is hidden in every case, whatever happened to the list.
		View v = getCurrentFocus();
		if (v != null) {
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
	}

	private void handleSearch(String query) {
		// Queries of 2 characters or less are ignored; with no user id, it is fetched instead and
		// the list is shown.
		if (mDataAction.getUserId() != null) {
			if (query != null && query.length() > 2) {
				showWaitingDialog(R.string.please_wait);
				doSearchMessage(query);
			}
		} else {
			loadBookmarkList(true);
		}
	}

	public void viewFavouriteContent(Favourite item) {
		// A bookmark opens its conversation at the stored timestamp through
		// first_message_timestamp, then the right drawer closes.
		mTimeStamp = item.getTimeStamp();
		mMode = SelectionMode.BY_TIMESTAMP;
		url = getUrlWithTimeStamp(item.getConversationId(), false);
		mDrawer.closeDrawer(Gravity.END);
		showInterstitial();
	}

	public void editFavourite(final Favourite item) {
		// Opens a dialog to rename a bookmark. Save writes the new description through
		// updateFavourite and refreshes the adapter.
		MaterialDialog editDialog = new MaterialDialog.Builder(this)
				.customView(R.layout.dialog_customview, true)
				.positiveText(R.string.save)
				.negativeText(android.R.string.cancel)
				.positiveColorRes(R.color.splashEnd)
				.negativeColorRes(R.color.splashEnd)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						item.setDescription(mInputTitle.getText().toString());
						mDataAction.updateFavourite(NavigationDrawerActivity.this, item);
						adapter.refresh();
					}
				})
				.build();
		TextView markedTitle = (TextView) editDialog.getCustomView().findViewById(R.id.favourite_header);
		markedTitle.setText(item.getDescription());

		TextView withName = (TextView) editDialog.getCustomView().findViewById(R.id.with_username);
		withName.setText(item.getName());
		((TextView) editDialog.getCustomView().findViewById(R.id.message_datetime)).setText(item.getTime());

		TextView message = (TextView) editDialog.getCustomView().findViewById(R.id.messages_content);
		message.setText(item.getContent());
		message.setMovementMethod(LinkMovementMethod.getInstance());

		editDialog.getCustomView().findViewById(R.id.open_in_new_dgl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The open button shares the bookmark's content with another app.
				item.shareContent(NavigationDrawerActivity.this);
			}
		});

		positiveAction = editDialog.getActionButton(DialogAction.POSITIVE);
		mInputTitle = (EditText) editDialog.getCustomView().findViewById(R.id.title_input);
		mInputTitle.setText(item.getDescription());
		// Added after the prefill, so Save is enabled only once the title is edited to something
		// that is not blank.
		mInputTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				positiveAction.setEnabled(s.toString().trim().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editDialog.show();
		// Disabled after show, so an unedited dialog cannot save.
		positiveAction.setEnabled(false);
	}

	@Override
	public void doLoadNewer(View view, String timeStamp) {
	}

	@Override
	public void doLoadMore(String timeStamp, View view) {
		// Older messages are posted for with the given timestamp and no spinner; the reply is
		// prepended because the list is loading.
		mMode = SelectionMode.BY_DATE;
		loadMessageByTimeStamp(timeStamp, false);
	}

	@Override
	public void onEditFavourite(Favourite item) {
		editFavourite(item);
	}
	@Override
	public void onViewFavouriteContent(Favourite item) {
        viewFavouriteContent(item);
	}

    private void buildGotMessages(JSONObject object) throws JSONException {
        // Example: two messages in a row with the same time text and author. The second hides its
        // time and the first hides its icon, so the pair reads as one group. An action with no
        // author throws and drops the whole batch.
        final ArrayList<Message> messages = new ArrayList<>();
        JSONObject payload = object.getJSONObject("payload");
        JSONArray actions = payload.getJSONArray("actions");
        Message previous = null;
        for (int i = 0; i < actions.length(); i++) {
            Message message = extractMessage(actions.getJSONObject(i));
            if (message != null) {
                messages.add(message);
                if(previous!=null && previous.getTimeText().equals(message.getTimeText())) {
                    message.setHideTime(true);
                    if(message.getUser().getAuthor().equals(previous.getUser().getAuthor())) previous.setIconVisibility(false);
                }
                previous = message;
            }
        }

        // The UI changes run on the UI thread because this is reached from a bridge call. While
        // the list is loading more, the batch is prepended; otherwise the list is rebuilt and this
        // activity becomes its load-more listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.INVISIBLE);
                if (mMessageView.isLoading()) {
                    mMessageView.prepend(messages);
                } else {
                    mMessageView.init(messages);
                    mMessageView.setLoadMoreListener(NavigationDrawerActivity.this);
                }
                mMessageView.setVisibility(View.VISIBLE);
                hideWaitingDialog();
                showInterstitial();

            }
        });
    }

    private void hideWaitingDialog() {
        // Dismiss failures are reported and otherwise ignored.
        if (mSearchDialog != null && mSearchDialog.isShowing()) {
            try {
                mSearchDialog.dismiss();
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
        }
    }

    private User extractUser(JSONObject createdBy) {
        // Authors are cached for the activity's life, so isMe is fixed when an author is first
        // seen. With user id "42", the authors "42" and "fbid:42" both count as me. A missing
        // author field returns null.
        User user = null;
        try {
            String author = createdBy.getString("author");
            if (!TextUtils.isEmpty(author)) {
                for (User u : users) {
                    if (author.equals(u.getAuthor())) return u;
                }
                user = new User(author, author.equals(mDataAction.getUserId()) || author.endsWith(":" + mDataAction.getUserId()));
                users.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;

    }

    private Message extractMessage(JSONObject action) throws JSONException {
        User createdBy = extractUser(action);
        if (createdBy == null) throw new JSONException("can not identify message user");
        Message message = new Message.Builder()
                .setUser(createdBy)
                .setMessageText(action.getString("body"))
                .setRightMessage(createdBy.isMe())
                .hideIcon(createdBy.isMe())
                .build();
        final Calendar calendar = Calendar.getInstance();
        // The timestamp is kept as text for paging and read as a long, treated as milliseconds,
        // for the Date.
        final String timeStamp = action.getString("timestamp");
        final long timestampMillis = action.getLong("timestamp");
        calendar.setTime(new Date(timestampMillis));
        message.setCreatedAt(calendar);
        message.setTimestamp(timeStamp);

        // The string form of each attachment element is parsed by Gson into an Attachment.
        JSONArray attachments = action.getJSONArray("attachments");
        if (attachments != null) {
            Gson gson = new Gson();
            for (int j = 0; j < attachments.length(); j++) {
                message.addAttachment(gson.fromJson(attachments.getString(j), Attachment.class));
            }
        }
        return message;
    }

    private String[] convertNumber2String(long[] ts) {
        // Turns each number into its decimal text, keeping the order.
        String[] str = new String[ts.length];
        for (int i = 0; i < ts.length; i++) {
            str[i] = String.valueOf(ts[i]);
        }
        return str;
    }

    private String getUserIdFromHref(String ref) {
        // Example: "/12345/photos" splits into "", "12345", ... and gives "12345". Null, empty or
        // single-part input gives null.
        String id = null;
        if (ref != null && ref.length() > 0) {
            String[] elements = ref.split("/");
            if (elements.length > 1) {
                id = elements[1];
            }
        }
        return id;
    }

    private String extractTid(String url) {
        // The tid query parameter of the URL, or null for a null or empty URL.
        if (url != null && url.length() > 0) {
            Uri uri = Uri.parse(url);
            return uri.getQueryParameter("tid");
        }
        return null;
    }

	private void expandFAB() {
		// The dim background makes the group clickable so it takes touches meant for the page
		// behind it.
		mFabGroup.setBackgroundResource(R.color.foreground);
		mFabGroup.setClickable(true);
		NavigationDrawerActivity.startAnimation(getApplication(), mFabGroup, android.R.anim.fade_in, null);
		mDatePickerFab.expand();
		mNumberPickerFab.expand();
		mBookmarkFab.expand();
		mFirstMessageFab.expand();
		mFabSearch.expand();
	}

	private void hideFAB() {
		// The dim background is cleared only when the fade-out ends, so it fades instead of
		// vanishing.
		mFabGroup.setClickable(false);
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFabGroup.setBackgroundResource(android.R.color.transparent);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		};
		NavigationDrawerActivity.startAnimation(getApplication(), mFabGroup, android.R.anim.fade_out, animationListener);
		mDatePickerFab.hide();
		mNumberPickerFab.hide();
		mBookmarkFab.hide();
		mFirstMessageFab.hide();
		mFabSearch.hide();
	}

	public static void startAnimation(Context context, View view, int animId, Animation.AnimationListener animationListener) {
		final Animation animation = AnimationUtils.loadAnimation(context, animId);
		if (animationListener != null) {
			animation.setAnimationListener(animationListener);
		}
		// fillAfter keeps the last frame, for example the faded-out state, after the animation
		// ends.
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}


	@Override
	public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
		// The mode comes from the picker's begin or end choice. The number becomes start in a read
		// URL built from the current page's tid.
		mMode = mNumberPicker.isFromBegin() ? SelectionMode.BY_NUMBER_BEGIN : SelectionMode.BY_NUMBER_END;
		mMessageNumber = number;
		gotoContentByTimeStamp();

		// The FAB face shows the picked number; it is drawn in END mode whatever the direction.
		mTextDrawable.setNumberText("" + number);
		mTextDrawable.setMode(SelectionMode.BY_NUMBER_END);
		mFab.setImageDrawable(mTextDrawable);
		mFab.invalidate();
		showInterstitial();
	}


	private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

		private GestureDetector gestureDetector;
		private ClickListener clickListener;

		/**
		 * The gesture detector returns true for a single tap, so onClick fires only on a tap,
		 * while a long press calls onLongClick from the detector.
		 */
		public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
			this.clickListener = clickListener;
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
					if (child != null && clickListener != null) {
						clickListener.onLongClick(child, recyclerView.getChildPosition(child));
					}
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

			View child = rv.findChildViewUnder(e.getX(), e.getY());
			if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
				clickListener.onClick(child, rv.getChildPosition(child));
			}
			// Returning false never takes events from the list, so scrolling still works.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {

		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

		}
	}

    private class EditFavouriteAction implements View.OnClickListener{
		private Favourite mFavourite;

		public EditFavouriteAction(Favourite favourite) {
			mFavourite = favourite;
		}

		@Override
		public void onClick(View view) {
			showFavouriteList(FavouriteViewAction.FOCUS_ON, mFavourite);
		}
	}

	public class WebAppInterface {
		Context mContext;

		/**
		 * Instantiate the interface and set the context
		 */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public String getNewUrl(String url) {
			Uri uri = Uri.parse(url);
			String tid = uri.getQueryParameter("tid");
			String start = uri.getQueryParameter("start");
			if (tid != null && tid != "" && start != null && start != "") {
				mMessageNumber = new BigInteger(start);
				Uri.Builder builder = new Uri.Builder();
				builder.scheme("http")
						.authority("m.facebook.com")
						.appendPath("messages")
						.appendPath("read")
						.appendQueryParameter("tid", tid)
						.appendQueryParameter("start", mMessageNumber.toString());
				url = builder.build().toString();
			}
			return url;
		}


		@JavascriptInterface
		public void showFab(float height) {
			// The FAB becomes visible on the UI thread; the height argument is not used.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mFab.setVisibility(View.VISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void hideFab(float height) {
		}

		@JavascriptInterface
		public void messageRespondCallback(String json) {
            try {
				// A reply that fails to parse shows an error toast and closes the waiting dialog.
				JSONObject object = new JSONObject(json);
                buildGotMessages(object);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(NavigationDrawerActivity.this, R.string.error_respond_message, Toast.LENGTH_SHORT).show();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideWaitingDialog();
					}
				});
            }
		}

		@JavascriptInterface
		public void updateMessageOtherUserFBID(String id) {
			if (!TextUtils.isEmpty(id)) {
				messageOtherUserFBID = id;
                messageThreadFBID = null;
			}
		}

		@JavascriptInterface
		public void updateMessageThreadFBID(String id) {
			if (!TextUtils.isEmpty(id)) {
				messageThreadFBID = id;
                messageOtherUserFBID = null;
			}
		}

		@JavascriptInterface
		public void updateConversationID(String id) {
			// Logs the id only; nothing is stored.
			Log.e("hung-conversationID", id);
		}

		@JavascriptInterface
		public void extractMappingThreadIds(String response) {
			Log.e("hung-extractMapping", response);
			// Example: "111_222,333" stores 111 → 222 and skips "333", which has no second part. A
			// later pair with the same key replaces the earlier one.
			if (!TextUtils.isEmpty(response)) {
				String[] keys = response.split(",");
				for (int i = 0; i < keys.length; i++) {
					String[] element = keys[i].split("_");
					if (element.length > 1 && !TextUtils.isEmpty(element[1])) {
						mThreadMapping.put(element[0], element[1]);
						Log.e("hung-extractMapping", element[0] + " : " + element[1]);
					}
				}
			}
		}

		@JavascriptInterface
		public void getFBDtsg(String response) {
			// Only replies containing "fb_dtsg" are parsed as a query string; if parsing fails,
			// the previous value is kept.
			if (!TextUtils.isEmpty(response) && response.contains("fb_dtsg")) {
				try {
					Map<String, String> map = IOUtils.splitQuery(response);
					if (map.containsKey("fb_dtsg")) {
						String fb_dtsg = map.get("fb_dtsg");
						Log.e("hung-fb_dtsg:", "received");
						mFBDtsg = fb_dtsg;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("hung-getFBDtsg-error", "not parse fb_dtsg");
				}
			}

		}

		@JavascriptInterface
		public void refreshMessageList() {
            // Loads the fb_message_url resource on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(getString(R.string.fb_message_url));
                }
            });
		}

		@JavascriptInterface
		public void afterRenderSearching() {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideWaitingDialog();
				}
			});
			// Resets the mode so later jumps start from date mode.
			mMode = SelectionMode.BY_DATE;
		}

		@JavascriptInterface
		public String loadBookmark(final String response,boolean showing) {
            // The id is stored even when invalid, so "undefined" or an empty reply replaces an
            // earlier id. The list opens only for a valid id with showing true. The avatar URL is
            // built from the reply in every case.
            mDataAction.setUserId(response);
            if (response != null && !response.equals("undefined") && response.length() > 0) {
                if (showing) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showFavouriteList(FavouriteViewAction.RELOAD_OR_ONLY_VIEW_LIST, null);
                        }
                    });
                }
            } else {
                Toast.makeText(NavigationDrawerActivity.this, getString(R.string.user_invalid), Toast.LENGTH_SHORT).show();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(mContext).load(getString(R.string.avatar_normal_url, response)).error(R.drawable.ic_error_outline_splash_24dp).
                            placeholder(R.drawable.ic_launcher).into(mAvatarImageView);
                    if (response != null && !response.equals("undefined") && response.length() > 5 && mWait2ShowSearchBox) {
                        NavigationDrawerActivity.this.showSearchBox();
                    }
                }
            });
            return response;
		}

		@JavascriptInterface
		public void bookmarkOrUnbookmark(final long timestamp, final String content, final String url, final String[] titles, final long[] timestamps, final long[] thumbnails) {
			// The bookmark is keyed by the first visible message's timestamp and the page tid; the
			// arrays become strings for the store.
			mBookmarkTimeStamp = String.valueOf(timestamp);
			String tid = extractTid(url);
			final String[] strings = convertNumber2String(timestamps);
			final String[] thumbStrings = convertNumber2String(thumbnails);
			final Favourite favourite = mDataAction.bookmarkItem(NavigationDrawerActivity.this, mBookmarkTimeStamp, tid, mTitle.getText().toString(), titles, content, strings, thumbStrings);
			// A null result shows a please-wait notice. Otherwise a new bookmark is focused in the
			// list, and an existing one gets a notice with a Show action.
			if(favourite==null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(mTitle, R.string.wait_updating_verion, Snackbar.LENGTH_LONG).show();
                    }
                });
            } else {
                final boolean isCreated = favourite.isRecentlyAdded();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int res;
                        if (isCreated) {
                            res = R.string.bookmark_done;
                            showFavouriteList(FavouriteViewAction.FOCUS_ON, favourite);
                        } else {
                            res = R.string.already_bookmark;
                            Snackbar.make(mTitle, res, Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.show),new EditFavouriteAction(favourite))
                                    .show();
                        }
                    }
                });
            }
		}

		@JavascriptInterface
		public void loadBookmarkStatusByJs(final long rawTimeStamp, String content, final String url, String[] titles, long[] timestamps, long[] thumbnails) {
			boolean bookmarkedStatus = false;
			String timeStamp = String.valueOf(rawTimeStamp);
			String tid = extractTid(url);
			// The icon reflects whether the first visible message of this tid is already stored.
			bookmarkedStatus = mDataAction.isBookmarked(NavigationDrawerActivity.this, timeStamp, tid);

			final int icon = bookmarkedStatus ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBookmarkFab.setImageResource(icon);
				}
			});
		}
	}
}
