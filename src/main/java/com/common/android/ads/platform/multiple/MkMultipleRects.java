/*
 * A process-wide singleton that manages a list of rectangle ad units, each wrapped in a SingleRect
 * child, whose ids come from a comma-separated configuration string. preload() runs initBanner()
 * on the UI thread, which builds the children, creates the main-looper reload handler and arms the
 * refresh timer, then preloads every child. showAdIn() and the older getAdView()/getAdViews() pick
 * loaded children and hand them out or attach them to a parent. Each timer expiry posts
 * MSG_REFRESH, which reloads every child and re-arms the timer. The child list is shared by all of
 * these paths, and destory() clears it and resets the singleton.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MkMultipleRects extends BaseRect implements BaseRect.RectViewLifecycleCallback {

	private static String TAG = MkMultipleRects.class.getSimpleName();
	/**
	 * Set back to null by destory(), so the next getInstance() call builds a new object with empty
	 * state.
	 */
	private static MkMultipleRects instance;
	private Context context;
	/**
	 * Kept in configuration order; each child's index equals its position in this list.
	 */
	private List<SingleRect> mContainer = new ArrayList<SingleRect>();//所有限制展示的广告列表
	private  long mTimeCounter = 0;
	private  int mTurnInterval = 15;
	
	private Timer mCheckTurnTimer;
	
	/**
	 * Registering itself lets BaseRect's lifecycle events reach onRectViewPause/Resume, which
	 * forward them to every child.
	 */
	protected MkMultipleRects() {
		super();
		setRectViewLifecycleCallback(this);
	}
	
	@Deprecated
	protected MkMultipleRects(Context context) {
		super(context);
		this.context = context.getApplicationContext();
		setRectViewLifecycleCallback(this);
	}
	
	@Deprecated
	public static MkMultipleRects getInstance(Context context){
		// The context is used only when no instance exists yet; an existing instance is returned
		// unchanged.
		if (null == instance) {
			instance = new MkMultipleRects(context);
		}
		return instance;
	}
	
	public static MkMultipleRects getInstance(){
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both passed the outer check from each creating one.
		if (null == instance) {
			synchronized (MkMultipleRects.class) {
				if (null==instance) {
					instance = new MkMultipleRects();
				}
			}
		}
		return instance;
	}

	private boolean bChecking = true;
	private Thread mCheckVisiableThread = null;
	/**
	 * Starts the loop thread at most once; while bChecking stays true it posts MSG_CHECK_VISIABLE
	 * to the reload handler and sleeps one second after each post.
	 */
	private void initCheckVisiableThread(){
		if(mCheckVisiableThread == null){
			mCheckVisiableThread = new Thread(new Runnable() {
				public void run() {
					while (bChecking) 
					{
						if(mReloadHandler != null)
						{
							mReloadHandler.sendEmptyMessage(MSG_CHECK_VISIABLE);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			
			mCheckVisiableThread.start();
		}
	}
	
	private int getAdsCount() {
		return mContainer.size();
	}
	
	ViewGroup mCurrentParent = null;
	
	/**
	 * The id string comes from the test-ads entry in test mode, otherwise from the tablet or phone
	 * metadata key; it is split on commas, trimmed, and blank pieces are dropped, so "a, ,b"
	 * yields two children with indexes 0 and 1.
	 */
	private void initBannerIds() {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		String adunit = "";
		if(AdsTools.isTestAds(context)) {
			adunit = AdsTools.getTestAdsInfo(context, "TestAds_Rect");
		}else {
			getAdsCount();
			if(AdsTools.isTablet(context)) {
				adunit = AdsTools.getMetaData(context, "Pad Rect");
			}else {
				adunit = AdsTools.getMetaData(context, "Phone Rect");
			}
		}
		if(adunit != null){
			String[] adus = adunit.split(",");
			if(adus != null)
			{
				for (int i = 0; i < adus.length; i++) 
				{
					String adu = adus[i].trim();
					AdsLog.d(context, TAG,"adunit ["+i+"] = " +adu);
					if(!TextUtils.isEmpty(adu))
					{
						// AdUnitEntry parses the piece into a vendor and an ad unit id, which the
						// builder passes on to the child.
						AdUnitEntry entry = new AdUnitEntry(adu);
						SingleRect single = new SingleRect.Builder(context)
				        .setAdListener(adsListener)
				        .setAdVendor(entry.getVendor())
				        .setAdUnitId(entry.getAdUnitId())
				        .setIndex(mContainer.size())
				        .build();
						
						// Duplicate rejection depends on SingleRect's equality; a rejected entry
						// doesn't use up an index, because the index is taken from the list size
						// before adding.
						if(mContainer!=null && !mContainer.contains(single)){
							mContainer.add(single);
                        }
					}
				}
			}
		}
	}
	
	@Override
	public void setAdsListener(AdsListener listener) {
		super.setAdsListener(listener);
		if(mContainer!=null && !mContainer.isEmpty()) {
			for (SingleRect rect : mContainer) {
				rect.setAdsListener(listener);
			}
		}
	}
	
	
	private boolean bInited = false;
	@Override
	protected void initBanner() {
		// The flag makes repeated preload() calls neither append the ids again nor restart the
		// timer. The handler must exist before the timer is armed, because the timer task posts
		// through it.
		if (!bInited) {
			initBannerIds();
			initReloadHandler();
			resetRefreshTimer(mRefreshInterval);
			bInited = true;
		}
	}

	@Override
	public void preload() {
		// Runs on the UI thread, so initialisation and the children's preload calls happen on one
		// thread.
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				initBanner();
				
				if (mContainer != null && !mContainer.isEmpty()) 
				{
					Iterator<SingleRect> iter = mContainer.iterator();
					while (iter.hasNext()) {
						SingleRect single = iter.next();
						single.preload();
					}
				}
				
			}
		});
	}

	@Override
	public void destory() {
		// remove ad from ad view
		remove();
		// release ads
		if (mContainer != null && !mContainer.isEmpty()) 
		{
			Iterator<SingleRect> iter = mContainer.iterator();
			while (iter.hasNext()) {
				com.common.android.ads.platform.multiple.SingleRect single = iter
						.next();
				single.destory();
			}
			mContainer.clear();
		}
		
		cancelRefreshTimer();
		if (mReloadHandler != null) {
			mReloadHandler.removeCallbacksAndMessages(null);
		}
		
		instance = null;
	}

	@Override
	public void remove() {

		if (mContainer != null && !mContainer.isEmpty()) 
		{
			Iterator<SingleRect> iter = mContainer.iterator();
			while (iter.hasNext()) {
				com.common.android.ads.platform.multiple.SingleRect single = iter
						.next();
				if(single != null){
					single.removeFromParent();
				}
			}
		}
	}
	
	private boolean isContainerListAviable(){
		return !(mContainer == null || mContainer.isEmpty());
	}
	
	/**
	 * Refresh interval in milliseconds; resetRefreshTimer logs it divided by 1000, so it logs 10 s
	 * here.
	 */
	protected int mRefreshInterval = 10*1000;
	private Timer mRefreshTimer = null;
	
	private boolean needAutoShow = false;

	@Override
	public synchronized void showAdIn(int showNumber, int paddingDp, ViewGroup parent) {
		long startTime = System.currentTimeMillis();
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		AdsLog.d(context,TAG,"-----------------showAdIn start-----------------");
		if(!isContainerListAviable() || parent==null){
			AdsLog.d(context, TAG, "----showAdIn:Container list is empty or parent is null--");
			return;
		}
		List<SingleRect> currentShowList = new ArrayList<SingleRect>();
		List<SingleRect> previousShowedList = new ArrayList<SingleRect>();
		for (int i = 0; i < mContainer.size(); i++) {
			SingleRect rect = mContainer.get(i);
			if(!rect.isLoad() ||rect.isAdExpired()) {  //未载入或者广告过期则跳过，过期的标记为未展示
				if(rect.isAdExpired()) rect.setShowed(false);
				continue;
			}
			if(currentShowList.size() < showNumber) {
				rect.setShowed(true);
				rect.resetLoadedStatus();
				currentShowList.add(rect);
				previousShowedList.add(rect);
			}
		}
		for (int i = 0; i < mContainer.size(); i++) { //如果广告没够则使用重复的
			SingleRect rect = mContainer.get(i);
			if(!rect.isShowed() || isContainedInList(previousShowedList,rect)) {
				continue;
			}
			if(currentShowList.size() < showNumber) {
				currentShowList.add(rect);
				previousShowedList.add(rect);
			}
		}
		// The showing list is replaced only when something was selected; otherwise the views
		// already on screen stay as they are.
		if(!currentShowList.isEmpty()) {
			mShowingRects.clear();		
			for (SingleRect rect : currentShowList) {
				AdsLog.d(context, TAG, "prepared Ad_"+(rect.getIndex()+1)+" to show,ad id = "+rect.getAdUnitId());
				// A view can have only one parent, so each ad is detached before it is re-added.
				rect.removeFromParent();
				rect.showIn(parent,paddingDp);
				addToShowingList(rect);

			}
		}
		long endTime = System.currentTimeMillis();
		AdsLog.d(context, TAG, "-----------------showAdIn end!------time consumed:"+(endTime-startTime)+" ms");
	
	}
	
	private List<SingleRect> mShowingRects = new ArrayList<SingleRect>();//当前展示列表
	private List<SingleRect> mPreviousItemShowedRects = new ArrayList<SingleRect>();//上一个展示的列表
	
	private boolean isContainedInList(List<SingleRect> list,SingleRect rect) {
		return  list.contains(rect);
	}
	/**
	 * Keeps the list free of duplicates and ordered by index; MSG_REFRESH checks membership in
	 * this list to find the ads that are on screen.
	 */
	private void addToShowingList(SingleRect rect) {
		if(mShowingRects == null) mShowingRects = new ArrayList<SingleRect>();
		if(!isContainedInList(mShowingRects, rect))
			mShowingRects.add(rect);
		Collections.sort(mShowingRects, new Comparator<SingleRect>(){
			public int compare(SingleRect arg0, SingleRect arg1) {
				return arg0.getIndex() > arg1.getIndex()?1:-1;
			}
		});
	}
	private void addToPreviousItemShowedList(SingleRect rect) {
		if(mPreviousItemShowedRects == null) mPreviousItemShowedRects = new ArrayList<SingleRect>();
		if(!isContainedInList(mPreviousItemShowedRects, rect)) 
			mPreviousItemShowedRects.add(rect);
		Collections.sort(mPreviousItemShowedRects, new Comparator<SingleRect>(){
			public int compare(SingleRect arg0, SingleRect arg1) {
				return arg0.getIndex() > arg1.getIndex()?1:-1;
			}
		});
	}
	
	private int getAvailableAdsCount() {
		int count = 0;
		for (int i = 0; i < mContainer.size(); i++) {
			SingleRect rect = mContainer.get(i);
			if (rect.isLoad() && !rect.isAdExpired())
				count++;
		}
		return count;
	}
	
	private boolean isAllAdsHasShowed() {
		return mShowingRects.size() == mContainer.size();
	}
	
	private List<SingleRect> getAvailableList(){
		List<SingleRect> result = null;
		for (int i = 0; i < mContainer.size(); i++) {
			SingleRect rect = mContainer.get(i);
			if (rect.isLoad() && !rect.isAdExpired())
				result.add(rect);
		}
		return result;
	}

	@Override
	@Deprecated
	public View getAdView() {
		if(mLastBannerIndex<0)
		{
			mLastBannerIndex = getInitIndex();
		}
		
		return getNextRect(mLastBannerIndex);
	}
	
	private int mLastBannerIndex = -1;
	
	@Deprecated
	private SingleRect getNextRect(int index){
		if(index<0)
		{
			return null;
		}
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		
		if (mContainer != null && !mContainer.isEmpty())
		{
			int nextIndex = index;
			for (int i = 0; i < mContainer.size(); i++) 
			{
				if(nextIndex==mContainer.size()-1)
				{
					nextIndex = 0;
				}else
				{
					nextIndex = (index+i)%mContainer.size();
				}
				
				if(nextIndex != index)
				{
					SingleRect nextSR = mContainer.get(nextIndex);
					if(nextSR != null && nextSR.isLoad())
					{
						nextSR.removeFromParent();
						mLastBannerIndex = nextSR.getIndex();
						AdsLog.d(context, TAG, "Rect_"+(nextSR.getIndex()+1)+" Available,id = "+nextSR.getAdUnitId());
						return nextSR;
					}
				}
			}
			
			SingleRect sr = mContainer.get(index);
			
			if(sr != null){
				sr.removeFromParent();
				mLastBannerIndex = sr.getIndex();
				AdsLog.d(context, TAG, "Rect_"+(sr.getIndex()+1)+" Available,id = "+sr.getAdUnitId());
			}
			
			return sr;
		}
		return null;
	}
	

	@Override
	public List<View> getAdViews(int count) {
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		List<View> views = getAviableAdViews(count);
		if(views != null){
			mAdViews = views;
		}else {
			//将已添加进来的广告View移除
			if(context!=null) {			
				BaseApplication.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mAdViews != null && !mAdViews.isEmpty()) {
							for (View v : mAdViews) {
								// The list holds plain Views, so only SingleRect entries can be
								// detached this way.
								if(v instanceof SingleRect)
									((SingleRect)v).removeFromParent();
							}						
						}
					}
				});
			}
		}
		return mAdViews;
	}
	
	private List<View> mAdViews = new ArrayList<View>();

	/**
	 * Picks up to count loaded children in list order and detaches each one. It returns null for a
	 * negative count, an empty container or no loaded child; a count of 0 also ends in null,
	 * because the list stays empty.
	 */
	private List<View> getAviableAdViews(int count) {
		if(count<0)return null;
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (mContainer != null && !mContainer.isEmpty())
		{
			List<View> list = new ArrayList<View> ();
			for (int i = 0; i <   mContainer.size(); i++) 
			{
				SingleRect sr = mContainer.get(i);
				if(sr != null && sr.isLoad()&& list.size()<count)
				{
					sr.removeFromParent();
					list.add(sr);
					AdsLog.d(context, TAG, "Rect_"+(sr.getIndex()+1)+" Available,add to list,id = "+sr.getAdUnitId());
				}
			}
			if(!list.isEmpty()){
				return list;
			}
		}
		return null;
	}
	
	/**
	 * Returns the index of the first loaded child in list order, or -1 if none is loaded;
	 * getAdView treats -1 as nothing to show.
	 */
	private int getInitIndex(){
		if (mContainer != null && !mContainer.isEmpty())
		{
			Iterator<SingleRect> iter = mContainer.iterator();
			while (iter.hasNext()) {
				SingleRect sr = iter.next();
				if(sr.isLoad()){
					return sr.getIndex();
				}
			}
		}
		return -1;
	}
	
	@Override
	public boolean isLoad() {
		if (mContainer != null && !mContainer.isEmpty())
		{
			for (SingleRect sr : mContainer) 
			{
				if(sr.isLoad() && !sr.isAdExpired())
				{
					return true;
				}
			}
		}
		return super.isLoad();
	}
	
	@Override
	public void onRectViewDestory(Activity activity) {

	}

	@Override
	public void onRectViewPause(Activity activity) {
		if(mContainer==null || mContainer.isEmpty()) return;
		for (SingleRect sr : mContainer) {
			sr.pause();
		}
	}
	

	@Override
	public void onRectViewResume(Activity activity) {
		if(mContainer==null || mContainer.isEmpty()) return;
		for (SingleRect sr : mContainer) {
			sr.resume();
		}
	}


	@Override
	public void setLayout(FrameLayout.LayoutParams parms) {
		
	}
	
	
	// 刷新广告的handler标记
	private static final int MSG_REFRESH = 1024 * 128 + 1;
	private final int MSG_CHECK_VISIABLE = 1024 * 128 + 0;
	private Handler mHandler;

	
	/**
	 * Clearing the field lets resetRefreshTimer always start from a clean state.
	 */
	protected synchronized void cancelRefreshTimer()
	{
		if (mRefreshTimer != null) {
			mRefreshTimer.purge();
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
	}
	
	/**
	 * The task runs once rather than repeating; the MSG_REFRESH handler re-arms it, so refreshes
	 * are spaced one interval after each refresh is handled. The timer thread posts to the handler
	 * so the refresh runs on the main thread.
	 */
	protected synchronized void resetRefreshTimer(int interval)
	{
		cancelRefreshTimer();
		
		Context context = CustomActivityManager.getInstance()
				.getApplicationContext();
		AdsLog.d(context, TAG, "will try to refresh all ads after "
				+ (interval / 1000) + " s");
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mReloadHandler.sendEmptyMessage(MSG_REFRESH);
			}
		}, interval);
	}

	/**
	 * Created once and bound to the main looper, so message handling runs on the UI thread.
	 */
	private void initReloadHandler() 
	{
		if (null == mReloadHandler) {
			mReloadHandler = new Handler(Looper.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case MSG_REFRESH:
						// Ads on screen get their loaded flag reset so they reload while visible;
						// every child is then preloaded and the one-shot timer is re-armed.
						for (SingleRect rect : mContainer) {

							if (isContainedInList(mShowingRects, rect))//正在显示当中
							{
								rect.resetLoadedStatus();
								AdsLog.d(context, TAG, "Ad_"+(rect.getIndex()+1)+" is showing,prepare to refresh directly,ad id = "+rect.getAdUnitId());
							}
							rect.preload();
						}

						resetRefreshTimer(mRefreshInterval);
						break;
					default:
						break;
					}
				}
			};
			
		}
	}

	/**
	 * 父界面刷新对广告的处理
	 * @param holder
	 */
	@Override
	public void handleRecycle(RecyclerView.ViewHolder holder) {
	
		// A null holder is ignored, and so is an empty container.
		if(holder == null) return;
		
		long currentTime = System.currentTimeMillis();
		
		if(!isContainerListAviable())return;
		// Each child decides for itself how to react to the recycled holder.
		for (SingleRect rect : mContainer) {
			rect.handleRecycle(holder);
		}

	}

}
