/*
 * Startup screen that loads plugin configuration, prepares the network and launches
 * ActivityCreator. Each step reports to resultHandler as a message whose Bundle holds an int
 * "result" and a String "message". Polling steps re-post themselves with sendResultDelayed, so
 * retries are timed messages on resultHandler's thread, not loops. For a dedicated APN,
 * switchToSpecialApn saves the prior Wi-Fi, APN and mobile-data state in savedNetState before
 * changing anything, and restoreApnState puts it back on destroy or on exit by double back press.
 * connectVpn registers vpnEventReceiver for the VPN outcome and shows a credential dialog when the
 * account or password is empty.
 */
package com.pelvitix;

import network.ConnectivityListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AesCipher;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.ApnConfig;
import com.pelvitix.util.Base64Util;
import com.pelvitix.util.InterfaceInfo;
import com.pelvitix.util.NetworkUtils;
import com.pelvitix.util.ReflectUtil;
import com.pelvitix.bridge.VpnModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class welcome extends Activity
{
	ConnectivityListener connector;
	ProgressBar progressBar;
	TextView statusText;
	ProgressBar spinner;
	RelativeLayout rootLayout;
	
	boolean locationPermission=false;
	
	/**
	 * Registered in onCreate for the "<package>.exit" action and unregistered first thing in
	 * onDestroy.
	 */
	private BroadcastReceiver exitReceiver=new DelayedPollReceiver(this);
	Thread workerThread;
	
	Handler retryHandler=new ExitHandler(this);
	/**
	 * Time in milliseconds of the last back press. Starting at 0 makes the first press always
	 * count as a first tap.
	 */
	long lastBackPressTime;
	
	String errorMessage;
	String serverHost;
	boolean initialized, dataReady;
	
	/**
	 * Every status step arrives here with Bundle keys "result" and "message". connectHandler is
	 * handed to ConnectivityListener only when waitForNetwork has to wait.
	 */
	Handler resultHandler=new WelcomeMessageHandler(this);
	Handler connectHandler=new NetworkConnectHandler(this);
	
	String pluginUrl;
	boolean autoUpdate;
	
	String serviceUrl;
	
	//专用APN
	String apnName;
	String apnType;
	String apnPrefix;
	
	//VPN
	VpnModule vpnClient=null;
	/**
	 * True only while a login with stored credentials is in flight. showLoginDialog sets it back
	 * to false.
	 */
	boolean vpnPending=false;
	/**
	 * Guards connectVpn so the receiver is registered once, not on every call.
	 */
	boolean vpnReceiverRegistered=false;
	String vpnServer;
	int vpnPort;
	String vpnUserName;
	String vpnPassword;
	String mobileApn; //指定移动APN名称
	
	//VPN密码设置窗口
	Dialog loginDialog=null;
	EditText accountInput;
	EditText passwordInput;
	
	/**
	 * Listens for the "garsadexVpnEvent" broadcast and is registered lazily in connectVpn, not in
	 * onCreate.
	 */
	BroadcastReceiver vpnEventReceiver=new VpnResultReceiver(this);
	
	/**
	 * Holds the Wi-Fi state, default APN id and mobile-data flag from before an APN switch. Null
	 * means there is nothing to restore.
	 */
	ScriptObject savedNetState=null;
	
	//标识是否切换APN
	boolean apnRequested; 
	
	//重试计数
	int networkRetries;
	/**
	 * apnRetries counts calls to checkSpecialApnConnection and is reset to 0 before each new
	 * switch. networkRetries caps waitForNetwork's 2 s re-polls at 7.
	 */
	int apnRetries;

	/**
	 * Every string starts as "" rather than null because later code calls equals("") on them
	 * directly. vpnPort stays 443 until loadConfig overwrites it.
	 */
	public welcome()
	{
		this.errorMessage="";
		this.serverHost="";
		this.initialized=this.dataReady=false;
		
		this.pluginUrl="";
		this.autoUpdate=false;
		
		this.serviceUrl="";
		
		this.apnName="";
		this.apnType="";
		this.apnPrefix="";
		
		this.vpnServer="";
		this.vpnPort=443;
		this.vpnUserName="";
		this.vpnPassword="";
		this.mobileApn="";
		
		this.lastBackPressTime=0;
		
		this.apnRequested=false;
		this.networkRetries=0;
		this.apnRetries=0;
	}
	/**
	 * 将组件强制设置为指定大小
	 */
	static private void setSize(View view, int width, int height)
	{
		// Builds plain params only when the view has none. Callers add the view to its parent
		// first, so the existing, parent-typed params are the ones resized.
		ViewGroup.LayoutParams p=view.getLayoutParams();
		if(p==null)
		{
			p=new ViewGroup.LayoutParams(0, 0);
			view.setLayoutParams(p);
		}
		p.width=width;
		p.height=height;
	}
	
	/**
     * 获取加载背景图片的数据流, 优先读取插件目录下的文件
     */
	private InputStream openBackground(String s)
	{
		// Returns null on any failure, whether the asset is missing or the open fails, and
		// onCreate then falls back to a solid background colour.
		InputStream istr=null;
		try
		{
			String path=PluginManager.rootPath+"plugin/"+s;
			File f=new File(path);
			if(f.exists())
				istr=new FileInputStream(path);
			else
				istr=getAssets().open(s);
		}
		catch(Exception e)
		{
			AmoLog.error("aMo", "读取背景图片失败:"+AmoLog.formatException(e));
		}
		return istr;
	}
	/**
	 * Base64 decodes the value, AES decrypts it with the MD5 of the package name as key, then
	 * reads the bytes as UTF-8. Any exception yields "", which connectVpn treats as no password
	 * and answers with the login dialog.
	 */
	private String decryptValue(String s)
	{
		String r="";
		try
		{
			byte[] bytes1=Base64Util.decode(s);
			byte[] bytes2=AesCipher.decrypt(AmoUtils.md5String(getPackageName()), bytes1);
			r=new String(bytes2, 0, bytes2.length, "utf-8");
		}
    	catch(Exception ee){}
    	return r;
	}
	/**
	 * Produces the format decryptValue reads back, such as the value of the garsadexVpn_userPwd
	 * preference. Returns "" if encryption throws.
	 */
	final String encryptValue(String s)
	{
		String vpnPwd="";
    	try
    	{
    		vpnPwd=Base64Util.encodeToString(AesCipher.encrypt(AmoUtils.md5String(getPackageName()), s), 0);
		}
		catch (Exception e){}
		return vpnPwd;
	}
	/**
	 * ApnEnabled is published only when both apnName and apnType are non-empty. savedNetState is
	 * passed on so the next module can see the network state from before the switch.
	 */
	final void startMainActivity()
	{
		//通知程序模块网络环境变量
		if(!apnName.equals("") && !apnType.equals(""))
			PluginManager.dataStore.put("ApnEnabled", Boolean.valueOf(true));
		if(savedNetState!=null)
			PluginManager.dataStore.put("netInitialState", savedNetState);
		
		try
		{
			Intent mainActivity=new Intent();
			mainActivity.setClass(this, ActivityCreator.class);
			startActivity(mainActivity);
			//开启推送服务
    		if(PluginManager.pushInterval>0 && !PushNoticeService.running)
    			startService(new Intent(this, PushNoticeService.class));
		}
		catch (Exception e)
		{
			// Any failure to start the activity or the push service is shown, logged, and ends
			// this screen.
			AmoUtils.showToast(this,e.getMessage(),true);
			AmoLog.error("aMo", "网络不给力:" + AmoLog.formatException(e));
			finish();
		}
	}
	final void updateProgress(int num)
	{
		progressBar.setProgress(num);
	}
	/**
	 * Posts right away. Messages to one handler are handled in posting order, so status text and
	 * results keep their sequence.
	 */
	final void sendResult(int result, String msg)
	{
		Message message=resultHandler.obtainMessage();
		Bundle data=new Bundle();
		data.putInt("result", result);
		data.putString("message", msg);
		message.setData(data);
		resultHandler.sendMessage(message);
	}
	/**
	 * Same message as sendResult, delivered after delay milliseconds. This is the building block
	 * of every retry loop here.
	 */
	final void sendResultDelayed(int result, String msg, int delay)
	{
		Message message=resultHandler.obtainMessage();
		Bundle data=new Bundle();
		data.putInt("result", result);
		data.putString("message", msg);
		message.setData(data);
		resultHandler.sendMessageDelayed(message, delay);
	}
	/**
	 * The checks run in order: required mobile APN, any connectivity, receiver registration,
	 * credentials. For example, with mobileApn set and Wi-Fi connected, it reports -1 and stops
	 * before touching the VPN.
	 */
	final void connectVpn(Context ctx)
	{
		//指定了所需的移动APN, 检查当前移动APN是否符合
		if(!mobileApn.equals(""))
		{
			if(!AmoUtils.isMobileDataOn(this))
			{
				sendResult(-1, "请先开启"+mobileApn+"移动数据网络");
				return;
			}
			if(AmoUtils.isWifiConnected(this))
			{
				sendResult(-1, "请关闭Wifi网络，只能使用移动数据网络");
				return;
			}
			int defaultId=NetworkUtils.getDefaultApnId(ctx);
			// The filter matches both the default id and the APN name, so a non-empty list means
			// the current default APN already has the required name.
			List<ApnConfig> apns=NetworkUtils.queryApns(ctx, "_id="+defaultId+" and apn='"+this.mobileApn+"'");
			if(defaultId<0 || apns==null || apns.size()==0)
			{
				sendResult(-1, "请先设置默认移动数据网络为："+this.mobileApn);
				return;
			}
		}
		
		//判断联网状态
		if(!AmoUtils.isWifiConnected(this) && !AmoUtils.isMobileDataOn(this))
		{
			sendResult(-1, "请先开启网络");
			return;
		}
		
		// The receiver must be in place before configure runs, or the broadcast carrying the login
		// outcome would be missed.
		if(!vpnReceiverRegistered)
		{
			IntentFilter filter=new IntentFilter();
			filter.addAction("garsadexVpnEvent");
			//vpnEventReceiver必须是同一个实例对象，注册和注销才能起作用
			welcome.this.registerReceiver(vpnEventReceiver, filter);
			vpnReceiverRegistered=true;
		}
		//帐户或密码为空，则弹出登录对话框
		if(vpnUserName.equals("") || vpnPassword.equals(""))
			showLoginDialog();
		else
		{
			vpnPending=true;
			sendResult(10, "连接VPN...");
			vpnClient=VpnModule.getInstance(this);
			// Without a VPN instance there is nothing to report back through the receiver, so it
			// is unregistered at once.
			if(vpnClient==null)
			{
				this.unregisterReceiver(vpnEventReceiver);
				sendResult(-1, "未安装VPN SDK");
				return;
			}
			//如果已经是登录状态，则不再登录
			int status=VpnModule.getStatus();
			if(status==5)
			{
				if(autoUpdate)
					sendResultDelayed(202, "", 200);
				else
					sendResult(1, "ok");
			}
			else if(!vpnClient.configure(vpnServer, vpnPort, vpnUserName, vpnPassword))
			{
				this.unregisterReceiver(vpnEventReceiver);
				sendResult(-1, "VPN连接失败");
			}
		}
	}
	
	/**
	 * With Wi-Fi or mobile data up, it starts UpdateCheckThread. Otherwise, after an APN request,
	 * it re-posts code 202 every 2 s. networkRetries runs 0 to 6, giving 7 re-posts, and the 8th
	 * call reports -1. When ophoneEnabled is set, it listens for connectivity changes instead.
	 */
	final void waitForNetwork()
	{
		if(AmoUtils.isWifiConnected(this) || AmoUtils.isMobileDataOn(this))
		{
			workerThread=new UpdateCheckThread(this);
			workerThread.start();
		}
		else if(!PluginManager.ophoneEnabled)
		{
			//apn重试： 2s一次, 最多7次
			if(apnRequested && networkRetries<7)
			{
				networkRetries++;
				sendResultDelayed(202, "", 2000);
			}
			else
				sendResult(-1, "未开启网络，请检查网络设置 ");
		}
		else
		{
			connector=new ConnectivityListener(this);
			connector.registerHandler(connectHandler);
			connector.startListening();
			AmoUtils.showToast(this, "等待网络连接 ", false);
		}
	}
	/**
	 * Loads the configuration twice. The first load, with flag true, supplies buildingTicks and
	 * the fields copied below. The second load reads plugin/plugin.config when that file exists.
	 * Data is kept only if PackageVer equals LastPackageVer and the first ticks are not newer: for
	 * example, ticks 100 against 90 forces a reset. Any failed load returns false.
	 */
	final boolean loadConfig()
	{
		//加载配置数据
		if(!PluginManager.loadPluginConfig(this, true))
		{
			AmoLog.error("aMo", "读取配置数据plugin.config失败");
			AmoUtils.showToast(this, "读取配置数据失败", false);
			return false;
		}
		long buildingTicks=PluginManager.buildingTicks;
		
		//配置表数据初始化
		autoUpdate=PluginManager.autoUpdate;
		this.serviceUrl=PluginManager.serviceUrl;
		//专用APN
		apnName=PluginManager.apnName;
		apnType=PluginManager.apnTitle;
		apnPrefix=PluginManager.apnIp;
		//VPN
		vpnServer=PluginManager.vpnIp;
		vpnPort=PluginManager.vpnPort;
		vpnUserName=PluginManager.vpnUserName;
		mobileApn=PluginManager.vpnApn;
		//密码加密后存储
		if(!PluginManager.vpnUserPwd.equals(""))
			vpnPassword=decryptValue(PluginManager.vpnUserPwd);
    	//用户已经保存的VPN用户名和密码覆盖配置表信息
		{
			// Stored preferences win only when non-empty, so a blank preference never erases a
			// configured value.
			String s=AmoUtils.getPreference(this, "garsadexVpn_userName");
			if(!s.equals(""))
				vpnUserName=s;
			s=AmoUtils.getPreference(this, "garsadexVpn_userPwd");
			if(!s.equals(""))
				vpnPassword=decryptValue(s);
		}
		//重新加载插件目录的配置数据
		String pluginFile=PluginManager.rootPath+"plugin/plugin.config";
		boolean fromApp=!(new File(pluginFile)).exists();
		if(PluginManager.loadPluginConfig(this, fromApp))
		{
			//packageVer版本号和数据包时间戳都没有变化时，直接加载数据；否则重新初始化数据包
			if(((String)AmoUtils.getPhoneInfo(this, "PackageVer")).equalsIgnoreCase(AmoUtils.getPreference(this,"LastPackageVer"))
				&&buildingTicks<=PluginManager.buildingTicks)
				PluginManager.loadPluginData(this);
			else
			{
				AmoUtils.showToast(this, "数据初始化", false);
				PluginManager.resetPluginState(this);
				if(PluginManager.packagedPlugin && !PluginManager.loadDefaultPlugin(this))
				{
					AmoUtils.showToast(this, "加载程序模块失败", false);
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * The dialog is built once and reused. On reuse the fields keep what was last typed rather
	 * than being reset to vpnUserName and vpnPassword.
	 */
	final void showLoginDialog()
	{
		sendResult(10, "连接VPN...");
		vpnPending=false;
		
		if(loginDialog!=null)
			loginDialog.show();
		else
		{
			LinearLayout layout=new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			accountInput=new EditText(this);
			layout.addView(accountInput);
			// The views are added before setSize, so the existing LinearLayout params are resized
			// instead of plain ones being created.
			welcome.setSize(accountInput, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			accountInput.setHint("VPN登录帐户");
			accountInput.setText(vpnUserName);
			
			passwordInput=new EditText(this);
			layout.addView(passwordInput);
			welcome.setSize(passwordInput, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			passwordInput.setHint("VPN登录密码");
			passwordInput.setText(vpnPassword);
			//InputType.TYPE_TEXT_VARIATION_PASSWORD, 而不是InputType.TYPE_NUMBER_VARIATION_PASSWORD
			passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
	    	
	    	AlertDialog.Builder dlg=new AlertDialog.Builder(this);
			dlg.setTitle("请输入VPN帐户/密码");
	    	dlg.setPositiveButton("登录", new VpnLoginClickListener(this));
	    	dlg.setNegativeButton("退出", new ExitClickListener(this));
	    	loginDialog=dlg.setView(layout).create();
	    	// With outside touches disabled, the dialog closes only through Login, Exit or cancel,
	    	// and cancel goes to ExitCancelListener.
	    	loginDialog.setOnCancelListener(new ExitCancelListener(this));
	    	loginDialog.setCanceledOnTouchOutside(false);
	    	loginDialog.show();
		}
	}
	/**
	 * Restores in order: default APN, mobile data, then Wi-Fi if it was enabling or enabled
	 * before. Exceptions are swallowed, but savedNetState is still cleared, so a given saved state
	 * is restored at most once, even when back press and onDestroy both call this.
	 */
	final void restoreApnState()
	{
		if(savedNetState==null)
			return;
		try
		{
			//恢复掉之前的网络状态
			NetworkUtils.switchApn(this, savedNetState.getInt("defaultApnId"));
			NetworkUtils.setMobileDataEnabled(this, savedNetState.getBoolean("mobileDataEnabled"));
			if(savedNetState.getInt("wifiState")>=WifiManager.WIFI_STATE_ENABLING)
				NetworkUtils.setWifiEnabled(this, true);
		}
		catch(Exception ee){}
		savedNetState=null;
	}
	/**
	 * apnRequested is set before the SIM check, so waitForNetwork's retry path applies even when
	 * this method returns early.
	 */
	final void switchToSpecialApn()
	{
		savedNetState=null;
		sendResult(10, "专用APN配置...");
		
		apnRequested=true;
		String imsi=(String)AmoUtils.getPhoneInfo(this,"IMSI");
		if(imsi.equals(""))
		{
			sendResult(-1, "需要插入SIM卡才能专用APN");
			return;
		}
		
		AmoLog.error("aMo", "APN切换...");
		boolean apnOk=true;
		List<ApnConfig> apns=NetworkUtils.queryApns(this, "apn='"+apnName+"'");
		int defaultId=NetworkUtils.getDefaultApnId(this);
		if(defaultId<0 || apns==null)
		{
			sendResult(-1, "读取APN信息失败");
			return;
		}
		//记录下默认的网络状态，后续会进行切换
		savedNetState=new ScriptObject(ScriptObject.PROTOTYPE);
		int wifiState=NetworkUtils.getWifiState(this);
		boolean dataEnabled=NetworkUtils.getMobileDataEnabled(this);
		savedNetState.put("wifiState", wifiState);
		savedNetState.put("defaultApnId", defaultId);
		savedNetState.put("mobileDataEnabled", Boolean.valueOf(dataEnabled));
		//切换APN
		NetworkUtils.setWifiEnabled(this, false);
		// With no APN of that name, one is inserted with apnName and apnType and then switched to.
		// With a match that is already the default, apnOk stays true and no switch happens.
		if(apns.size()==0)
		{
			ApnConfig cfg=new ApnConfig();
			cfg.apn=apnName;
			cfg.type=apnType;
			int id=NetworkUtils.insertApn(this, cfg);
			if(id<0)
			{
				sendResult(-1, "添加APN信息失败");
				return;
			}
			AmoUtils.showToast(this, "添加APN", false);
			apnOk=NetworkUtils.switchApn(this, id);
		}
		else
		{
			// Only the first APN with the matching name is used.
			int apnId=apns.get(0).id;
			if(apnId!=defaultId)
			{
				AmoUtils.showToast(this, "切换APN", false);
				apnOk=NetworkUtils.switchApn(this, apnId);
			}
		}
		if(!apnOk)
		{
			sendResult(-1, "APN切换失败");
		}
		else
		{
			sendResult(10, "连接专用APN...");
			
			//移动数据网络尝试7次，2s一次
			NetworkUtils.setMobileDataEnabled(this, true);
			apnRetries=0;
			checkSpecialApnConnection();
		}
	}
	/**
	 * Each call counts one attempt. Calls 1 to 7 proceed and the 8th fails. Code 203 is re-posted
	 * every 2 s while mobile data is off. An empty interface list gives up from attempt 6.
	 */
	final void checkSpecialApnConnection()
	{
		apnRetries++;
		if(apnRetries>7)
			sendResult(-1, "连接专用APN网络失败");
		else if(!AmoUtils.isMobileDataOn(this))
			sendResultDelayed(203, "", 2000);
		else
		{
			List<InterfaceInfo> infos=NetworkUtils.getNetworkInterfaces(this);
			if(infos==null || infos.size()==0)
			{
				if(apnRetries>5)
					sendResult(-1, "获取网络信息失败");
				else
					sendResultDelayed(203, "", 2000);
				return;
			}
			if(!apnPrefix.equals(""))
			{
				//检查是否已获得专用APN网段的地址
				boolean match=false;
				// The match flag carries the inner break out to the outer loop so the scan stops
				// at the first hit.
				for(int i=0;i<infos.size();i++)
				{
					InterfaceInfo info=infos.get(i);
					for(int j=0;j<info.addresses.size();j++)
					{
						String addr=(String)info.addresses.get(j);
						if(addr.startsWith(apnPrefix))
						{
							match=true;
							break;
						}
					}
					if(match)
						break;
				}
				// A missing address is retried until attempt 7, which is then reported as not
				// authorised rather than as a network fault.
				if(!match)
				{
					if(apnRetries>=7)
						sendResult(-1, "非常抱歉，您可能不是专用APN的授权用户!");
					else
						sendResultDelayed(203, "", 2000);
					return;
				}				
				if(autoUpdate)
					sendResultDelayed(202, "", 200);
				else
					sendResult(1,"ok");
			}
			else if(autoUpdate)
				sendResultDelayed(202, "", 200);
			else
				sendResult(1, "ok");
		}		
	}
	//最前一个Activity事件
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("aMo", "weclome "+super.hashCode()+" onDestroy");
		//向广播发送exit,结束其它应用程序
		Intent intent=new Intent(getPackageName()+".exit");
		sendBroadcast(intent);
		IntentFilter filter=new IntentFilter();
		filter.addAction(getPackageName()+".exit");
		registerReceiver(exitReceiver, filter);
		
		//初始化程序模块
		PluginManager.initModules();
		PluginManager.initResources(this);
		PluginManager.registerSmsReceiver(this);
		
		//解析启动参数
		PluginManager.loadIntentParams(this.getIntent());
		
		float density=AmoUtils.getScreenScale(this);
		
		rootLayout=new RelativeLayout(this);
		LayoutParams p=new LayoutParams(0,0);
		p.width=LayoutParams.FILL_PARENT;
		p.height=LayoutParams.FILL_PARENT;
		rootLayout.setLayoutParams(p);
		
		setContentView(rootLayout);
		
		InputStream istr=openBackground("welcome.jpg");
		Drawable bg=null;
		if(istr==null)
		{
			bg=null;
			AmoUtils.showToast(this, "读取背景图片失败", false);
		}
		else
		{
			Bitmap img=BitmapFactory.decodeStream(istr);
			bg=new BitmapDrawable(img);
		}
		if(bg!=null)
			rootLayout.setBackgroundDrawable(bg);
		else
			rootLayout.setBackgroundColor(0xC0C0C0C0);
		
		spinner=new ProgressBar(this);
		rootLayout.addView(spinner);
		// The cast below works only because addView already gave the spinner RelativeLayout
		// params. For example, at density 1.5 the spinner is 45 px square and sits 120 px above
		// the bottom.
		welcome.setSize(spinner, (int)(30*density), (int)(30*density));
		{
			LayoutParams lp=spinner.getLayoutParams();
			RelativeLayout.LayoutParams r=(RelativeLayout.LayoutParams)lp;
			r.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			r.addRule(RelativeLayout.CENTER_HORIZONTAL);
			MarginLayoutParams m=(MarginLayoutParams)lp;
			m.leftMargin=m.topMargin=m.rightMargin=0;
			m.bottomMargin=(int)(80*density);
		}
		
		progressBar=new ProgressBar(this);
		rootLayout.addView(progressBar);
    	welcome.setSize(progressBar, LayoutParams.FILL_PARENT, (int)(3*density));
		//设置进度条的拉伸属性 
        ReflectUtil.setField(progressBar, "mOnlyIndeterminate", new Boolean(false));
        progressBar.setIndeterminate(false);
        //设置为横条样式
        progressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        {
			LayoutParams lp=progressBar.getLayoutParams();
			RelativeLayout.LayoutParams r=(RelativeLayout.LayoutParams)lp;
			r.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			r.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        progressBar.setMax(100);
        progressBar.setProgress(0);
        
        statusText=new TextView(this);
        // The status text starts hidden and takes no layout space. It sits 30 dp above the bottom,
        // below the spinner at 80 dp.
        statusText.setVisibility(View.GONE);
        rootLayout.addView(statusText);
        //设置背景
		GradientDrawable gBG=new GradientDrawable();
		gBG.setCornerRadius(5*density);
		gBG.setStroke(2, 0xF0C0C0C0);
		gBG.setColor(0xB0303030);
        statusText.setBackgroundDrawable(gBG);
        statusText.setTextColor(0xFFFFFFFF);
        welcome.setSize(statusText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusText.setTextSize(18);
        statusText.setSingleLine(true);
        statusText.setPadding((int)(10*density), (int)(5*density), (int)(10*density), (int)(5*density));
        {
			LayoutParams lp=statusText.getLayoutParams();
			RelativeLayout.LayoutParams r=(RelativeLayout.LayoutParams)lp;
			r.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			r.addRule(RelativeLayout.CENTER_HORIZONTAL);
			MarginLayoutParams m=(MarginLayoutParams)lp;
			m.leftMargin=m.topMargin=m.rightMargin=0;
			m.bottomMargin=(int)(30*density);
        }
        
        //已获取权限状态
        locationPermission=AmoUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        //这里只做Android SDK检测
        try
        {
	        // Build.VERSION.SDK is a string. A parse failure is treated like an unsupported
	        // version, and both return before any step message is posted.
	        final int version=Integer.parseInt(Build.VERSION.SDK);
	    	if(version<7)
	    	{
	            AmoUtils.showToast(this, "必须在Android 2.1以上版本运行", false);
	            return;
	    	}
        }
        catch(Exception e)
        {
        	AmoUtils.showToast(this, "获取版本号出错，必须在Android 2.1以上版本运行", false);
        	return;
        }
        AmoLog.error("aMo", "程序启动...");
    	// These posts start the startup sequence: status 10 at once, code 200 after 100 ms, then
    	// code 201 after 500 ms.
    	sendResult(10, "连接服务器...");
    	Message message=resultHandler.obtainMessage(); 
        Bundle data=new Bundle();
        data.putInt("result", 200);
        data.putString("message", "");
        message.setData(data);
        resultHandler.sendMessageDelayed(message,100);
        
        message=resultHandler.obtainMessage();
        data=new Bundle(); 
        data.putInt("result", 201);
        data.putString("message", "");
        message.setData(data);
        resultHandler.sendMessageDelayed(message, 500);
	}
	
	/**
	 * Id 1 builds the upgrade prompt and id 2 the server-login failure, which shows errorMessage.
	 * Any other id returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
    	AlertDialog dialog;
    	switch(id) 
    	{
    		case 1:
    			//升级提示
    			dialog=new AlertDialog.Builder(this)
    					.setTitle("升级提示")
    					.setMessage("软件已更新，请进行升级，否则将退出程序")
    					.setPositiveButton("升级", new OpenDownloadUrlClickListener(this))
    					.setNegativeButton("退出", new CloseClickListener(this))
    					.create();
    		    break;
    		case 2:
        		//登录不成功
        		dialog=new AlertDialog.Builder(this)
        				.setTitle("登录服务器")
        				.setMessage(errorMessage)
        				.setNegativeButton("退出,请重新再试", new CloseCancelListener(this))
        				.create();
        	    break;
    		
    		default:
    			dialog=null;
    			break;
    	}
    	return dialog;
    }
	@Override
	protected void onDestroy()
	{
		Log.i("aMo", "weclome "+super.hashCode()+" onDestroy");
		// exitReceiver is always registered in onCreate, so it is unregistered without a guard,
		// unlike vpnEventReceiver.
		unregisterReceiver(exitReceiver);
		// vpnEventReceiver may be registered or already unregistered by the VPN answer
		try
		{
			unregisterReceiver(vpnEventReceiver);
		}
		catch(Exception e)
		{
		}
		super.onDestroy();
		// The VPN logout and APN restore run after super.onDestroy, so the network goes back to
		// its prior state even if this screen closes early.
		if(vpnClient!=null)
			vpnClient.logout();
		//恢复APN
		restoreApnState();
	}
	/**
	 * Back must be pressed twice within 3000 ms. For example, a press at 10000 with last 0 only
	 * records the time and shows a toast. A press at 11500 is 1500 ms later, so it logs out,
	 * restores the APN and exits the process. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int key,KeyEvent msg)
	{
		//取得当前系统时间
		long newTime=Calendar.getInstance().getTime().getTime();
		if (key == KeyEvent.KEYCODE_BACK)
		{
			if(newTime-lastBackPressTime>3000)
			{
				lastBackPressTime=newTime;
				AmoUtils.showToast(this, "再按一次退出", false);
				return true;
			}
			if(vpnClient!=null)
				vpnClient.logout();
			//恢复APN
			restoreApnState();
			System.exit(0);
			System.gc();
		}
		return super.onKeyDown(key, msg);
	}
	@Override
    public void onStop()
	{
	    // Only delegates to Activity; no state is saved or released here.
	    super.onStop();
	  }
}
