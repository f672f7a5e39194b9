/*
 * Shows a web page inside a dialog, either full-screen or sized from a 640x960 design frame, with
 * a scaled title bar and close button above the page. The static InitInfo overloads must run
 * before the dialog is built, because the constructor and onCreate read the static fields they
 * set. onCreate sizes the layouts, sets up the WebView clients and exposes this object to page
 * script as "wst". Script from the same host as strUrl can ask to quit, send strings on to
 * AndroidApi.handlerMsg, drive a WebSocket whose events are fed back into the page, or request
 * sharing. Every close path goes through quitWebView, which in recharge mode first reports
 * completion or asks the user to confirm.
 */
package com.pelranor.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelranor.lobby.AndroidBug5497Workaround;
import com.pelranor.lobby.lobby;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its settings live in static fields, so every instance shares them and the last InitInfo call
 * wins.
 */
public class MyWebView extends Dialog{
	
	/**
	 * Theme handed to the Dialog constructor: the first InitInfo overload sets it to the
	 * full-screen theme, the second to the style resolved under "dialog".
	 */
	static private int iWndStyle=android.R.style.Theme_NoTitleBar_Fullscreen ;
	//var
	static protected String strTitle="";
	static protected String strUrl="";
	static protected String strNeedRotate="";
	static protected int needWidth=0;
	static protected int needHeight=0;
	/**
	 * 0 means no recharge page, 1 means a recharge page is open (the title matched in InitInfo), 2
	 * means onPageFinished reached a result URL; quitWebView branches on it.
	 */
	static protected int iRechargeState=0;
	private WebView webView;	
	public ProgressBar proBar = null;
	/**
	 * Set once the quit message has been posted, so the close button, the back key and script
	 * calls do not post it twice; the "No" button of the cancel dialog clears it again.
	 */
	private boolean bQuitReqIsSend=false;
	/**
	 * Written by onPageStarted and read by isPageTrusted from script interface calls, which the
	 * code treats as arriving off the main thread.
	 */
	private volatile String strPageUrl="";//当前页面, 只有与strUrl同一主机的页面可以调用wst
	public boolean bPageIsLoaded=false;
	private Button btnForward;
	private int iDisWidth=0;
	private int iDisHeight=0;
	/**
	 * Button size and offsets in pixels, computed in onCreate and applied in the global-layout
	 * listener.
	 */
	private int iBtnWidth=0;
	private int iBtnHeight=0;
	private int iBtnX=0;
	private int iBtnY=0;
	

