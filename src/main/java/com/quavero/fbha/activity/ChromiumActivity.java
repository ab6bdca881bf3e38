/*
 * Shows the messages site in a web view and adds native search and go-to-date on top. onCreate
 * builds a DBHandler and a RequestHandle, reads the two scripts, then loads the start page; after
 * each finished page the user-id script and the hook script are run. The page answers through
 * WebAppInterface: the user id goes to DataAction, page bodies and task replies to RequestHandle.
 * RequestHandle drives the page through doExecute and loadUrl and hands parsed messages to
 * displayMessages, which reveals message_content_view over the page. QueryFragment requests for
 * older, newer or searched messages are passed straight to RequestHandle.
 */
package com.quavero.fbha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.github.norlafen.chatmessageview.models.Message;
import com.google.firebase.crash.FirebaseCrash;
import com.quavero.fbha.IOUtils;
import com.quavero.fbha.MyCalendarDatePickerDialogFragment;
import com.quavero.fbha.NavigationDrawerActivity;
import com.quavero.fbha.R;
import com.quavero.fbha.fragment.QueryFragment;
import com.quavero.fbha.inf.DataAction;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.inf.ParseMessage;
import com.quavero.fbha.object.DBHandler;
import com.quavero.fbha.object.RequestHandle;
import com.quavero.fbha.object.SwitchModeAction;
import com.quavero.fbha.task.PynoTaskIml;
import com.quavero.fbha.util.AppBilling;
import com.quavero.fbha.view.MyWebView;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The native-messenger screen: the mobile messages site in a web view, with search and go-to-date
 * answered by RequestHandle's tasks and shown as QueryFragments over the page.
 */
