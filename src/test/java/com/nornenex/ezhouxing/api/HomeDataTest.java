package com.nornenex.ezhouxing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.nornenex.ezhouxing.StandIn;
import com.nornenex.ezhouxing.bean.HomeData;
import com.nornenex.ezhouxing.bean.RecordList;
import com.nornenex.ezhouxing.net.HttpCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeDataTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void pointAtStandIn() {
		StandIn.server();
		UserAccountManager.getInstance(context).token = null;
	}

	@Test
	public void homeDataComesBackParsedFromTheServer() throws Exception {
		final HomeData[] got = new HomeData[1];
		AppApi.getInstance(context).loadHomeData(new HttpCallback<HomeData>() {
			@Override
			public void onSuccess(HomeData data) {
				got[0] = data;
			}

			@Override
			public void onFailure(String code, String message) {
				fail(code + " " + message);
			}
		});
		StandIn.await(() -> got[0] != null);
		assertEquals("稳盈计划A101", got[0].borrows.get(0).getTitle());
		assertEquals("新手福利", got[0].banners.get(0).getTitle());
		assertEquals("平台系统升级公告", got[0].bulletins.get(0).getTitle());
		assertEquals("", UserAccountManager.getInstance(context).token);
	}

	@Test
	public void inviteListWithoutLoginFailsWithTheServersText() throws Exception {
		final String[] got = new String[1];
		HomeApi.getInstance(context).loadInviteList(new HttpCallback<RecordList>() {
			@Override
			public void onSuccess(RecordList data) {
				fail("succeeded without login");
			}

			@Override
			public void onFailure(String code, String message) {
				got[0] = message;
			}
		});
		StandIn.await(() -> got[0] != null);
		assertEquals("获取数据失败！请先登录", got[0]);
	}
}