	/**
	 * Reference width in design units; horizontal values are scaled by widthPixels/640.
	 */
	private final int PHONE_FRAME_WIDTH = 640;
	/**
	 * Design-unit values for the button and top bar; the sized-dialog branch of onCreate
	 * overwrites them.
	 */
	private int iBtnIniWidth=134;
	private int iBtnIniHeight=70;
	private int iBtnIniGapX=11;
	private int iBtnIniGapY=10;
	private int iIniTop=75;
    RelativeLayout layout_parent;
    /**
     * Reference height in design units; the default branch of onCreate raises it to 1136 on tall
     * screens.
     */
    private int iFrameHeigth=960;
    FrameLayout layout_webview;
	/**
	 * Title size in design units, converted to pixels in onCreate and applied as a pixel size
	 * after layout.
	 */
	private float fFontSize=50;
	public Handler handlerMsg = null;	
	private lobby mainActivity = null;
	ValueCallback<Uri> mUploadMessage = null;
	/**
	 * Pending file-chooser callbacks; the array form comes from onShowFileChooser, the single form
	 * from the openFileChooser hooks, and onActivityResult completes whichever is set and then
	 * clears it.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;
	/**
	 * The context must be a lobby instance, or the cast throws ClassCastException.
	 */
	public MyWebView(Context context) {
		super(context,iWndStyle);
		mainActivity=(lobby)context;    
    }
	/**
	 * Full-screen setup; strInitNeedRotate "1" picks the rotated layout, and width and height are
	 * zeroed so onCreate skips the sized-dialog branch.
	 */
	public static void InitInfo(String strInitUrl,String strInitTitle,String strInitNeedRotate)
	{
		strUrl=strInitUrl;
		strTitle=strInitTitle;
		strNeedRotate=strInitNeedRotate;
		needWidth=0;
		needHeight=0;
		iRechargeState=0;
		iWndStyle=android.R.style.Theme_NoTitleBar_Fullscreen;
		System.out.println("MyWebView InitInfo:strUrl="+strUrl+",strTitle="+strTitle+",strNeedRotate="+strNeedRotate);	
		if (strTitle!=null && strTitle.equalsIgnoreCase("Toko"))
			iRechargeState=1;//是recharge消费
	}
    /**
     * Sized-dialog setup with width and height in design units; non-numeric text makes
     * Integer.valueOf throw NumberFormatException. Example: width "320" on a 1080-pixel-wide
     * screen gives a dialog 540 pixels wide.
     */
    public static void InitInfo(String strInitUrl,String strTitle,String strWidth,String strHeight)
  	{
  		strUrl=strInitUrl;
  		MyWebView.strTitle=strTitle;
  		strNeedRotate="0";
  		needWidth=Integer.valueOf(strWidth);
  		needHeight=Integer.valueOf(strHeight);
  		iRechargeState=0;
  		iWndStyle=RTools.getStyle("dialog");
  		System.out.println("MyWebView InitInfo2:strUrl="+strUrl+",strTitle="+strTitle+",strWidth="+needWidth+",StrHeight="+needHeight);	
  		if (strTitle!=null && strTitle.equalsIgnoreCase("Toko"))
  			iRechargeState=1;//是recharge消费
  	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		System.out.println("MyWebView onCreate,strNeedRotate"+strNeedRotate);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);     
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(RTools.getLayout("webview"));
    	proBar = (ProgressBar)findViewById(RTools.getID("loadingbar"));
    	proBar.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		iDisWidth=dm.widthPixels;
		iDisHeight=dm.heightPixels;
		int iTopHeight=0;
		//利用layout_parent容器调整Button位置
		layout_parent = (RelativeLayout)findViewById(RTools.getID("webViewRelativeLayout"));
		final ViewTreeObserver viewTreeObserver = layout_parent.getViewTreeObserver();	
		btnForward = (Button) findViewById(RTools.getID("btnForward"));
		btnForward.setBackgroundResource(RTools.getDrawable("ad_btn_other_0"));
		// Three layout modes. In rotated mode the top bar is a tenth of the screen height and
		// everything scales by that height over 70. Example at heightPixels 1080: top 108, scale
		// about 1.543, button 206x108, offsets 16 and 15.
		if (strNeedRotate.equalsIgnoreCase("1"))
		{
			iTopHeight = dm.heightPixels/10;
			float scale=(float)iTopHeight/70.0f;
			iBtnWidth=(int)((float)iBtnIniWidth*scale);
			iBtnHeight=(int)((float)iBtnIniHeight*scale);
			iBtnX=(int)((float)iBtnIniGapX*scale);
			iBtnY=(int)((float)iBtnIniGapY*scale);
		}
		else if (needWidth>0 && needHeight>0)
		{
			//预传入了width和height
			iIniTop=70;
			iBtnIniWidth=60;
			iBtnIniHeight=60;			
			iBtnIniGapX=535;
			iBtnIniGapY=1;
			// Example at 1080x1920 with size 320x480: top bar 70/960*1920=140, dialog 540x960,
			// button 120x120, offsets 535*1080/640=902 and 1*1920/960=2.
			iTopHeight = (int)((float)iIniTop/(float)iFrameHeigth*dm.heightPixels);
			iDisWidth=(int)((float)needWidth/PHONE_FRAME_WIDTH*(float)dm.widthPixels);
			iDisHeight=(int)((float)needHeight/960.0f*(float)dm.heightPixels);
			 Window window = this.getWindow() ;  
			 WindowManager.LayoutParams layoutParams = window.getAttributes() ;
			 window.setGravity(Gravity.CENTER);
			 layoutParams.width=iDisWidth;
			 layoutParams.height=iDisHeight;
			 window.setAttributes(layoutParams);
			fFontSize=30;
			iBtnWidth=(int)((float)iBtnIniWidth/960.0f*(float)dm.heightPixels);
			iBtnHeight=(int)((float)iBtnIniHeight/960.0f*(float)dm.heightPixels);
			iBtnX=iBtnIniGapX*dm.widthPixels/PHONE_FRAME_WIDTH;
			iBtnY=iBtnIniGapY*dm.heightPixels/iFrameHeigth;
			System.out.println("iBtnWidth="+iBtnWidth+",iBtnHeight="+iBtnHeight+",iTopHeight"+iTopHeight+",iDisWidth="+iDisWidth);
			layout_parent.setBackgroundResource(RTools.getDrawable("small_web_top"));
			btnForward.setBackgroundResource(RTools.getDrawable("close_small_web"));
		}
		else
		{
			// Default mode; integer math multiplies before dividing so truncation happens once.
			// Example at 1080x1920: ratio 1.78 > 1.65, so the frame is 1136, top bar 126, button
			// 226x118.
			float screenratio = (float)dm.heightPixels/(float)dm.widthPixels;
			if(screenratio>1.65)//长屏幕
			{
				iFrameHeigth = 1136;
			}
		    iTopHeight = iIniTop*dm.heightPixels/iFrameHeigth;
			iBtnWidth=iBtnIniWidth*dm.widthPixels/PHONE_FRAME_WIDTH;
			iBtnHeight=iBtnIniHeight*dm.heightPixels/iFrameHeigth;
			iBtnX=iBtnIniGapX*dm.widthPixels/PHONE_FRAME_WIDTH;
			iBtnY=iBtnIniGapY*dm.heightPixels/iFrameHeigth;
		}