public class ChromiumActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, ExecuteMessageTaskListener,
		QueryFragment.OnFragmentInteractionListener {
	private static final String TAG = "ChromiumActivity";
	private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
	private DrawerLayout mDrawer;
	private Toolbar tToolbar;
	private MyWebView webView;
	private View mMessageContentView;
	private DataAction mDataAction;
	private RequestHandle mRequestHandle;
	private SwitchModeAction mSwitchModeAction;
	private MyCalendarDatePickerDialogFragment mCalendarDatePicker;
	private String mHookPostJs;
	private String iosAgentString = "Mozilla/5.0 (iPhone; CPU iPhone OS 8_3 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) FxiOS/1.0 Mobile/12F69 Safari/600.1.4";
	private String laptopAgentString = "Mozilla/5.0 (Windows NT 6.2) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.12 Safari/535.11";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is reported, toasted, and ends the activity, so it never runs
		// half-built.
		try {
			setContentView(R.layout.activity_chromium);
			tToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(tToolbar);
			mMessageContentView = findViewById(R.id.message_content_view);
			mDataAction = new DBHandler(this);
			// RequestHandle takes mDataAction, so the DBHandler must be created first.
			mRequestHandle = new RequestHandle(this, mDataAction);
			// initJs runs before initWebView starts the first load, since onPageFinished reads
			// mHookPostJs; if reading fails, mHookPostJs stays null and the hook is skipped.
			initJs();
			initPicker();
			initDrawer();
			initWebView();
			mSwitchModeAction = new SwitchModeAction(this);
			mSwitchModeAction.initShareView();
			mSwitchModeAction.showRecommendBuyNoAds(new AppBilling(this));
		} catch (Exception e) {
			FirebaseCrash.report(e);
			Toast.makeText(this, R.string.could_not_launch, Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	private void initJs() {
		try {
			// A static field shared by every PynoTaskIml task; if this read throws, the field
			// keeps whatever value it had.
			PynoTaskIml.sSendingPostJs = new String(IOUtils.readFully(getAssets().open("www/sendtaskpost.js")));
			// Line breaks are removed so the script fits in one javascript: URL, which loadUrl
			// runs in the current page; the script must therefore not depend on them, e.g. contain
			// no // comments. The function wrapper keeps its variables out of the page's global
			// scope.
			mHookPostJs = "javascript:(function(){"
					+ new String(IOUtils.readFully(getAssets().open("www/hookpost.js"))).replaceAll("[\n\r]", "")
					+ "})()";
		} catch (IOException e) {
			IOUtils.log(TAG, e);
		}
	}

	private void initPicker() {
		mCalendarDatePicker = new MyCalendarDatePickerDialogFragment();
		mCalendarDatePicker.setOnDateSetListener(dateSetListener);
		mCalendarDatePicker.setFirstDayOfWeek(Calendar.SUNDAY);
		mCalendarDatePicker.setThemeCustom(R.style.MyCustomBetterPickersRadialTimePickerDialog);
		Calendar today = Calendar.getInstance(TimeZone.getDefault());
		MonthAdapter.CalendarDay maxDate = new MonthAdapter.CalendarDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// The range has no lower bound and ends on the day the picker was built.
		mCalendarDatePicker.setDateRange(null, maxDate);
	}

	private void initDrawer() {
		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, mDrawer, tToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawer.addDrawerListener(toggle);
		toggle.syncState();
		// The shared drawer menu's "Bookmarks" item opens the mobile-web screen from here.
		((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_gallery).setTitle(R.string.nav_mobile_web);
	}

	private void initWebView() {
		webView = (MyWebView) findViewById(R.id.xwalkview);
		webView.addJavascriptInterface(new WebAppInterface(), "Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return NavigationDrawerActivity.openOutside(ChromiumActivity.this, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every page, including in-site navigation, because a new page load
				// drops the scripts injected into the old one.
				loadUserId();
				if (mHookPostJs != null) {
					webView.loadUrl(mHookPostJs);
				}
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		loadUrl(getString(R.string.message_homes), true);
	}

	private void loadUserId() {
		webView.loadUrl(NavigationDrawerActivity.loadBookmarkJs(false));
	}

	final CalendarDatePickerDialogFragment.OnDateSetListener dateSetListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {
		@Override
		public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
			// getInstance starts at the current moment in the default time zone; each field down
			// to the millisecond is then overwritten, giving the chosen day at the picker's hour
			// and minute.
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			c.set(Calendar.HOUR_OF_DAY, mCalendarDatePicker.getHourOfDay());
			c.set(Calendar.MINUTE, mCalendarDatePicker.getMinute());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// E.g. 1500000000000 ms becomes "1500000000" seconds.
			long seconds = c.getTimeInMillis() / 1000;
			mRequestHandle.queryByTimeStamp(String.valueOf(seconds), webView.getUrl());
		}
	};

	@Override
	public void onBackPressed() {
		// Each press undoes one level: drawer first, then the message overlay, then web history,
		// and only then the feedback prompt.
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else if (mMessageContentView.getVisibility() == View.VISIBLE) {
			// While the overlay shows, back goes to RequestHandle with the overlay view rather
			// than to the page.
			mRequestHandle.canBackWeb(mMessageContentView);
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else {
			mSwitchModeAction.showFeedback(this, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chromium, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search_conversation:
				mRequestHandle.showSearchBox(webView.getUrl());
				return true;
			case R.id.action_go_to_date:
				// The same picker instance is shown each time, keeping the listener and date range
				// set in initPicker.
				mCalendarDatePicker.show(getFragmentManager(), FRAG_TAG_DATE_PICKER);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_gallery:
				mSwitchModeAction.goHome(true);
				break;
			case R.id.nav_info:
				startActivity(new Intent(this, InfoActivity.class));
				break;
			case R.id.nav_like:
				mSwitchModeAction.openAppOnStore(this);
				break;
			case R.id.nav_share:
				NavigationDrawerActivity.shareApp(this);
				break;
			case R.id.nav_exit:
				finish();
				break;
		}
		// Runs for every item, exit included.
		mDrawer.closeDrawer(GravityCompat.START);
		return true;
	}

	// ExecuteMessageTaskListener

	@Override
	public void doExecute(String js) {
		// The string is handed to loadUrl as is, so it runs in the current page only as a
		// javascript: URL.
		webView.loadUrl(js);
	}

	@Override
	public void loadUrl(String url, boolean isResourceUrl) {
		// Null or empty urls are ignored.
		if (TextUtils.isEmpty(url)) return;
		// The agent is chosen per call: resource urls get iosAgentString, others
		// laptopAgentString. The setting stays for later loads, links the user follows included.
		webView.getSettings().setUserAgentString(isResourceUrl ? iosAgentString : laptopAgentString);
		webView.loadUrl(url);
	}

	@Override
	public void displayMessages(final List<Message> messageList, final ParseMessage parser) {
		// Callers may be on a background thread, such as the JavaScript bridge's, and the views
		// must change on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMessageContentView.setVisibility(View.VISIBLE);
				mRequestHandle.displayMessagesByType(messageList, parser);
			}
		});
	}

	@Override
	public String getFBDtsg() {
		return mRequestHandle.getFBDtsg();
	}

	// QueryFragment.OnFragmentInteractionListener

	@Override
	public void seeOlderMessages(String messageId, QueryFragment displayFrag) {
		mRequestHandle.loadMoreMessages(displayFrag);
	}

	@Override
	public void seeNewerMessages(QueryFragment displayFrag, String messageId) {
		mRequestHandle.loadNewerMessages(displayFrag, messageId);
	}

	@Override
	public void viewSearchedConversation(String messageId, String conversationId, boolean bookmarkSearch, QueryFragment displayFrag) {
		mRequestHandle.loadSearchedConversation(messageId, conversationId, bookmarkSearch, displayFrag);
	}

	/**
	 * Registered as "Android" in initWebView, so page scripts call these methods; they run on the
	 * bridge's background thread and only pass values on.
	 */
	public class WebAppInterface {

		@JavascriptInterface
		public void loadBookmark(String userId, boolean showing) {
			mDataAction.setUserId(userId);
		}

		@JavascriptInterface
		public void extractFBDtsg(String body) {
			mRequestHandle.extractFBDtsg(body);
		}

		@JavascriptInterface
		public void messageRespondCallback(String value, String taskId) {
			mRequestHandle.messageRespondCallback(value, taskId);
		}
	}
}
