/*
 * Shows a home screen: a loading view first, then, from loadHomeData's callback, a banner
 * carousel, a pager of borrow items with arrow buttons, and a vertically scrolling bulletin strip.
 * All of these live in contentContainer, which is swapped into the base fragment's content layout.
 * onCreateView calls loadHomeData before it looks up the views that showBorrows, showBanners and
 * showBulletins use, so the code relies on the callback arriving later. Bulletin scrolling is
 * driven by a daemon Timer posting to a main-looper Handler, and onDestroyView stops both. A
 * successful load also runs auto-login, which posts IntHolder(4001) on success.
 */
package com.nornenex.ezhouxing.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.api.AppApi;
import com.nornenex.ezhouxing.api.UserAccountManager;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.bean.Banner;
import com.nornenex.ezhouxing.bean.Borrow;
import com.nornenex.ezhouxing.bean.Bulletin;
import com.nornenex.ezhouxing.bean.HomeData;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.HttpCallback;
import com.nornenex.ezhouxing.ui.view.CircleProgressView;
import com.nornenex.ezhouxing.ui.view.MyScrollViewPager;
import com.nornenex.ezhouxing.util.DialogUtil;
import com.nornenex.ezhouxing.util.ImageLoaderUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BaseFragment
{
	/**
	 * Inflated in each onCreateView and kept detached until data arrives; it is then added to the
	 * content layout, or the failure view is added instead.
	 */
	private ViewGroup contentContainer;

	/**
	 * 顶部轮播
	 */
	private MyScrollViewPager bannerPager;
	private LinearLayout dotsLayout;
	private List<View> bannerViews;

	/**
	 * 借款项目
	 */
	private ViewPager borrowPager;
	/**
	 * Each arrow moves the borrow pager by one page; showBorrows and its page listener set their
	 * visibility.
	 */
	private ImageView leftArrow, rightArrow;

	/**
	 * 新闻跑马灯
	 */
	private TextView bulletinView = null;
	/**
	 * Two TextViews alternate: bulletinView is the line on screen and bulletinNextView the
	 * incoming one, while bulletinSwapView only holds a reference during the swap.
	 */
	private TextView bulletinSwapView = null;
	private TextView bulletinNextView = null;
	/**
	 * Index of the next bulletin to show. It is 1 after the first title is placed, and the handler
	 * resets it to 0 once it reaches the list size.
	 */
	private int bulletinIndex = 0;
	private Handler marqueeHandler;
	private Timer timer;
	private LinearLayout headNewsLayout;

	/**
	 * Inflates one pager page for a borrow and fills its texts. It wires the invest button to a
	 * login-gated action carrying the id and pay type, and the info area to a detail action
	 * carrying the id. isFavorite picks blue text, ring and tip; otherwise dataColor with an
	 * orange tip is used.
	 */
	private View createBorrowView(boolean isFavorite, final Borrow borrow)
	{
		View borrowView = LayoutInflater.from(getContext()).inflate(R.layout.item_borrow_info, null);
		borrowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		CircleProgressView progressRing = (CircleProgressView) borrowView.findViewById(R.id.ivMainContent);
		progressRing.setLineStrokeWidth(5);

		TextView interest = (TextView) borrowView.findViewById(R.id.tvInterest);
		TextView interestFloat = (TextView) borrowView.findViewById(R.id.tvInterestFloat);
		TextView progress = (TextView) borrowView.findViewById(R.id.tvProgress);
		ImageView progressTip = (ImageView) borrowView.findViewById(R.id.ivProgressTip);
		TextView lockTime = (TextView) borrowView.findViewById(R.id.tvLockTime);
		TextView lockTimeNext = (TextView) borrowView.findViewById(R.id.tvLockTimeNext);
		TextView leftMoney = (TextView) borrowView.findViewById(R.id.tvLeftMoney);
		TextView actDesc = (TextView) borrowView.findViewById(R.id.tvFreshText);
		TextView mainTitle = (TextView) borrowView.findViewById(R.id.tvBorrowName);
		ImageView ivShowNewFresh = (ImageView) borrowView.findViewById(R.id.ivShowNewFresh);
		RelativeLayout borrowInfoLayout = (RelativeLayout) borrowView.findViewById(R.id.rlBorrowInfo);
		Button btnInvest = (Button) borrowView.findViewById(R.id.btnInvestment);
		btnInvest.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Action investAction = new Action(34);
				investAction.arg3 = borrow.getId();
				investAction.arg4 = borrow.getPayType();
				startActionIfLoggedIn(investAction, getResources().getString(R.string.title_finance_confirm), true);
			}
		});
		borrowInfoLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Action action = new Action(29);
				action.arg3 = borrow.getId();
				startActionWithTitleRes(action, R.string.title_finance_detail);
			}
		});

		mainTitle.setText(borrow.getTitle());
		progressRing.setIsClockWise(true);
		// The ring receives the truncated value, so a progress bar of 99.6 draws 99 while the
		// check below still leaves the button enabled.
		progressRing.setProgress((int) borrow.getProgressBar());
		progress.setText(borrow.getProgress() + "%");
		interest.setText(borrow.getIntrest());
		interestFloat.setText(borrow.getIntrestFloat() + "%");
		lockTime.setText(borrow.getLockTime());
		lockTimeNext.setText(borrow.getTermType());
		leftMoney.setText("￥" + borrow.getNeed());
		actDesc.setText(borrow.getActDesc());

		// A progress bar of 100.0 or more, or an expired borrow, greys out and disables the button
		// and shows the completed text; otherwise the button keeps its layout state.
		if (borrow.getProgressBar() >= 100 || borrow.isExpire())
		{
			btnInvest.setBackgroundResource(R.drawable.generic_btn_unenabled);
			btnInvest.setEnabled(false);
			btnInvest.setText(R.string.finance_invest_complete);
		}
		ImageLoaderUtil.getInstance().displayImage(borrow.getActImageUrl(), ivShowNewFresh);

		int color;
		if (isFavorite)
		{
			color = getContext().getResources().getColor(R.color.fragment_text_blue);
			progressTip.setBackgroundResource(R.drawable.borrow_process_blue_shape);
		}
		else
		{
			color = getContext().getResources().getColor(R.color.dataColor);
			progressTip.setBackgroundResource(R.drawable.borrow_process_orange_shape);
		}
		progressRing.setProgressColor(color);
		interest.setTextColor(color);
		interestFloat.setTextColor(color);
		mainTitle.setTextColor(color);
		return borrowView;
	}

	public static HomeFragment newInstance()
	{
		return new HomeFragment();
	}

	/**
	 * A null or empty list hides the whole news row and starts no timer; otherwise the first title
	 * is placed at once and a timer swaps titles every 4 s.
	 */
	private void showBulletins(final List<Bulletin> bulletins)
	{
		if (bulletins == null || bulletins.isEmpty())
		{
			headNewsLayout.setVisibility(View.GONE);
			return;
		}
		else
			headNewsLayout.setVisibility(View.VISIBLE);

		final LinearLayout bulletinContainer = (LinearLayout) contentContainer.findViewById(R.id.llBenefitAdContent);
		// The handler runs on the main looper, so ticks posted from the Timer thread do their view
		// work on the UI thread. Each tick slides the current line up by its own height over 200
		// ms. When that animation ends, the handler clears the container, slides the next title in
		// from below, advances the index and swaps the two views.
		marqueeHandler = new Handler(Looper.getMainLooper())
		{

			@Override
			public void handleMessage(Message msg)
			{
				// Wrapping happens before reading. With 3 bulletins, ticks show indexes 1 and 2,
				// then the index reaches 3 and is reset to 0. With a single bulletin, the index is
				// 1, so it resets and the same title slides in again on each tick.
				if (bulletinIndex >= bulletins.size())
					bulletinIndex = 0;
				Animation outAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
				outAnim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						bulletinContainer.removeAllViews();
						Animation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						inAnim.setDuration(200);
						inAnim.setFillAfter(true);
						// The index is captured so that a click opens the bulletin shown at that
						// moment, not whatever bulletinIndex holds later.
						final int shownIndex = bulletinIndex;
						bulletinNextView.setText(bulletins.get(shownIndex).getTitle());
						bulletinNextView.startAnimation(inAnim);
						bulletinNextView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Action action = new Action(1001);
								String url = bulletins.get(shownIndex).getValue();
								action.obj = url;
								action.arg4 = "公告详情";
								// An empty URL ends the click with no action. Here the URL travels
								// in obj, unlike the arg3 used by banners and the help centre.
								if (TextUtils.isEmpty(url))
									return;
								startAction(action);
							}
						});
						// The earlier removeAllViews detached the recycled view, so adding it
						// again does not fail because it already has a parent.
						bulletinContainer.addView(bulletinNextView);
						// 让下面的滚动式的数组下标加1；
						bulletinIndex++;
						bulletinSwapView = bulletinView;
						bulletinView = bulletinNextView;
						bulletinNextView = bulletinSwapView;
					}
				});
				outAnim.setDuration(200);
				outAnim.setFillAfter(true);
				bulletinView.startAnimation(outAnim);
			}
		};

		bulletinView = new TextView(getContext());
		bulletinView.setSingleLine(true);
		bulletinView.setEllipsize(TextUtils.TruncateAt.END);
		bulletinNextView = new TextView(getContext());
		bulletinNextView.setSingleLine(true);
		bulletinNextView.setEllipsize(TextUtils.TruncateAt.END);
		int color = Color.parseColor("#a1aaa8");
		bulletinView.setTextColor(color);
		bulletinNextView.setTextColor(color);
		// The first title is shown immediately, and its own click handler only shows a toast of
		// the title instead of opening the URL.
		bulletinView.setText(bulletins.get(0).getTitle());

		bulletinView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogUtil.showToast(getContext(), bulletins.get(0).getTitle());
			}
		});
		bulletinContainer.addView(bulletinView);
		bulletinIndex++;

		// MARK 轮播自定时器
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				// Message code 1 matches the removeMessages(1) call in onDestroyView.
				marqueeHandler.sendEmptyMessage(1);
			}
		};
		// Daemon timer with a 0 ms first delay: the first swap is requested immediately, from the
		// timer thread. The handler does the view work, the swap included, on the main thread.
		timer = new Timer(true);
		timer.schedule(task, 0, 4000); // 延时0ms后执行，4000ms执行一次
	}

	/**
	 * Moves one page and does nothing at either end; for example, with 3 pages at item 2, pressing
	 * right leaves the pager unchanged.
	 */
	private void switchBorrowPage(boolean isLeft)
	{
		int item = borrowPager.getCurrentItem();
		if (isLeft)
		{
			if (item > 0)
				item--;
			else
				return;
		}
		else
		{
			// The count comes from the adapter that showBorrows installs.
			if (item < borrowPager.getAdapter().getCount() - 1)
				item++;
			else
				return;
		}

		borrowPager.setCurrentItem(item);
	}

	private void loadHomeData()
	{
		AppApi.getInstance(getContext()).loadHomeData(new HttpCallback<HomeData>()
		{

			@Override
			public void onSuccess(HomeData homeData)
			{
				// Missing or empty borrows are treated as a failure with code "-2", so banners and
				// bulletins are not shown either.
				if (homeData == null || homeData.borrows == null || homeData.borrows.isEmpty())
				{
					onFailure("-2", "暂无推荐数据！");
					return;
				}
				postRefreshEvent();
				showBorrows(homeData.borrows);
				showBanners(homeData.banners);
				showBulletins(homeData.bulletins);
				// Only the content container is attached once all parts are filled, replacing the
				// loading view.
				getContentLayout().removeAllViews();
				getContentLayout().addView(contentContainer);
			}

			@Override
			public void onFailure(String errorNo, String strMsg)
			{
				getContentLayout().removeAllViews();
				getContentLayout().addView(createFailureView());
			}
		});
	}

	/**
	 * Builds one full-size image per banner; a tap opens the banner's link URL through an action
	 * in arg3. The pager rotates every 4000 ms and updates dots in dotsLayout using the focused
	 * and normal drawables.
	 */
	private void showBanners(final List<Banner> banners)
	{

		bannerViews = new ArrayList<View>();
		for (int i = 0; i < banners.size(); i++)
		{
			ImageView ivBanner = new ImageView(getContext());
			ivBanner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			final Banner banner = banners.get(i);
			ivBanner.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					Action action = new Action(1001);
					action.arg3 = banner.getLinkUrl();
					startAction(action);
				}
			});
			ImageLoaderUtil.getInstance().displayImage(banner.getImgUrl(), ivBanner);
			ivBanner.setScaleType(ImageView.ScaleType.FIT_XY);
			bannerViews.add(ivBanner);
		}
		bannerPager.setupBanner(getContext(), bannerViews, 4000, dotsLayout, R.layout.ad_bottom_item, R.id.ad_item_v, R.drawable.dot_focused,
				R.drawable.dot_normal);
	}

	private void showBorrows(final List<Borrow> borrows)
	{
		if (borrows == null || borrows.isEmpty())
		{
			return;
		}

		final List<View> views = new ArrayList<View>();
		// 只有一页 将无法滑动 导致左右两个按钮均不用显示
		if (borrows.size() == 1)
		{
			views.add(createBorrowView(true, borrows.get(0)));
			// 设置按钮不显示
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
		}
		else
		{
			int index = 0;
			for (Borrow borrow : borrows)
			{
				// Pages alternate by position: with 3 items, 0 is orange, 1 is blue and 2 is
				// orange again.
				views.add(createBorrowView(index++ % 2 == 1, borrow));
			}
		}
		borrowPager.setAdapter(new MyPagerAdapter(views));
		borrowPager.setCurrentItem(0);
		// The pager starts at page 0, so only the left arrow is hidden here; the right arrow keeps
		// its current state.
		leftArrow.setVisibility(View.INVISIBLE);
		borrowPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				// With two pages, position 0 hits the first branch and position 1 the second, so
				// both arrows are never shown at once.
				if (position <= 0)
				{
					leftArrow.setVisibility(View.INVISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
				}
				else if (position >= views.size() - 1)
				{
					leftArrow.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.INVISIBLE);
				}
				else
				{
					leftArrow.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			public void onPageScrollStateChanged(int arg0)
			{
			}
		});
	}

	/**
	 * Runs auto-login and, on success only, posts IntHolder(4001) on the default EventBus; a
	 * failure is ignored.
	 */
	private void postRefreshEvent()
	{
		UserAccountManager.getInstance(getContext()).autoLogin(getContext(), new HttpCallback()
		{

			@Override
			public void onSuccess(Object obj)
			{
				EventBus.getDefault().post(new IntHolder(4001));
			}

			@Override
			public void onFailure(String errorNo, String strMsg)
			{
			}
		});
	}

	/**
	 * Pages over a fixed list of views, each view being its own key. instantiateItem adds the view
	 * to the pager and returns it, which is why isViewFromObject compares identity, and
	 * destroyItem removes the same view by position.
	 */
	public class MyPagerAdapter extends PagerAdapter
	{
		public List<View> views;

		public MyPagerAdapter(List<View> views)
		{
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public int getCount()
		{
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The container is inflated without a parent, so its root layout params apply only once it
		// is added to the content layout.
		contentContainer = (ViewGroup) inflater.inflate(R.layout.fragment_home, null);
		getContentLayout().addView(createLoadingView());
		// 加载首页显示的数据
		loadHomeData();
		bannerPager = (MyScrollViewPager) contentContainer.findViewById(R.id.ivBanner);
		borrowPager = (ViewPager) contentContainer.findViewById(R.id.vpBorrowInfo);
		dotsLayout = (LinearLayout) contentContainer.findViewById(R.id.llDot);
		headNewsLayout = (LinearLayout) contentContainer.findViewById(R.id.llHeadNews);

		leftArrow = (ImageView) contentContainer.findViewById(R.id.ivBorrowLeft);
		leftArrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchBorrowPage(true);
			}
		});
		rightArrow = (ImageView) contentContainer.findViewById(R.id.ivBorrowRight);
		rightArrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchBorrowPage(false);
			}
		});
		// Returns the base fragment's content layout rather than contentContainer; it holds the
		// loading view until the callback swaps it.
		return contentLayout;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The strip of this view stops; a new view starts its own when its data loads.
		if (timer != null)
		{
			timer.cancel();
			// Cancelling stops future ticks, and removeMessages drops ticks already queued on the
			// main looper that would otherwise still animate the old views.
			marqueeHandler.removeMessages(1);
		}
	}

}
