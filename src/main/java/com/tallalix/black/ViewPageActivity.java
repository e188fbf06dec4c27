/*
 * Shows a swipeable preview of the theme's images and offers a button to download a launcher app.
 * Preview image names come from the "preview" tag of an asset XML file; the images are repeated
 * across 32 pages, with one dot per real image. A background thread sends a message every 1.5 s,
 * and the main-thread handler advances one page per message until the user drags or the activity
 * is destroyed. A download click, or an intent extra asking for notification mode, starts the
 * download unless a download service is already running. onDestroy may set a 30-minute alarm to
 * check for the launcher, and then kills the process.
 */
package com.tallalix.black;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewPageActivity extends Activity implements View.OnTouchListener,
		ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private List<View> mListViews;
	/**
	 * Read by the refresh thread and written on the main thread, so it is volatile; once true, it
	 * stays true and ends auto-advancing for good.
	 */
	private volatile Boolean mTouchMove = false;
	private static final int AUTO_CHECK_GOLAUNCHEREX_EXIST_DELAY = 30 * 60
			* 1000;
	/**
	 * One dot per real preview image; the dot at mCurSel is the disabled one and marks the current
	 * image.
	 */
	private ImageView[] mImageViews;
	private Button mDownloadBt;
	private int mViewCount;
	private ViewPageAdapter mPageAdapter;
	private int mCurSel;

	/**
	 * Used as a switch case label in myHandler, so it must stay final with a constant initializer
	 * or that case will not compile.
	 */
	private final int mChangeUi = 4;
	private int mViewCountVirtual;
	/**
	 * Auto-advance starts at the middle virtual page, so it shows pages 16 through 31 and then
	 * stops.
	 */
	private int mCount = 16;
	private int mMyDuration = 600;
	private ArrayList<String> mPreImgNameList;

	public static final int DOWNLOAD_BUTTON = 0;
	public static final int DOWNLOAD_IMAGE = 1;
	public static final int DOWNLOAD_NOTIFICATION = 2;
	private AttachInfo mAi = null;
	private int mDownloadType = DOWNLOAD_BUTTON;
	private boolean mIsClickDownload = false;
	private PurchaseStateManager mPurchaseStateManager = null;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread even though RefreshRunner sends from its own thread.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case mChangeUi:
				changPreview();
				break;
			default:
				break;
			}
		}
	};

	public void changPreview() {

		// Example with mViewCount 3: the first message shows page 16 and dot 16 % 3 = 1. When
		// mCount reaches 32, setCurView ignores it and mTouchMove stops the thread.
		if (mCount >= 0 && mCount <= mViewCountVirtual) {
			setCurView(mCount);
			setCurPoint(mCount % mViewCount);

			mCount++;

			if (mCount == mViewCountVirtual || mCount == 0) {
				mTouchMove = true;
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAi = MergeUtil.getAttachInfo(this);
		mPurchaseStateManager = new PurchaseStateManager(
				this, getPackageName());
		// In notification mode no UI is built; download starts and the activity finishes at once,
		// and onDestroy then skips the alarm because mDownloadType is DOWNLOAD_NOTIFICATION.
		int downloadType = getIntent().getIntExtra("gotodownload", -1);
		if (downloadType == DOWNLOAD_NOTIFICATION) {
			mDownloadType = DOWNLOAD_NOTIFICATION;
			goDownload();
			ThemeUtils.activeApplyThemeFlag(this);
			finish();
			return;
		}
		setContentView(R.layout.viewpage);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mDownloadBt = (Button) findViewById(R.id.download_button);
		initViewPage();
		Thread thread = new Thread(new RefreshRunner());
		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initViewPage() {
		mListViews = new ArrayList<View>();
		LayoutInflater layoutInflater = getLayoutInflater();

		XmlPullParser xrp = null;
		InputStream istr = null;
		try {
			istr = getAssets().open("themecfg.xml");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xrp = factory.newPullParser();

			xrp.setInput(istr, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// parse xml
		if (xrp != null) {

			try {
				while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xrp.getEventType() == XmlPullParser.START_TAG) {
						String name = xrp.getName();
						if (name.equals("preview")) {
							// At most the first four attributes are read; values starting with 't'
							// are left out. For example, values "a", "tb", "c" give mViewCount 2
							// and the list [a, c].
							mViewCount = xrp.getAttributeCount();
							if (mViewCount > 4) {
								mViewCount = 4;
							}
							int viewTotalCount = mViewCount;
							String attrName;
							int i;
							for (i = 0; i < viewTotalCount; i++) {
								attrName = xrp.getAttributeValue(i);
								if (attrName.charAt(0) == 't') {
									mViewCount--;
								}

							}

							mPreImgNameList = new ArrayList<String>(mViewCount);
							for (i = 0; i < viewTotalCount; i++) {
								attrName = xrp.getAttributeValue(i);
								if (attrName.charAt(0) != 't') {
									mPreImgNameList.add(attrName);
								}
							}
							// Only the first "preview" tag is used; the break leaves the parse
							// loop at once.
							break;
						}
					}
					xrp.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (istr != null) {
			try {
				istr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ArrayList<Integer> idList = names2Ids(mPreImgNameList, getResources());
		// Null means no preview tag was found or every value was excluded; one built-in preview
		// then stands in, and mViewCount is reset to match it.
		if (idList == null) {
			idList = new ArrayList<Integer>();
			idList.add(R.drawable.themepreview);
			mViewCount = 1;
		}
		mViewCountVirtual = 32;

		LinearLayout pointLayout = (LinearLayout) findViewById(R.id.point_layout);
		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = getImageViewPoint();
			pointLayout.addView(mImageViews[i]);
		}
		// mCurSel is still 0 here, so the first dot starts out as the selected one.
		mImageViews[mCurSel].setEnabled(false);

		View.OnClickListener downloadListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ThemeUtils.isServiceRunning(ViewPageActivity.this,
						GoDownloadService.class.getName())) {
					// The same listener serves the button and every preview image; the clicked
					// view decides which download type is recorded.
					mDownloadType = v == mDownloadBt ? DOWNLOAD_BUTTON : DOWNLOAD_IMAGE;
					goDownload();
					ThemeUtils.activeApplyThemeFlag(ViewPageActivity.this);
					ThemeUtils.setStatisticsClickDownloadTime(
							ViewPageActivity.this, new Date().getTime() / 1000);

				}
			}
		};
		mDownloadBt.setOnClickListener(downloadListener);

		int index = 0;
		// Fills the 32 pages by cycling through idList; with 3 images, page 31 shows image 31 % 3
		// = 1.
		for (int i = 0; i < mViewCountVirtual; i++) {
			
			View view = layoutInflater.inflate(R.layout.viewitem, null);
			ImageView imageview = (ImageView) view.findViewById(R.id.preview);
			imageview.setBackgroundResource(idList.get(index));
			imageview.setOnClickListener(downloadListener);
			mListViews.add(view);
			index++;
			if (index >= idList.size()) {
				index = 0;
			}
		}

		mPageAdapter = new ViewPageAdapter(mListViews);
		mViewPager.setAdapter(mPageAdapter);
		// onTouch returns false, so the pager still gets its drag events; the listener only stops
		// auto-advancing.
		mViewPager.setOnTouchListener(this);
		mViewPager.setOnPageChangeListener(this);

		//控制切换时间
		Field field;
		try {
			// Swaps ViewPager's private scroller for a FixedSpeedScroller by reflection; if the
			// field cannot be set, the error is printed and the default scroller stays.
			field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			Scroller scroller = new FixedSpeedScroller(mViewPager.getContext(),
					new AccelerateInterpolator());
			field.set(mViewPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null rather than an empty list when the name list is null or empty, which is how
	 * initViewPage knows to fall back.
	 */
	private ArrayList<Integer> names2Ids(ArrayList<String> ss, Resources res) {

		ArrayList<Integer> list = null;
		if (ss != null && ss.size() > 0) {
			list = new ArrayList<Integer>();
			for (int i = 0; i < ss.size(); i++) {
				int id = res.getIdentifier(ss.get(i), "drawable",
						getPackageName());
				list.add(id);

			}
			return list;

		}
		return list;

	}

	private void setCurView(int position) {
		if (position < 0 || position >= mViewCountVirtual) {
			return;
		}
		mViewPager.setCurrentItem(position);
	}

	/**
	 * The early return when the dot is already current stops the same dot from being toggled
	 * twice.
	 */
	private void setCurPoint(int index) {

		if (index < 0 || index > mViewCountVirtual - 1 || mCurSel == index) {
			return;
		}

		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index % mViewCount].setEnabled(false);
		mCurSel = index % mViewCount;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Maps the virtual page back to its real image, so manual swipes keep the dots in step.
		setCurPoint(arg0 % mViewCount);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops RefreshRunner's loop at its next check.
		mTouchMove = true;
		// Setting the alarm, saving the flag and killing the process happen if a download was
		// clicked, if this is not the first showing, or if GoLockerUtils reports its app present;
		// otherwise only the first-show flag is cleared.
		if (mIsClickDownload
				|| (!mPurchaseStateManager.isFirstShowViewPage() || GoLockerUtils
						.isExistGoLocker(this))) {
			if (GoLauncherUtils.getAllGoLauncher(
					getApplicationContext()).size() == 0) {

				if (FileUtil.isSDCardAvaiable() && DOWNLOAD_NOTIFICATION!=mDownloadType) {
					startCheckGoLauncherExist();
				}
			}
			mPurchaseStateManager.saveFirstShowViewPage(false);
			// killProcess ends the process here, so the saveFirstShowViewPage call after this
			// block runs only on the other path.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		mPurchaseStateManager.saveFirstShowViewPage(false);
	}

	class RefreshRunner implements Runnable {

		@Override
		public void run() {
			// Re-setting the interrupt flag in the catch makes this condition end the loop after
			// an interrupt.
			while (!mTouchMove && !Thread.currentThread().isInterrupted()) {
				try {

					Message message = new Message();
					message.what = mChangeUi;
					myHandler.sendMessage(message);

					Thread.sleep(1500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		// Only a drag stops auto-advancing; a plain tap does not.
		if (MotionEvent.ACTION_MOVE == action) {
			mTouchMove = true;
		}
		return false;
	}

	private void startCheckGoLauncherExist() {
		AlarmManager alarmManger = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long nextTime = System.currentTimeMillis()
				+ AUTO_CHECK_GOLAUNCHEREX_EXIST_DELAY;
		Intent intent = new Intent("com.gau.go.launhcerex.action.check_golauncherex_exist");
		intent.putExtra("packageName",
				getPackageName());
		// Request code 0 and flags 0 give the same PendingIntent each time, and AlarmManager.set
		// replaces any earlier alarm that matches it.
		PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, intent,
				0);
		alarmManger.set(AlarmManager.RTC_WAKEUP, nextTime, pendIntent);
	}

	private void goDownload() {
		mIsClickDownload = true;

		// Skips starting a second download while a service named like GoDownloadService is
		// running.
		if (!isDownloadRunning()) {
			String defUrl = "http://cache.3g.cn/gosoft/go_launcher/qudao/go_launcher_ex_373.apk";

			downloadGoLauncher(defUrl);
		}

	}

	public static boolean isCnUser(Context context) {
		boolean isCnUser = false;
		if (context != null) {
			// check telephonemanager
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(TELEPHONY_SERVICE);

			// The SIM operator is used only when the SIM is ready and the operator string is not
			// empty; otherwise the default locale's country decides.
			boolean isBasicCond = telManager.getSimState() == TelephonyManager.SIM_STATE_READY;

			// get the SIM operator
			String operator = telManager.getSimOperator();
			// judget if the current is contain 460
			if (operator == null || operator.equals("") || !isBasicCond) {
				// fall back to the locale's country, which must be cn
				String curCountry = Locale.getDefault().getCountry();
				if (curCountry != null && curCountry.contains("CN")) {
					isCnUser = true;
				}
			} else {
				if (operator.length() >= 3
						&& operator.substring(0, 3).equals("460")) {
					isCnUser = true;
				}
			}

		}
		return isCnUser;
	}

	/**
	 * 功能描述：安裝應用程式
	 * 
	 * @param context
	 * @param filePathAndName
	 */
	static void installApplication(Context context, String filePathAndName) {
		try {
			Uri packageUri = Uri.fromFile(new File(filePathAndName));
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(packageUri,
					"application/vnd.android.package-archive");
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(installIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadGoLauncher(String aLink) {
		// The attach info flags are checked in a fixed order, so the first one set picks the
		// store; a non-null mApkUrl then overrides the default link passed in.
		if (mAi != null && mAi.isGotoKTOllehMarket()) {
			ThemeUtils.gotoKTOllehMarket(this);
		} else if (mAi != null && mAi.isGotoKOOZ()) {
			ThemeUtils.gotoOZPID(this);
		} else if (mAi != null && mAi.isGotoKOTS()) {
			ThemeUtils.gotoKOTS(this);
		} else if (mAi != null && mAi.mApkUrl != null) {
			GoLauncherUtils.downloadGoLauncher(this, mAi.mApkUrl);
		} else {
			GoLauncherUtils.downloadGoLauncher(this, aLink);
		}
	}

	private boolean isDownloadRunning() {
		boolean ret = false;
		ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only up to 100 running services are checked; the match is a substring of the short class
		// name.
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(100);
		Iterator<ActivityManager.RunningServiceInfo> iter = runningService.iterator();
		while (iter.hasNext()) {
			ActivityManager.RunningServiceInfo info = iter.next();
			ComponentName name = info.service;
			if (name.getShortClassName().contains("GoDownloadService")) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	private ImageView getImageViewPoint() {
		ImageView point = new ImageView(getApplicationContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		point.setClickable(true);
		// 5 dp is converted to pixels on every side, so the dots keep the same spacing on any
		// screen density.
		int paddingdistance = FileUtil.dip2px(5.0f, this);
		point.setPadding(paddingdistance, paddingdistance, paddingdistance,
				paddingdistance);
		point.setImageResource(R.drawable.guide_round);
		point.setLayoutParams(params);
		return point;
	}

}