		// Only the default branch changes iFrameHeigth, so the other two modes divide by 960.
		// Example: sized mode at height 1920 gives 30*1920/960=60 pixels.
		fFontSize=fFontSize*dm.heightPixels/iFrameHeigth;
   	 	TextView 	txtTitle = (TextView) this.findViewById(RTools.getID("title"));	
   	 	txtTitle.setText(strTitle);
   	 	txtTitle.setTextColor(Color.rgb(255, 232, 151));  
	    //通过LayoutParams类来指定组件的大小
	    layout_parent.getLayoutParams().height = iTopHeight;
        layout_parent.getLayoutParams().width = iDisWidth;
        //利用layout_webview容器调整webview大小
        layout_webview = (FrameLayout)findViewById(RTools.getID("webViewFrameLayout"));
        //通过LayoutParams类来指定组件的大小
        layout_webview.getLayoutParams().height = iDisHeight-iTopHeight;
        layout_webview.getLayoutParams().width = iDisWidth;
  	  	

  	  	AndroidBug5497Workaround.assistActivity(MyWebView.this,iTopHeight);
		// Runs after the first layout pass, then removes itself so the margins, button size and
		// pixel font size are applied only once.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layout_parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnForward.getLayoutParams();
				layoutParams.setMargins(iBtnX,iBtnY,0,0);
				layoutParams.width =iBtnWidth;
				layoutParams.height =iBtnHeight;
				btnForward.setLayoutParams(layoutParams);	
	   	 	TextView 	txtTitle = (TextView) MyWebView.this.findViewById(RTools.getID("title"));	
				txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fFontSize);
		}
		});

		// Bound to the main looper so page callbacks can post UI work: 1 shows the progress bar, 2
		// hides it, 3 shows an alert carrying the page's message text.
		handlerMsg = new Handler(mainActivity.getMainLooper()){
    		public void handleMessage(Message msg) {   
    			if (msg.what==1)
    				proBar.setVisibility(View.VISIBLE);
    			else if (msg.what==2)
    				proBar.setVisibility(View.GONE);
    			else if (msg.what==3){
    				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    				String finstr = (String)msg.obj;
					builder.setTitle("\ufffd\ufffd\u02be");
					builder.setMessage(finstr);
					builder.setPositiveButton("\u0237\ufffd\ufffd", null);
					builder.create().show();
    			}
    		}	
    	};
    	webView=(WebView)findViewById(RTools.getID("webView"));	
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);        
		webView.getSettings().setDomStorageEnabled(true);
		webView.requestFocus();
		webView.clearHistory();//清除历史记录
		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);  
		webView.getSettings().setSupportZoom(true);  
		webView.getSettings().setBuiltInZoomControls(true);  	
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Exposes this dialog's @JavascriptInterface methods to page script; each of the three
		// checks isPageTrusted before acting.
		webView.addJavascriptInterface(this, "wst");
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true); //设置可以访问文件
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); 
		webView.getSettings().setSupportMultipleWindows(true);
		//开启应用程序缓存
		webView.getSettings().setAppCacheEnabled(true);
		//禁止读取地理位置
		webView.getSettings().setGeolocationEnabled(false);
		webView.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
		// Together with clearCache below, pages come from the network on every load even though
		// the app cache is enabled.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient(){			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// In recharge mode, URLs with this scheme are handed to an external activity and
				// failures are only logged; all other URLs load in this WebView. Both paths return
				// true.
				if(iRechargeState>0&&(url.startsWith("gojek:")))
				{
					try{
						Intent gojekIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    view.getContext().startActivity(gojekIntent);
					}
					catch (android.content.ActivityNotFoundException ex){
						System.out.println("shouldOverrideUrlLoading Exception:"+ex.getMessage());
					}catch (Exception e)
					{ 
						System.out.println("shouldOverrideUrlLoading Exception:"+e.getMessage());
					}
				}
				else 
					view.loadUrl(url);
					return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records the URL at the start of each load so that trust checks judge the page
				// now loading; bPageIsLoaded false lets the close button stop an unfinished load.
				strPageUrl=url;
				bPageIsLoaded=false;
				handlerMsg.sendEmptyMessage(1);	
				super.onPageStarted(view, url, favicon);
			}			 
			@Override 
			public void onPageFinished(WebView view, String url) {
				bPageIsLoaded=true;
				handlerMsg.sendEmptyMessage(2);	
				if (!url.equalsIgnoreCase("about:blank"))
				{
					webView.setVisibility(View.VISIBLE); 
				}
				// A finished page whose URL contains either result path moves the state to 2, so
				// quitting reports completion instead of asking to cancel.
				if (iRechargeState>0)
				{
					if ((url.indexOf("airtime/complete")!=-1)||(url.indexOf("unibox/result")!=-1))
					{
						iRechargeState=2; //充值成功
					}
					System.out.println("onPageFinished url="+url);
				}
				super.onPageFinished(view, url);
				System.out.println("MyWebView:height="+webView.getHeight()+",con="+webView.getContentHeight()+",sclae="+webView.getScale());
			}	
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
  				// Posted to the handler as message 3 so the alert is built on the main thread.
  				Message msg = new Message();
				msg.what = 3;
				msg.obj = message;
				handlerMsg.sendMessage(msg);
				return super.onJsAlert(view, url, message, result);
			}
	        @Override
	        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Keeps the callback and asks the activity to open a picker; the activity must
				// pass the result back through onActivityResult with request code 6. Returning
				// true tells the WebView to wait for that callback.
				uploadMessageAboveL = filePathCallback;
				mainActivity.openImageChooserActivity();
	            return true;
	        }
 
		   // Hooks without @Override, matched by name; each keeps the single-Uri callback for
		   // onActivityResult.
		   public void openFileChooser(ValueCallback uploadFile, String acceptType) {
				uploadMessage = uploadFile;
				mainActivity.openImageChooserActivity();
		   }
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				uploadMessage = uploadMsg;
				mainActivity.openImageChooserActivity();
			}
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture)   {
				uploadMessage = uploadFile;
				mainActivity.openImageChooserActivity();
			}

		});	
		// Downloads are handed to whatever activity views the URL through ACTION_VIEW.
		webView.setDownloadListener(new MyWebViewDownLoadListener());	
		webView.clearCache(true);
		webView.clearHistory();
		// Set before loading so a script call that arrives before onPageStarted is still judged
		// against strUrl.
		strPageUrl=strUrl;
		webView.loadUrl(strUrl);
		btnForward.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		           // Down shows the pressed image; only ACTION_UP restores the normal image and
		           // quits. Returning false leaves the event unconsumed.
		           if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (needWidth>0 && needHeight>0)
							btnForward.setBackgroundResource(RTools.getDrawable("close_small_web2"));
						else
							btnForward.setBackgroundResource(RTools.getDrawable("ad_btn_other_1"));
		           } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE   
		                   || event.getAction() == MotionEvent.ACTION_CANCEL   
		                   || event.getAction() == MotionEvent.ACTION_UP) {
	       			if (event.getAction() == MotionEvent.ACTION_UP) {
		       			if (needWidth>0 && needHeight>0)
		       				btnForward.setBackgroundResource(RTools.getDrawable("close_small_web"));
		       			else
		       				btnForward.setBackgroundResource(RTools.getDrawable("ad_btn_other_0"));
						if (!bQuitReqIsSend) {
            				// An unfinished load is stopped before the quit request is posted.
            				if (!bPageIsLoaded) {
            					webView.stopLoading();
            				}
							quitWebView();
						}
					}
				}
				return false;
			}
		});	
	}
	/**
	 * 选择图片后的回调
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("onActivityResult requestCode = "+requestCode+ "data ="+data);
		// Only request code 6 is handled; nothing happens for any other code.
		if(requestCode==6)
		{
			if (uploadMessage == null && uploadMessageAboveL == null) return;
			Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
			if (uploadMessageAboveL != null) {
				onActivityResultAboveL(requestCode,resultCode,data);
			} else if (uploadMessage != null) {
				if(result==null)
				{
					uploadMessage.onReceiveValue(null);
					return;
				}
				String sourcePath = "file://" + getRealPathFromUri(lobby.getContext(), result);
				Uri uri =Uri.parse(sourcePath);
				System.out.println("onActivityResult uri = "+uri+"   sourcePath ="+sourcePath);
				uploadMessage.onReceiveValue(uri);
				uploadMessage = null;
			}else {
				uploadMessage.onReceiveValue(null);
			}

		}
	}

	/**
	 * Builds the result array from ClipData when several items were picked, otherwise from the
	 * single data string; a cancelled pick passes null. The callback is cleared so the WebView can
	 * open another chooser.
	 */
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != 6 || uploadMessageAboveL == null)
			return;
		if(data==null)
		{
			uploadMessageAboveL.onReceiveValue(null);
			return;
		}
		System.out.println("onActivityResult onActivityResultAboveL = "+requestCode);
		Uri[] results = null;
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String dataString = data.getDataString();
				ClipData clipData = data.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				else if (dataString != null)
					results = new Uri[]{Uri.parse(dataString)};
			}
		}
		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

	/**
	 * Dispatches on SDK level: below 11, 11 through 19, and above 19.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < 11) {
			return getRealPathFromUri_BelowApi11(context, contentUri);
		} else if (sdkVersion <= 19){
			return getRealPathFromUri_Api11To18(context, contentUri);
		}else{
			return getRealPathFromUri_AboveApi19(context, contentUri);
		}
	}

	// 5.0 以上版本可以使用这个方法
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getRealPathFromUri_AboveApi19(Context context, Uri uri) {
		System.out.println("getRealPathFromUri_AboveApi19 uri ="+uri);
		String filePath = null;
		String wholeID = DocumentsContract.getDocumentId(uri);

		// 使用':'分割
		String id = wholeID.split(":")[1];

		String[] projection = { MediaStore.Images.Media.DATA };
		String selection = MediaStore.Images.Media._ID + "=?";
		String[] selectionArgs = { id };

		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
		int columnIndex = cursor.getColumnIndex(projection[0]);

		if (cursor.moveToFirst()) filePath = cursor.getString(columnIndex);
		cursor.close();
		return filePath;
	}

	// 4.4及以下
	private static String getRealPathFromUri_Api11To18(Context context, Uri contentUri) {
		String filePath = null;
		System.out.println("getRealPathFromUri 0");
		final String[] proj = { MediaStore.Images.Media.DATA };

		System.out.println("getRealPathFromUri 1");
		CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
		System.out.println("getRealPathFromUri 2");
		Cursor cursor = loader.loadInBackground();
		System.out.println("getRealPathFromUri 3");
		if (cursor != null) {
			cursor.moveToFirst();
			System.out.println("getRealPathFromUri 4");
			filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
			System.out.println("getRealPathFromUri 5");
			cursor.close();
			System.out.println("getRealPathFromUri 6");
		}
		return filePath;
	}

	//3.0以下
	private static String getRealPathFromUri_BelowApi11(Context context, Uri contentUri) {
		String filePath = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Back goes through page history first; on the first page it quits unless a quit was already
	 * posted. The back key returns false without calling super.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  

        if (keyCode == KeyEvent.KEYCODE_BACK ) {  
        	if (webView.canGoBack()) {
        		webView.goBack();
        	} else {
				if (!bQuitReqIsSend) {
					quitWebView();
				}
        	}
    		return false;  
        }
        return super.onKeyDown(keyCode, event);  
	} 
	/**
	 * Recharge state 2 posts 178 with the completion string and then quits. State 1 asks for
	 * confirmation on the UI thread; "Yes" posts 178 with the close string, resets the title and
	 * state, and calls this method again, which then takes the plain quit path. Quitting posts
	 * 165.
	 */
	private void quitWebView()
	{
		boolean isQuit=true;
		if (iRechargeState>0)
		{
			if (iRechargeState==2)
			{
				//继续消息返回
		  		Message msg2Js = new Message();
		   		msg2Js.what=178;
		  		msg2Js.obj="codapayComplete";
		  		AndroidApi.handlerMsg .sendMessage(msg2Js);
			}else
			{
		   		isQuit=false;
				mainActivity.runOnUiThread(new Runnable() { public void run() { //wst在后台线程调用时, 对话框要在主线程创建
	    		new AlertDialog.Builder(mainActivity).setTitle("Toko")
		    	.setMessage("Apakah kamu ingin membatalkan transaksi?")
	    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		    			@Override
		    			public void onClick(DialogInterface arg0, int arg1) {
					  		Message msg2Js = new Message();
					   		msg2Js.what=178;
					  		msg2Js.obj="codapayClose";
					  		AndroidApi.handlerMsg .sendMessage(msg2Js);
		    				strTitle="";
		    				iRechargeState=0;
		    				quitWebView();
		    			}
		    		})
		    		.setNegativeButton("No", new DialogInterface.OnClickListener() {

		    			@Override
		    			public void onClick(DialogInterface arg0, int arg1) {
		    				bQuitReqIsSend=false;
		    			}
		    		}).create().show();
				}});
			}
		}
		if (isQuit){
			bQuitReqIsSend=true;
			Message msg2Jas = new Message();
			msg2Jas.what= 165;
			AndroidApi.handlerMsg.sendMessage(msg2Jas);
		}
	}
	@android.webkit.JavascriptInterface
	public void startFunction(){  
		System.out.println("js调用了java函数startFunction");
		if (!isPageTrusted()) return;
		mainActivity.runOnUiThread(new Runnable() { public void run() { //webView只能在主线程使用
		if (!bQuitReqIsSend) {
			if (!webView.canGoBack()) {
				bQuitReqIsSend=true;
				quitWebView();
			}
		}
		}});
	}  
	private boolean isPageTrusted()
	{
		// Compares only the hosts, ignoring case; scheme, port and path play no part.
		return String.valueOf(Uri.parse(strPageUrl).getHost()).equalsIgnoreCase(String.valueOf(Uri.parse(strUrl).getHost()));
	}
	@android.webkit.JavascriptInterface
	public void CallbackByJS(String strParam,String strIfQuit) {  
		System.out.println("js\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdjava\ufffd\ufffd\ufffd\ufffdCallbackByJS,strParam="+strParam+",strIfQuit="+strIfQuit);	
		if (!isPageTrusted()) return;

		if(strParam.startsWith("wsurl_wsprotocol_"))
		{
			int connet = 0;
			for(int i = 17; i < strParam.length(); i++)
			{
				if(strParam.charAt(i) == '_' && connet == 0)
				{
					connet = i;
				}
			}
			String wsurl = null;
			String wsprotocol = null;
			wsurl = strParam.substring(17,connet);
			wsprotocol = strParam.substring(connet + 1,strParam.length());
			System.out.print(connet);
			System.out.print(17);
			System.out.print("wsurl_wsprotocol_"+"   "+wsurl+"\n");
			System.out.print("wsurl_wsprotocol_"+"   "+wsprotocol+"\n");
			if(gWebSocketClient != null && gWebSocketClient.GetSocket() != null) {
				gWebSocketClient.disconnect();
			}
			gWebSocketClient = new WebSocketClient(URI.create(wsurl),wsprotocol, new WebSocketListener(),null);
			gWebSocketClient.connect();
		}
		
		if(strParam.startsWith("wssend_"))
		{
			String msgWs = strParam.substring(7,strParam.length());
			System.out.println(msgWs+"\n");
			if (gWebSocketClient != null){
				gWebSocketClient.send(msgWs);
			}
		}
		if (strIfQuit.equalsIgnoreCase("true"))
		{
			if (!bQuitReqIsSend) {
				bQuitReqIsSend=true;
				quitWebView();
			}
		}
	  		
  		if (strParam.length()>0)
  		{
	  		Message msg2Js = new Message();
	   		msg2Js.what=178;
	  		msg2Js.obj=strParam;
	  		AndroidApi.handlerMsg .sendMessage(msg2Js);
  		}
	}
	public WebView GetWebView()
	{
		return webView;
	}

    /**
     * One static client shared by all instances; each wsurl command replaces it after
     * disconnecting a live one.
     */
    public static WebSocketClient gWebSocketClient;
	/**
	 * Relays socket events into the page as chatWebSocket calls through javascript: URLs.
	 * JSONObject.quote turns each payload into a string literal; binary data is decoded as UTF-8.
	 * Close and error pass a JSON string with "code" and "data".
	 */
	public class WebSocketListener implements WebSocketClient.Listener
	{
		@Override
		public void onConnect() {
			webView.loadUrl("javascript:chatWebSocket.onopen()");
			Log.d("Listener", "Connected!");
		}
  
		@Override
		public void onMessage(String message) {
			webView.loadUrl("javascript:chatWebSocket.onmessage("+JSONObject.quote(message)+")");
			Log.d("Listener", String.format("Got string message! %s", message));
		}
  
		@Override
		public void onMessage(byte[] data) {
			webView.loadUrl("javascript:chatWebSocket.onmessage("+JSONObject.quote(new String(data, StandardCharsets.UTF_8))+")");
			Log.d("Listener", String.format("Got binary message! %s", data));
		}
  
		@Override
		public void onDisconnect(int code, String reason) {
			JSONObject onclosedata = new JSONObject();
			try {
				onclosedata.put("code",code);
				onclosedata.put("data",reason);
			}
			catch (JSONException e) {
                   e.printStackTrace();
			}
			webView.loadUrl("javascript:chatWebSocket.onclose(" + JSONObject.quote(onclosedata.toString()) + ")");
			Log.d("Listener", String.format("Disconnected! Code: %d Reason: %s", code, reason));
		}
  
		@Override
		public void onError(Exception error) {
			JSONObject onerrordata = new JSONObject();
			try {
				onerrordata.put("code","E");
				onerrordata.put("data",error.getMessage());
			}
			catch (JSONException e) {
                e.printStackTrace();
			}
			webView.loadUrl("javascript:chatWebSocket.onerror("+JSONObject.quote(onerrordata.toString()) +")");
			Log.e("Listener", error.getMessage());
		}
	}
	@android.webkit.JavascriptInterface
	public void CallbackByJSForWXEnjoy(String strParam,String strContent,String strUrl,String strShareType) {  
		System.out.println("js\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdjava\ufffd\ufffd\ufffd\ufffdCallbackByJSForWXEnjoy,strParam="+strParam+",strContent="+strContent+",strUrl="+strUrl+",strShareType="+strShareType);	
		if (!isPageTrusted()) return;
		if ((AndroidApi.GetSelfPackageName().equalsIgnoreCase("com.pelranor.lobby")
				||AndroidApi.GetSelfPackageName().equalsIgnoreCase("com.pelranor.lobby.baidu"))
		&& (strShareType.equalsIgnoreCase("2") || strShareType.equalsIgnoreCase("4")))	{//微信
			AndroidShare.GameShare(strShareType, "", strParam,strContent,strUrl, AndroidShare.strAppID, "", "", "1", "");
		}
	}  
	/**
	 * 创建一个下载监听类，必须实现下载监听接口
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mainActivity.startActivity(intent);
		}
	}
	/**
	 * Blocking read on the calling thread; lines are joined without separators, and after an error
	 * whatever was read so far is returned, possibly empty.
	 */
	public String getHtmlSource(String StrUrl) 
	{
		 StringBuffer sb = new StringBuffer();  
		  try {  
		   URL url = new URL(StrUrl);  
		   BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"));  
		   String temp;  
		   while ((temp = in.readLine()) != null) {  
		    sb.append(temp);  
		   }  
		   in.close();  
		  } catch (MalformedURLException me) {  
		   System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdURL\ufffd\ufffd\u02bd\ufffd\ufffd\ufffd\ufffd\ufffd\u28e1\ufffd\ufffd\ufffd\ufffd\u03f8\ufffd\ufffd\ufffd\ufffd");  
		  } catch (IOException e) {  
		   e.printStackTrace();  
		  }  
		  return sb.toString();  
	}
	/**
	 * Joins the text of every title element, matched non-greedily, then strips the tags. Example:
	 * "<title>A</title>x<title>B</title>" gives "AB". Without DOTALL a title broken across lines
	 * would not match, but getHtmlSource has already removed the line breaks.
	 */
	public String getTitle(String html) {

	List<String> list = new ArrayList<String>();
	// 捕捉<title>标签的正则表达式。
	String tdReg = "<title>.*?</title>";
	Pattern patternTd = Pattern.compile(tdReg);
	Matcher matcherTd = patternTd.matcher(html);
		while (matcherTd.find()) {
			list.add(matcherTd.group());
		}
	String outStr = "";
	for (int i = 0; i < list.size(); i++) {
		outStr += list.get(i);
		}
	return outTag(outStr);
	}
	public String outTag(String title) {

		// Removes each shortest span from '<' to '>'.
		String outTitle = title.replaceAll("<.*?>", "");
		return outTitle;
	}
	//改变标题
	public void ChangeTitle(String strTitle){
		TextView txtTitle = (TextView) this.findViewById(RTools.getID("title"));
	    txtTitle.setText(strTitle);
	}

	protected void startActivityForResult(Intent intent, int requestCode) {}
}
