/*
 * Lets the user edit one of the saved receiving addresses. reviseaddress_keep checks the four
 * fields, joins them into one string and starts sendAddressTask. That task submits the string, the
 * stored telephone and the slot number through APP_url off the UI thread. On a result of 1 the
 * string is stored in SharedPreferences under the key for that slot and the screen closes. The
 * fields no, res and receivingaddress are shared between the click handler and the task.
 */
package com.cynefen.justone.xianjunforandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.url.post.APP_url;

import java.io.IOException;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

public class ReviseAddress extends Activity {

	/**
	 * Slot index from the launching intent: "0", "1" and "2" map to local_receivingaddress1 to 3,
	 * and any other value is reported as a failure after the upload.
	 */
	private String no = null;
	private JSONObject res;
	private ProgressDialog pd;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	private EditText reviseaddress_phone, reviseaddress_receiver,
			reviseaddress_address1, reviseaddress_address2;
	private String receivingaddress = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviseaddress);

		sp = this.getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
		editor = sp.edit();

		no = getIntent().getStringExtra("no");
		init();
	}

	public void init() {
		reviseaddress_phone = (EditText) findViewById(R.id.reviseaddress_phone);
		reviseaddress_receiver = (EditText) findViewById(R.id.reviseaddress_receiver);
		reviseaddress_address1 = (EditText) findViewById(R.id.reviseaddress_address1);
		reviseaddress_address2 = (EditText) findViewById(R.id.reviseaddress_address2);
	}

	public void reviseaddress_back(View v) {
		finish();
	}

	public void reviseaddress_keep(View v) {
		// Fields are checked in the order phone, receiver, address1, address2, and only the first
		// empty one is reported; text of only spaces counts as filled.
		if (reviseaddress_phone.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "联系电话不能为空！",
					Toast.LENGTH_SHORT).show();
		} else if (reviseaddress_receiver.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "收货人不能为空！",
					Toast.LENGTH_SHORT).show();
		} else if (reviseaddress_address1.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "小区不能为空！",
					Toast.LENGTH_SHORT).show();
		} else if (reviseaddress_address2.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "门号不能为空！",
					Toast.LENGTH_SHORT).show();
		} else {
			pd = ProgressDialog.show(ReviseAddress.this, "", "正在保存...",
					true);
			// Example: address1 "A", address2 "101", receiver "R" and phone "555" give
			// "A--101--R--555".
			receivingaddress = reviseaddress_address1.getText().toString()
					+ "--" + reviseaddress_address2.getText().toString()
					+ "--" + reviseaddress_receiver.getText().toString()
					+ "--" + reviseaddress_phone.getText().toString();
			sendAddressTask();
		}
	}

	public void sendAddressTask() {
		AsyncTask<Void, Void, Void> mSendAddressTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				APP_url au = new APP_url();
				// Telephone read from the same preferences file, or an empty string when the key
				// is absent.
				au.setTelephone(sp.getString("local_telephone", ""));
				au.setReceivingaddress(receivingaddress);
				au.setNo(Integer.parseInt(no));

				try {
					// Any of the three caught exceptions is only logged and leaves res unassigned
					// here.
					res = au.receivingaddress();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void params) {
				// The dialog is dismissed first so it closes on every outcome, including a JSON
				// error below.
				pd.dismiss();
				try {
					if (res != null && res.getInt("result") == 1) {

						if (no.equals("0")) {
							editor.putString("local_receivingaddress1",
									receivingaddress);
							// commit writes synchronously, so the value is stored before the
							// activity finishes.
							editor.commit();
							Toast.makeText(getApplicationContext(), "保存成功！",
									Toast.LENGTH_SHORT).show();
							finish();
						} else if (no.equals("1")) {
							editor.putString("local_receivingaddress2",
									receivingaddress);
							editor.commit();
							Toast.makeText(getApplicationContext(), "保存成功！",
									Toast.LENGTH_SHORT).show();
							finish();
						} else if (no.equals("2")) {
							editor.putString("local_receivingaddress3",
									receivingaddress);
							editor.commit();
							Toast.makeText(getApplicationContext(), "保存成功！",
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(getApplicationContext(), "保存失败！",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					} else {
						// The screen stays open here, so the user can retry with the same input.
						Toast.makeText(getApplicationContext(), "保存失败！",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		};
		mSendAddressTask.execute();
	}
}
