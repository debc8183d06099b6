/*
 * Hosts the app's four-tab shell and its self-update check. onCreate resets the cart entries in
 * the preferences file SP_JUSTONE, fills in defaults for area and privilege, and picks the third
 * tab by privilege. It then either starts the update check or waits for a network connection. The
 * check reads an XML description from the update server on a worker thread and posts a result code
 * to handler, which runs on the UI thread and may offer an upgrade dialog; accepting it downloads
 * the APK, compares its signatures with the installed package and hands it to the system
 * installer. When no area has been chosen, a full-screen start panel is laid over the tabs.
 */
package com.example.xianjunforandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.update.util.DownLoadManager;
import com.update.util.UpdataInfo;
import com.velrevel.tool.ConnectionDetector;
import com.cynefen.justone.xianjunforandroid.QinShi;
import com.cynefen.justone.xianjunforandroid.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class Main extends TabActivity implements TabHost.OnTabChangeListener {

	TabHost tab;
	/**
	 * Myself opens the same preferences file by name, so both activities read and write one set of
	 * keys.
	 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * Only ever holds an empty array; it is used to produce the string written to the order keys.
	 */
	private JSONArray order_content;
	/**
	 * Set at the end of onCreate, after the tabs exist; onDestroy does not clear it.
	 */
	public static  Main _instance=null;
	public  View v_bootinterface;
	
	/**
	 * Holds only the network-wait dialog; runnable_checknet closes it once a connection appears.
	 * downLoadApk uses a separate local dialog.
	 */
	private ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		sp = getSharedPreferences("SP_JUSTONE", MODE_PRIVATE);
		editor = sp.edit();
		
		// An empty JSONArray prints as "[]", so on every launch each order key becomes "[]" and
		// both totals become 0, discarding any cart from an earlier run.
		order_content=new JSONArray();
		editor.putString("order_content1", order_content.toString());
		editor.putString("order_content", order_content.toString());
		editor.putString("order_content_all", order_content.toString());
		editor.putFloat("total_price", 0);
		editor.putString("qinshi_order_content", order_content.toString());
		editor.putFloat("total_price_for_qinshi", 0);
		editor.commit();
		
		// A missing or empty area id is stored as "None", and that value is what makes
		// setBootInterface run at the end of onCreate.
		if(sp.getString("local_quyuid", "").length()==0){
			editor.putString("local_quyuid", "None");
			editor.commit();
			
		}
		
		tab = (TabHost)findViewById(android.R.id.tabhost);
		tab.setup();

		// A privilege stored as the text "null" or missing is treated as "0", so from here on the
		// key always holds a non-empty string.
		if(sp.getString("local_privilege","").equals("null") || sp.getString("local_privilege","").equals("")){
			editor.putString("local_privilege", "0");
			editor.commit();
		}
		
		// Only privilege "0" shows DingDan as tab "3"; any other value, for example "1", shows
		// QinShi there. The other three tabs are the same in both branches.
		if(sp.getString("local_privilege","").equals("0")){
			View view_homepage1 = getLayoutInflater().inflate(R.layout.view_homepage, null);
			View view_shequchaoshi1 = getLayoutInflater().inflate(R.layout.view_shequchaoshi, null);
			View view_dingdan = getLayoutInflater().inflate(R.layout.view_dingdan, null);
			View view_myself1 = getLayoutInflater().inflate(R.layout.view_myself, null);
			TabHost.TabSpec tab11 = tab.newTabSpec("1").setIndicator(view_homepage1).setContent(new Intent(Main.this,HomePage.class)); 
			TabHost.TabSpec tab12 = tab.newTabSpec("2").setIndicator(view_shequchaoshi1).setContent(new Intent(Main.this,ShangPin.class));
			TabHost.TabSpec tab13 = tab.newTabSpec("3").setIndicator(view_dingdan).setContent(new Intent(Main.this,DingDan.class));
			TabHost.TabSpec tab14 = tab.newTabSpec("4").setIndicator(view_myself1).setContent(new Intent(Main.this,Myself.class));
			tab.addTab(tab11);
			tab.addTab(tab12);
			tab.addTab(tab13);
			tab.addTab(tab14);
		}else{
			View view_homepage = getLayoutInflater().inflate(R.layout.view_homepage, null);
			View view_shequchaoshi = getLayoutInflater().inflate(R.layout.view_shequchaoshi, null);
			View view_qinshi = getLayoutInflater().inflate(R.layout.view_sushe, null);
			View view_myself = getLayoutInflater().inflate(R.layout.view_myself, null);
			TabHost.TabSpec tab11 = tab.newTabSpec("1").setIndicator(view_homepage).setContent(new Intent(Main.this,HomePage.class)); 
			TabHost.TabSpec tab12 = tab.newTabSpec("2").setIndicator(view_shequchaoshi).setContent(new Intent(Main.this,ShangPin.class));
			TabHost.TabSpec tab13 = tab.newTabSpec("3").setIndicator(view_qinshi).setContent(new Intent(Main.this,QinShi.class));
			TabHost.TabSpec tab14 = tab.newTabSpec("4").setIndicator(view_myself).setContent(new Intent(Main.this,Myself.class));
			tab.addTab(tab11);
			tab.addTab(tab12);
			tab.addTab(tab13);
			tab.addTab(tab14);
		}
		tab.setOnTabChangedListener(this);
		// With a connection the version check starts at once; without one a non-cancelable dialog
		// is shown and runnable_checknet polls from a worker thread.
		if(checkNetState()){
			new mytask().execute();
			
		}else{
			pd = ProgressDialog.show(Main.this, "", "请检查网络连接！...", false);
			new Thread(runnable_checknet).start();
		}
		Main._instance=this;
		
		// Runs after tab setup, so the panel added through addContentView is placed above the tab
		// content.
		if(sp.getString("local_quyuid","").equals("None")){
			setBootInterface();
		}
		
	}
	// 检测网络状态
	
	public boolean checkNetState() {
		// Called on the UI thread from onCreate and repeatedly from runnable_checknet's worker
		// thread.
		boolean netstate = false;
		ConnectionDetector connectionDetector = new ConnectionDetector(
				getApplicationContext());
		if (connectionDetector != null) {
			// 判断是否有网络连接
			netstate = connectionDetector.isConnectingToInternet();
		}

		return netstate;
	}
	
	
	Handler handler_checknet = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

		}
	};
	Runnable runnable_checknet = new Runnable() {
		@Override
		public void run() {
			// i only grows while offline, so the loop ends only through the break once
			// checkNetState returns true. It then closes the dialog, starts a check and replaces
			// this Main with a new one, whose onCreate resets the preferences and starts a check
			// of its own.
			int i = 1;
			while (i > 0) {
				if (!checkNetState()) {
					i++;
				} else {
					pd.dismiss();
					new mytask().execute();
					Main.this.finish();
					Intent intent = new Intent(Main.this, Main.class);
					Main.this.startActivity(intent);
					break;
				}
			}
			handler_checknet.removeCallbacks(runnable_checknet);
		}
	};
	 /* 判断是否需要更新的线程 */
	 Runnable CheckVersionTask = new Runnable() {
		 InputStream is;
		 // Runs on the thread started by mytask. It posts 1 when the server's version text equals
		 // the installed versionName, 2 when it differs, and 3 when connecting, parsing or the
		 // version lookup throws. Example: server "1.3" against installed "1.2" gives 2 and the
		 // upgrade dialog; "1.2" against "1.2" gives 1 and nothing shown.
		 public void run() {
			 try { 
				 
				 String path ="http://updates.example:8080/app/update.xml";
				 URL url = new URL(path); 
				 HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				 // Only the connect phase is limited to 5 seconds; no read timeout is set here.
				 conn.setConnectTimeout(5000);
				 conn.setRequestMethod("GET"); 
				//如果返回值正常，数据在网络中是以流的形式得到服务端返回的数据 
				 if (conn.getResponseCode() == 200) { 
					 // 从服务器获得一个输入流
					 is= conn.getInputStream(); 
				 } 
				 // info is assigned before any message is posted, so showUpdataDialog and
				 // downLoadApk see the parsed result.
				 info = getUpdataInfo(is);
				 System.out.println("info"+info.toString());
				 System.out.println(info.getVersion().toString());
				 System.out.println(getVersionName());
				 System.out.println(info.getVersion().toString().equals(getVersionName()+""));
				 // Comparison is exact string equality, so "1.2" and "1.2.0" count as different
				 // and lead to the dialog.
				 if (info.getVersion().equals(getVersionName()+"")) {
					 	Log.i("******", "版本号相同");
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
				 } else {
						Log.i("******", "版本号不相同 ");
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					 }
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
					e.printStackTrace(); 
				}
		 }
		};
		
		/**
		 * Written on the check thread and read on the UI thread by showUpdataDialog and
		 * downLoadApk.
		 */
		UpdataInfo info;
		
		/*
		 * 返回当前程序版本名
		 */ 
		 private String getVersionName() throws Exception {
		 //getPackageName()是你当前类的包名，0代表是获取版本信息 
			 PackageManager packageManager = getPackageManager();
			 // Flags 0 request no extra data; versionName comes from the manifest. If the lookup
			 // throws, the exception reaches CheckVersionTask's catch and becomes message 3.
			 PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
			 0);
			 return packInfo.versionName;
		 }
		 
		 /**
		  * Takes the text of any version, url or description start tag at any depth. nextText
		  * moves the parser to the matching end tag, and a repeated tag overwrites the earlier
		  * value. Tags that never appear leave their fields as new UpdataInfo() set them. Example:
		  * <update><version>1.3</version><url>x</url></update> gives version "1.3" and url "x",
		  * with description untouched.
		  */
		 public static UpdataInfo getUpdataInfo(InputStream is) throws Exception{
			 XmlPullParser  parser = Xml.newPullParser(); 
			 parser.setInput(is, "utf-8");//设置解析的数据源
			 int type = parser.getEventType(); 
			 UpdataInfo info = new UpdataInfo();//实体 
			 while(type != XmlPullParser.END_DOCUMENT ){
			 switch (type) {
			 case XmlPullParser.START_TAG:
				 if("version".equals(parser.getName())){
				 	info.setVersion(parser.nextText()); //获取版本号
				 }else if ("url".equals(parser.getName())){
				 	info.setUrl(parser.nextText()); //获取要升级的APK文件
		 		}else if ("description".equals(parser.getName())){
		 			info.setDescription(parser.nextText()); //获取该文件的信息
		 		}
		 		break;
			 }
			 type = parser.next();
			 }
			 
			 return info;
		}
		 
		 /**
		  * Built as a field during construction on the main thread, so handleMessage runs on the
		  * UI thread. That is why the toasts and the dialog are shown from here. Message 1 falls
		  * to default and shows nothing.
		  */
		 Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 4:
					Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_LONG).show();
					break;
				case 2:
					// A check started just before this Main made way for a fresh one (see
					// runnable_checknet) answers here too; the fresh Main offers the update.
					if (!isFinishing()) {
						showUpdataDialog();
					}
					break;
				default:
					break;
				}
			}
		 };
		 
		 /**
		  * Called only from handler's case 2 on the UI thread. The text shown is info's
		  * description, and only the confirm button starts downLoadApk; cancel just closes the
		  * dialog.
		  */
		 protected void showUpdataDialog() {
			 AlertDialog.Builder builer = new AlertDialog.Builder(this) ;
			 builer.setTitle("版本升级"); 
			 builer.setMessage(info.getDescription());
			 //当点确定按钮时从服务器上下载 新的apk 然后安装 
			 builer.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
				 public void onClick(DialogInterface dialog, int which) {
					 Log.i("******", "下载apk,更新");
					 downLoadApk();
				}
			 }); 
			 //当点取消按钮时不做任何操作
			 builer.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				 public void onClick(DialogInterface dialog, int which) { 
					 
				}
			 }); 
			 AlertDialog dialog = builer.create(); 
			 dialog.show(); 
		}
		 
		 /**
		  * The download, signature check and install request run on their own thread. Any
		  * exception, including a signature mismatch, closes the progress dialog and is reported
		  * as message 4.
		  */
		 protected void downLoadApk() {
			 // This local pd hides the field of the same name. It is handed to DownLoadManager and
			 // closed by the download thread on both success and failure.
			 final ProgressDialog pd; //进度条对话框 
			 pd = new  ProgressDialog(this);
			 	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 	pd.setMessage("正在下载更新");
			 	pd.show();
			 	new Thread(){
			 @Override
			 public void run() {
				 try { 
				 				File file = DownLoadManager.getFileFromServer(info.getUrl(), pd);
				 				// The archive must also carry this app's package name, so an APK
				 				// for another package is refused even if it is signed by the same
				 				// key.
				 				if (!hasSameSignature(file)) {
				 					throw new SecurityException("APK signature does not match the installed package");
				 				}
				 				sleep(500);
				 				installApk(file);
				 				pd.dismiss(); //结束掉进度条对话框
				 				} catch (Exception e) { 
				 					pd.dismiss();
				 					Message msg = new Message();
				 					msg.what = 4;
				 					handler.sendMessage(msg);
				 					e.printStackTrace();
				 				}
				 			}}.start();
				 		}
				 		/**
				 		 * Compares signer sets, so order and duplicates do not matter: installed
				 		 * {A} against archive {A} passes, while archive {A, B} or {B} fails. An
				 		 * unreadable archive, missing signatures on either side, or a different
				 		 * package name also return false.
				 		 */
				 		private boolean hasSameSignature(File file) throws Exception {
				 			PackageManager pm = getPackageManager();
				 			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				 			if (archive == null || archive.signatures == null || archive.signatures.length == 0
				 					|| !getPackageName().equals(archive.packageName)) {
				 				return false;
				 			}
				 			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				 			if (installed.signatures == null || installed.signatures.length == 0) {
				 				return false;
				 			}
				 			return new HashSet<Signature>(Arrays.asList(installed.signatures))
				 					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
				 		}
				 		//安装apk
				 		protected void installApk(File file) {
				 			// Hands the file to whichever activity handles the package-archive
				 			// MIME type. The method returns once that activity is started, not
				 			// when installation finishes.
				 			Intent intent = new Intent();
				 			//执行动作
				 			intent.setAction(Intent.ACTION_VIEW);
				 			//执行的数据类型
				 			intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
				 			startActivity(intent);
				 		} 
	/**
	 * doInBackground only starts another thread running CheckVersionTask and returns at once.
	 * onPostExecute therefore runs before the check ends and ignores it; the results arrive
	 * through handler instead.
	 */
	class mytask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			new Thread(CheckVersionTask).start();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
		}
		
	}


	@Override
	public void onTabChanged(String tabId) {

		

	}
	@Override
	protected void onDestroy() {
		
		// Clears the same cart keys as onCreate, except qinshi_order_content and
		// total_price_for_qinshi, which are reset only at the next onCreate. commit writes
		// synchronously before the activity is torn down.
		order_content=new JSONArray();
		editor.putString("order_content1", order_content.toString());
		editor.putString("order_content", order_content.toString());
		editor.putString("order_content_all", order_content.toString());
		editor.putFloat("total_price", 0);
		editor.commit();
		super.onDestroy();
		
	}
	public void setBootInterface(){
		
		// The panel is added on top of the existing content, and no code in this class removes it;
		// the reference stays in v_bootinterface.
		v_bootinterface = LayoutInflater.from(this).inflate(R.layout.bootinterface, null);  
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT); 
        
        addContentView(v_bootinterface,params); 
        
        LinearLayout li_v_bootinterface1 = (LinearLayout)v_bootinterface.findViewById(R.id.bootinterface1);
        
        // The listeners do nothing themselves, but registering one makes each panel clickable, so
        // taps on it stop there instead of reaching the views beneath.
        li_v_bootinterface1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
        
        LinearLayout li_v_bootinterface2 = (LinearLayout)v_bootinterface.findViewById(R.id.bootinterface2);
        li_v_bootinterface2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
	}

}
