/*
 * Drives the account screens through Robolectric against the server that AppTest starts: the
 * logged-out profile tab, login, registration, feedback, the profile page with its password change
 * and logout, and the address slots. Each test builds activities, fills fields and clicks, then
 * checks toasts, started activities, saved preferences and the server's answers to direct APP_url
 * requests. All tests in the class share one server, so data that one test registers stays for the
 * others; each test registers its own telephone, and none changes the common login's password.
 */
package com.example.xianjunforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cynefen.justone.xianjunforandroid.R;
import com.cynefen.justone.xianjunforandroid.ReviseAddress;
import com.ry.velrevel.model.MCreateUser;
import com.ry.velrevel.model.MFeedBack;
import com.ry.velrevel.model.MUserLogin;
import com.ry.velrevel.model.Mreceivingaddress;
import com.url.post.APP_url;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

	private static String started(Activity activity) {
		// getNextStartedActivity consumes the start it returns, so each call checks a start that
		// no earlier call has checked.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static JSONObject login(String telephone, String password) throws Exception {
		// A fresh APP_url, so that no values from an earlier request are sent along with the
		// login.
		APP_url au = new APP_url();
		au.setTelephone(telephone);
		au.setSignpassword(password);
		return au.login();
	}

	@Test
	public void meAsksForALoginFirst() {
		// Tab "4" of a new Main, built from its Intent, with nobody logged in.
		Myself me = openTab(Robolectric.buildActivity(Main.class).setup().get(), "4", Myself.class);
		assertEquals("未登录", text(me, R.id.myself_username));
		assertEquals(View.VISIBLE, me.findViewById(R.id.myself_login).getVisibility());
		// While nobody is logged in, the revise button and the receivingaddress and youhuiquan
		// handlers each start MUserLogin; myself_saoyisao only shows a toast.
		me.findViewById(R.id.myself_revise).performClick();
		waitForToast("请登录！");
		assertEquals(MUserLogin.class.getName(), started(me));
		me.myself_receivingaddress(null);
		assertEquals(MUserLogin.class.getName(), started(me));
		me.myself_youhuiquan(null);
		assertEquals(MUserLogin.class.getName(), started(me));
		me.myself_saoyisao(null);
		waitForToast("开发中，敬请期待！");
		// The first back press leaves the tab open, and only the second finishes it.
		me.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(me.isFinishing());
		me.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(me.isFinishing());
	}

	@Test
	public void loginChecksItsFieldsAndStoresTheProfile() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		MUserLogin login = Robolectric.buildActivity(MUserLogin.class).setup().get();
		// Each press comes with one more field filled in, and each gap gives its own toast; the
		// wrong password then gets a toast of its own.
		login.findViewById(R.id.muser_login_post).performClick(); // the layout's onClick
		waitForToast("请输入手机号码！");
		type(login, R.id.muser_login_telephone, "13800001234");
		login.findViewById(R.id.muser_login_post).performClick();
		waitForToast("请输入密码！");
		type(login, R.id.muser_login_signpassword, "wrong");
		login.findViewById(R.id.muser_login_post).performClick();
		waitForToast("msg密码错误");
		type(login, R.id.muser_login_signpassword, "123456");
		login.findViewById(R.id.muser_login_post).performClick();
		// After the server answers, the login finishes the screen, stores the status "1", the
		// profile and the first address slot in preferences, finishes the Main that was open and
		// starts a new one.
		waitFor("the login", () -> login.isFinishing());
		assertEquals("1", prefs().getString("local_login_status", ""));
		assertEquals("张三", prefs().getString("local_username", ""));
		assertEquals("0", prefs().getString("local_privilege", ""));
		assertEquals("玉林小区--3栋2单元--张三--13800001234", prefs().getString("local_receivingaddress1", ""));
		assertTrue(main.isFinishing());
		assertEquals(Main.class.getName(), started(login));

		// A new Main's profile tab now shows the telephone as the name and img_man as the avatar's
		// background.
		Myself me = openTab(Robolectric.buildActivity(Main.class).setup().get(), "4", Myself.class);
		assertEquals("13800001234", text(me, R.id.myself_username));
		assertEquals(R.drawable.img_man, shadowOf(me.findViewById(R.id.myself_revise).getBackground()).getCreatedFromResId());

		login.findViewById(R.id.muser_login_createuser).performClick();
		assertEquals(MCreateUser.class.getName(), started(login));
	}

	@Test
	public void registeringChecksEachFieldAndRefusesATakenTelephone() throws Exception {
		MCreateUser create = Robolectric.buildActivity(MCreateUser.class).setup().get();
		View finish = create.findViewById(R.id.mcreate_user_finish);
		// As with login, finish is pressed with one more field each time; the sex is item 1 of the
		// dialog.
		finish.performClick();
		waitForToast("请输入手机号码！");
		type(create, R.id.mcreate_user_phone, "13600000001");
		finish.performClick();
		waitForToast("请输入昵称！");
		type(create, R.id.mcreate_user_username, "赵六");
		finish.performClick();
		waitForToast("请输入密码！");
		type(create, R.id.mcreate_user_signpassword, "pw");
		finish.performClick();
		waitForToast("请选择性别！");
		create.findViewById(R.id.mcreate_user_sex).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("女", text(create, R.id.mcreate_user_sex));
		finish.performClick();
		waitForToast("注册成功！");
		// A direct login returns the chosen sex, which shows that the server stored it.
		assertTrue(create.isFinishing());
		assertEquals("女", login("13600000001", "pw").getString("sex"));

		// A second registration with the same telephone is refused with a toast, and the screen
		// stays open.
		MCreateUser again = Robolectric.buildActivity(MCreateUser.class).setup().get();
		type(again, R.id.mcreate_user_phone, "13600000001");
		type(again, R.id.mcreate_user_username, "赵六");
		type(again, R.id.mcreate_user_signpassword, "pw");
		again.findViewById(R.id.mcreate_user_sex).performClick();
		again.findViewById(R.id.mcreate_user_finish).performClick();
		waitForToast("msg该手机号已注册");
		assertFalse(again.isFinishing());
	}

	@Test
	public void feedbackNeedsALoginAndContent() {
		MFeedBack feedback = Robolectric.buildActivity(MFeedBack.class).setup().get();
		// Sending without a login shows a toast and starts MUserLogin; after logIn, an empty
		// message gets its own toast before a filled one succeeds.
		feedback.findViewById(R.id.mfeed_back_btn_fasong).performClick();
		waitForToast("请先登录！");
		assertEquals(MUserLogin.class.getName(), started(feedback));
		logIn("13800001234", "123456");
		feedback.findViewById(R.id.mfeed_back_btn_fasong).performClick();
		waitForToast("请输入反馈内容，谢谢！");
		type(feedback, R.id.mfeed_back_content, "希望多进些水果");
		feedback.findViewById(R.id.mfeed_back_btn_fasong).performClick();
		waitForToast("反馈成功，谢谢！");
	}

	@Test
	public void theProfileChangesThePasswordAndLogsOut() throws Exception {
		// One APP_url registers the user and then saves address slot 0; because it keeps its
		// values, the second request also carries the telephone and the other fields set for the
		// first.
		APP_url au = new APP_url();
		au.setTelephone("13500000001");
		au.setUsername("孙七");
		au.setSignpassword("123456");
		au.setSex("男");
		au.createuser();
		au.setReceivingaddress("春熙小区--2栋--孙七--13500000001");
		au.setNo(0);
		au.receivingaddress();
		logIn("13500000001", "123456");
		GeRenXinXi profile = Robolectric.buildActivity(GeRenXinXi.class).setup().get();
		assertEquals("13500000001", text(profile, R.id.ge_ren_xin_xi_telephone));
		assertEquals("孙七", text(profile, R.id.ge_ren_xin_xi_username));
		assertEquals("春熙小区--2栋--孙七--13500000001", text(profile, R.id.ge_ren_xin_xi_receivingaddress));
		// The password fields stay hidden until the revise button shows them, and confirming with
		// no new password gets a toast.
		assertEquals(View.GONE, profile.findViewById(R.id.linearlayout_password).getVisibility());
		profile.findViewById(R.id.ge_ren_xin_xi_xiugai).performClick();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.linearlayout_password).getVisibility());
		profile.findViewById(R.id.ge_ren_xin_xi_queren).performClick();
		waitForToast("请输入新密码！");
		type(profile, R.id.ge_ren_xin_xi_newpassword, "654321");
		profile.findViewById(R.id.ge_ren_xin_xi_queren).performClick();
		waitForToast("修改成功！");
		assertTrue(profile.isFinishing());
		// Direct logins give result 1 with the new password and 0 with the old one.
		assertEquals(1, login("13500000001", "654321").getInt("result"));
		assertEquals(0, login("13500000001", "123456").getInt("result"));

		GeRenXinXi again = Robolectric.buildActivity(GeRenXinXi.class).setup().get();
		// A non-empty order_content is set first, so that the logout can be seen to reset it to
		// "[]".
		prefs().edit().putString("order_content", "[{\"commodity_id\":\"101\"}]").commit();
		again.ge_ren_xin_xi_zhuxiao(null);
		assertEquals("0", prefs().getString("local_login_status", ""));
		assertEquals("[]", prefs().getString("order_content", ""));
		// The default "x" is not returned, so the logout keeps this key and sets it to an empty
		// string instead of removing it.
		assertEquals("", prefs().getString("local_receivingaddress1", "x"));
	}

	@Test
	public void addressSlotsAreAddedAndSaved() throws Exception {
		logIn("13800001234", "123456");
		ActivityController<Mreceivingaddress> screen = Robolectric.buildActivity(Mreceivingaddress.class).setup();
		Mreceivingaddress addresses = screen.get();
		// The known user has slot 1 filled and slot 2 empty, with different button labels;
		// pressing slot 2 passes no "1", the zero-based slot number, which also names
		// local_receivingaddress2 and index 1 on the server.
		assertEquals("修改", text(addresses, R.id.mreceivingaddress_revise1));
		assertEquals("添加", text(addresses, R.id.mreceivingaddress_revise2));
		addresses.findViewById(R.id.mreceivingaddress_revise2).performClick();
		Intent intent = shadowOf(addresses).getNextStartedActivity();
		assertEquals("1", intent.getStringExtra("no"));

		ReviseAddress revise = Robolectric.buildActivity(ReviseAddress.class, intent).setup().get();
		// Each save with fields missing gets a toast for the first gap; with all four fields
		// filled, the value joins address1, address2, receiver and phone with "--", in that order.
		revise.reviseaddress_keep(null);
		waitForToast("联系电话不能为空！");
		type(revise, R.id.reviseaddress_phone, "13800001234");
		type(revise, R.id.reviseaddress_receiver, "张三");
		type(revise, R.id.reviseaddress_address1, "玉林小区");
		revise.reviseaddress_keep(null);
		waitForToast("门号不能为空！");
		type(revise, R.id.reviseaddress_address2, "5栋1单元");
		revise.reviseaddress_keep(null);
		waitForToast("保存成功！");
		assertEquals("玉林小区--5栋1单元--张三--13800001234", prefs().getString("local_receivingaddress2", ""));
		assertEquals("玉林小区--5栋1单元--张三--13800001234",
				login("13800001234", "123456").getJSONArray("address").getJSONObject(1).getString("address"));

		// Pausing and resuming reads the slots again, so slot 2's button now shows the label of a
		// filled slot.
		screen.pause().resume();
		assertEquals("修改", text(addresses, R.id.mreceivingaddress_revise2));
	}

	@Test
	public void myAddressPageShowsItsLayout() {
		WoDeDiZhi page = Robolectric.buildActivity(WoDeDiZhi.class).setup().get();
		assertTrue(page.findViewById(android.R.id.content).isShown());
	}
}
