package th.nw.MuayTHcomic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String READER = "reader@example.com";

	private static EditText edit(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		e.setText(text);
		return e;
	}

	private static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for the server's answer: the loading dialog opened by message 0 is hidden again by the parse end. */
	private static void answered(BaseDialogActivity a) {
		Host.waitFor(() -> a.progressDialong() != null && !a.progressDialong().isShowing() || a.isFinishing());
	}

	private static LoginActivity signInScreen() {
		MyAccountActivity account = Host.start(MyAccountActivity.class);
		assertTrue(account.isFinishing());
		return Host.follow(account, LoginActivity.class);
	}

	@Test
	public void signInFromMyAccountThenShowsTheEmail() {
		LoginActivity login = signInScreen();
		edit(login, R.id.login_edt_email, READER);
		edit(login, R.id.login_edt_password, "wrong12");
		click(login, R.id.login_btn_sign_in);
		answered(login);
		assertEquals("Wrong email or password.", error(login, R.id.login_edt_email));
		assertEquals("Wrong email or password.", error(login, R.id.login_edt_password));
		assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(SessionManager.isLoggedIn(login));

		edit(login, R.id.login_edt_password, "secret12");
		click(login, R.id.login_btn_sign_in);
		Host.waitFor(login::isFinishing);
		assertTrue(SessionManager.isLoggedIn(login));
		MyAccountActivity account = Host.start(MyAccountActivity.class);
		assertFalse(account.isFinishing());
		assertEquals("Account: " + READER, ((Button) account.findViewById(R.id.my_acc_btn_account)).getText().toString());
	}

	@Test
	public void signInFormChecks() {
		LoginActivity login = signInScreen();
		click(login, R.id.login_btn_sign_in);
		assertEquals("This field is required", error(login, R.id.login_edt_email));
		assertEquals("This field is required", error(login, R.id.login_edt_password));
		edit(login, R.id.login_edt_email, "no-at-sign");
		edit(login, R.id.login_edt_password, "abc");
		click(login, R.id.login_btn_sign_in);
		assertEquals("This e-mail address is invalid", error(login, R.id.login_edt_email));
		assertEquals("This password is too short or does not match", error(login, R.id.login_edt_password));
		Host.settle();
		assertNull(login.progressDialong());
	}

	@Test
	public void createAccountThroughPolicyThenSignedInAtHome() throws Exception {
		LoginActivity login = signInScreen();
		click(login, R.id.login_btn_create_account);
		PolicyActivity policy = Host.follow(login, PolicyActivity.class);
		click(policy, R.id.policy_btn_agree);
		CreateAccountActivity create = Host.follow(policy, CreateAccountActivity.class);

		click(create, R.id.cre_acc_btn_submit);
		assertEquals("This field is required", error(create, R.id.cre_acc_edt_email));
		assertEquals("This field is required", error(create, R.id.cre_acc_edt_password));
		assertEquals("This field is required", error(create, R.id.cre_acc_edt_verify));
		String email = "c" + System.nanoTime() + "@example.com";
		edit(create, R.id.cre_acc_edt_email, "c-at-example.com");
		edit(create, R.id.cre_acc_edt_password, "abc");
		edit(create, R.id.cre_acc_edt_verify, "abc");
		click(create, R.id.cre_acc_btn_submit);
		assertEquals("This e-mail address is invalid", error(create, R.id.cre_acc_edt_email));
		assertEquals("This password is too short or does not match", error(create, R.id.cre_acc_edt_password));
		edit(create, R.id.cre_acc_edt_email, email);
		edit(create, R.id.cre_acc_edt_password, "pa&ss+1234");
		edit(create, R.id.cre_acc_edt_verify, "pass9999");
		click(create, R.id.cre_acc_btn_submit);
		assertNull(error(create, R.id.cre_acc_edt_password));
		assertEquals("This password is too short or does not match", error(create, R.id.cre_acc_edt_verify));
		Host.settle();
		assertNull(create.progressDialong());

		edit(create, R.id.cre_acc_edt_verify, "pa&ss+1234");
		click(create, R.id.cre_acc_btn_submit);
		Host.waitFor(create::isFinishing);
		// the form is encoded: & and + reach the server as part of the password
		assertTrue(Host.server(BookTest.API + "login/email/" + email + "/password/pa%26ss%2B1234").contains("success"));
		assertTrue(SessionManager.isLoggedIn(create));
		assertEquals(email, SessionManager.getEmail(create));
		Intent home = shadowOf(create).getNextStartedActivity();
		assertEquals(FeaturedActivity.class.getName(), home.getComponent().getClassName());

		CreateAccountActivity again = Host.start(CreateAccountActivity.class);
		edit(again, R.id.cre_acc_edt_email, email);
		edit(again, R.id.cre_acc_edt_password, "pass1234");
		edit(again, R.id.cre_acc_edt_verify, "pass1234");
		click(again, R.id.cre_acc_btn_submit);
		answered(again);
		assertFalse(again.isFinishing());
		assertEquals("This email is already registered.", error(again, R.id.cre_acc_edt_email));
	}

	@Test
	public void forgotPasswordSendsCodeThenWrongCodeIsRefused() {
		LoginActivity login = signInScreen();
		edit(login, R.id.login_edt_email, READER);
		click(login, R.id.login_btn_forgot_password);
		ForgotPasswordActivity forgot = Host.follow(login, ForgotPasswordActivity.class);
		EditText email = (EditText) forgot.findViewById(R.id.send_code_edt_email);
		assertEquals(READER, email.getText().toString());

		email.setText("");
		click(forgot, R.id.send_code_btn_submit);
		assertEquals("This field is required", email.getError().toString());
		email.setText("reader.example.com");
		click(forgot, R.id.send_code_btn_submit);
		assertEquals("This e-mail address is invalid", email.getError().toString());
		email.setText("nobody@example.com");
		click(forgot, R.id.send_code_btn_submit);
		Host.waitFor(() -> "Email not found.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(forgot.findViewById(R.id.forgot_layout_send_code).isShown());
		assertFalse(forgot.findViewById(R.id.forgot_layout_confirm_password).isShown());
		email.setText(READER);
		click(forgot, R.id.send_code_btn_submit);
		Host.waitFor(() -> forgot.findViewById(R.id.forgot_layout_confirm_password).isShown());
		assertFalse(forgot.findViewById(R.id.forgot_layout_send_code).isShown());

		click(forgot, R.id.con_pass_btn_submit);
		assertEquals("This field is required", error(forgot, R.id.con_pass_edt_new_password));
		edit(forgot, R.id.con_pass_edt_new_password, "newpass1");
		click(forgot, R.id.con_pass_btn_submit);
		assertEquals("This field is required", error(forgot, R.id.con_pass_edt_confirm_password));
		edit(forgot, R.id.con_pass_edt_confirm_password, "newpass1");
		click(forgot, R.id.con_pass_btn_submit);
		assertEquals("This field is required", error(forgot, R.id.con_pass_edt_code));
		edit(forgot, R.id.con_pass_edt_code, "wrong");
		edit(forgot, R.id.con_pass_edt_confirm_password, "newpass2");
		edit(forgot, R.id.con_pass_edt_new_password, "newpass1").setError(null);
		click(forgot, R.id.con_pass_btn_submit);
		assertEquals("This field is required", error(forgot, R.id.con_pass_edt_new_password));
		Host.settle();
		assertNull(forgot.progressDialong());
		edit(forgot, R.id.con_pass_edt_confirm_password, "newpass1");
		click(forgot, R.id.con_pass_btn_submit);
		answered(forgot);
		assertFalse(forgot.isFinishing());
		assertEquals("Invalid code.", error(forgot, R.id.con_pass_edt_code));
		assertEquals("Invalid code.", error(forgot, R.id.con_pass_edt_new_password));
	}

	@Test
	public void myAccountSignOut() {
		SessionManager.createLoginSession(RuntimeEnvironment.getApplication(), READER, "secret12");
		MyAccountActivity account = Host.start(MyAccountActivity.class);
		Button button = (Button) account.findViewById(R.id.my_acc_btn_account);
		assertEquals("Account: " + READER, button.getText().toString());

		button.performClick();
		Dialog dialog = Information.getInstanceDialog(account);
		assertEquals("Do you want to sign out?", Host.texts(dialog.findViewById(R.id.txt_message)).get(0));
		dialog.findViewById(R.id.btn_02).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(SessionManager.isLoggedIn(account));

		button.performClick();
		Information.getInstanceDialog(account).findViewById(R.id.btn_01).performClick();
		assertFalse(SessionManager.isLoggedIn(account));
		assertTrue(account.isFinishing());
	}
}
