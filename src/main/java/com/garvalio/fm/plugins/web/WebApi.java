/*
 * Embeds a web view in the host activity as the "fm.web" plugin, drives it from core requests, and
 * reports page events back out. A core request queues open, an optional search box and a load in
 * pendingTasks; the queue is drained on a single-thread executor once web core initialisation
 * reports finished, and later requests drain straight away. The view tree is parentView, a
 * vertical LinearLayout holding the optional search box at index 0 and the web view below it,
 * added to the activity content at the rectangle kept in size. Page events leave through onResult
 * and runQml, and page script calls in through runNative on the "fmhtml" interface. runNative only
 * answers while the current page's origin matches the origin of the last URL opened by load or
 * refresh.
 */
package com.garvalio.fm.plugins.web;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WebApi extends PluginBase {
	/**
	 * Last rectangle applied to parentView, in activity content coordinates; open sets it, resize
	 * falls back to it for missing keys, and setVisible reinserts the view with it.
	 */
	private Rect size = new Rect();
	private WebSettings webSettings;
	private WebView webView;
	private LinearLayout parentView;
	private LinearLayout searchBox;
	/**
	 * Tasks queued by loadFromCore and drained by execute; both touch it while holding this
	 * object's monitor, so the queue and inited change together.
	 */
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	/**
	 * JavaScript assignment built by the layout listener, for example
	 * "fmhtml.webSize={x:0,y:150,width:1080,height:1770}".
	 */
	private String webSize = "";
	/**
	 * False until the first onCoreInitFinished; until then loadFromCore only queues its tasks.
	 */
	private boolean inited = false;
	private String trustedOrigin;// 应用自己加载的页面的源（load、refresh），只有它的页面可调用 runNative
	/**
	 * Null until the first onPageStarted, and runNative lets calls through while it is null.
	 */
	private volatile String pageOrigin;// 当前页面的源

	/**
	 * Appended to the app files directory to give the database and app cache path, which
	 * clearCache later deletes.
	 */
	private static final String APP_CACHE_DIRNAME = "/webcache";


	/**
	 * Returns "{}" when no web view exists yet, otherwise the JSON string produced on the UI side
	 * through sync.
	 */
	public String getWebFrame()
	{
		if(webView==null)
		{
			return "{}";
		}
		return sync(null, new SyncBlock() {
			@Override
			public String run() throws Throwable {
				Rect frame = new Rect();
				// The visible display frame's top is added so y counts from the window top, not
				// from below the status bar; for example a web view at y 150 inside parentView
				// with frame.top 72 reports y 222.
				context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				return getJSONObject(new String[]{"x", "y", "width", "height"},
						new Object[]{parentView.getX(), webView.getY() + frame.top, parentView.getWidth(), webView.getHeight()}).toString();
			}
		});
	}

	/**
	 * Plugin name the core uses to route requests here.
	 */
	@Override
	public String name() {
		return "fm.web";
	}

	/**
	 * Submits the queued tasks in list order to one new single-thread executor, so open runs
	 * before showSearchBox and load, each off the caller's thread. The list is cleared right after
	 * submitting, and shutdown lets the submitted tasks finish while refusing new ones. Callers
	 * hold this object's monitor; an empty queue creates no executor.
	 */
	private void execute()
	{
		if (pendingTasks.size() > 0)
		{
			ExecutorService executor = Executors.newSingleThreadExecutor();
			for (Runnable runnable : pendingTasks)
			{
				executor.submit(runnable);
			}
			pendingTasks.clear();
			executor.shutdown();//关闭线程池
		}
	}

	//加载
	private synchronized void loadFromCore(final PluginRequest request) {
		// open is queued for every request; it does nothing when parentView already exists, so
		// repeated requests only add the search box or a new load.
		pendingTasks.add(new Runnable() {
			@Override
			public void run() {
				open(request);
			}
		});

		if (request.getBoolean("isShowSearchBox", false))
		{
			pendingTasks.add(new Runnable() {
				@Override
				public void run() {
					showSearchBox();
				}
			});
		}

		// load is queued only when the "url" key is present; an empty value still reaches load,
		// which then falls back to the saved URL.
		if (request.has("url")) {
			pendingTasks.add(new Runnable() {
				@Override
				public void run() {
					load(request);
				}
			});
		}

		// Once inited, run now; otherwise onCoreInitFinished runs the queue and sets inited inside
		// the same lock, so no request is queued between that drain and the flag change.
		if (inited)
		{
			execute();
		}
	}

	private void showSearchBox()
	{
		// The checks run inside the block, so they see parentView as set by an open block that has
		// already run; the parent check stops the box being added twice.
		async(null, new AsyncBlock() {
			@Override
			public void run() throws Throwable {
				if (parentView != null && searchBox.getParent() == null)
				{
					// Index 0 places the box above the web view in the vertical layout.
					parentView.addView(searchBox, 0);
					parentView.invalidate();
				}
			}
		});
	}

	private void hideSearchBox()
	{
		// Unlike showSearchBox, the check runs on the caller's thread before the block is posted.
		if (parentView != null && searchBox.getParent() != null)
		{
			async(null, new AsyncBlock() {
				@Override
				public void run() throws Throwable {
					parentView.removeView(searchBox);
					parentView.invalidate();
				}
			});
		}
	}

	/**
	 * Same flow as load, except the cache mode is chosen first from connectivity.
	 */
	private void refresh(final PluginRequest request)
	{

		async(null, new AsyncBlock() {
			@Override
			public void run() throws Throwable {
				if (webView != null)
				{
					// Offline, LOAD_CACHE_ONLY makes the view serve pages from its cache instead
					// of trying the network.
					if(isNetworkConnected(context)) {
						webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
					} else {
						webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
					}

					String url = request.getString("url", "");

					// An empty URL falls back to the last one saved under "url" in the "web_url"
					// preferences; if both are empty nothing loads.
					if (url == null || url.length() <= 0)
					{
						SharedPreferences preferences = context.getSharedPreferences("web_url", Context.MODE_PRIVATE);
						url = preferences.getString("url", "");
					}

					if(!url.isEmpty()) {
						// Only this method and load set trustedOrigin, so only pages they open may
						// call runNative.
						trustedOrigin = origin(url);
						webView.loadUrl(url);

						// Child 0 is the EditText added by initSearchBox, so the box shows the
						// loaded URL.
						View v = searchBox.getChildAt(0);
						if (v instanceof EditText)
						{
							EditText edt = (EditText) v;
							edt.setText(url);
						}

						//保存url
						SharedPreferences preferences = context.getSharedPreferences("web_url", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("url", url);
						editor.apply();
					}
				}
			}
		});
	}

	private void initSearchBox()
	{
		TextView tv = new TextView(context);
		// A text size of 1 dip read back in pixels gives the display density, so boxHeight is 50
		// dp; at density 3.0 the box is 150 px and its children 144 px.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1.0f);
		float dip = tv.getTextSize();
		int boxHeight = (int)(50.0f * dip);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, boxHeight);
		searchBox = new LinearLayout(context);
		searchBox.setBackgroundColor(Color.LTGRAY);
		searchBox.setOrientation(LinearLayout.HORIZONTAL);
		searchBox.setPadding(0,0,0,0);
		searchBox.setLayoutParams(linearParams);

		// Create EditText
		final EditText urlEdit = new EditText(context);
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, boxHeight * 48 / 50);
		urlEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		urlEdit.setHint("输入URL");
		urlEdit.setBackgroundDrawable(null);
		urlEdit.setBackgroundColor(Color.WHITE);
		urlEdit.setTextColor(Color.BLACK);
		urlEdit.setSingleLine(true);
		// With zero widths, weights 8 and 1 split the row so the field takes eight ninths and the
		// Go button one ninth.
		editParams.weight = 8;
		editParams.gravity = Gravity.CENTER_VERTICAL;
		searchBox.addView(urlEdit, 0, editParams);

		// Create button
		final TextView button = new TextView(context);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		button.setText("Go");
		button.setGravity(Gravity.CENTER);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(Color.BLACK);
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Recolours the label while pressed; returning false lets the click listener still
				// receive the tap.
				switch (motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						button.setTextColor(Color.YELLOW);
						break;
					case MotionEvent.ACTION_UP:
						button.setTextColor(Color.BLACK);
						break;
				}
				return false;
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, boxHeight * 48 / 50);
		buttonParams.weight = 1;
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		searchBox.addView(button, 1, buttonParams);

		//为按钮绑定事件监听器
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A URL typed here loads and is saved but leaves trustedOrigin unchanged, so if
				// its origin differs runNative refuses the page's calls.
				String url = urlEdit.getText().toString();
				if (url.length() > 0 && webView != null)
				{
					webView.loadUrl(url);

					//保存url
					SharedPreferences preferences = context.getSharedPreferences("web_url", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("url", url);
					editor.apply();
				}
			}
		});
	}

	private LinearLayout getParentView() {
		// Built once and reused until close sets parentView back to null; the search box is
		// rebuilt with it.
		if(parentView == null)
		{
			parentView = new LinearLayout(context);
			parentView.setOrientation(LinearLayout.VERTICAL);

			//创建搜索框
			initSearchBox();


			// Overrides loadUrl so "javascript:" URLs are run as script when the web core is not
			// initialised or the view underneath is the platform WebView; every other URL goes to
			// the normal load.
			webView = new WebView(context) {
				// Message code passed along with the script to the internal sendMessage on
				// releases older than KitKat.
				private static final int EXECUTE_JS = 194;

				@Override
				public void loadUrl(final String url) {

					// Any throwable, from reflection or from the load, is caught and dropped, so
					// callers see no error.
					try {
						// "javascript:" URLs are run directly when the system WebView core is in use
						if (url.startsWith("javascript:") && (!QbSdk.isTbsCoreInited() || getView() instanceof android.webkit.WebView)) {
							final String jsContent = url.replace("javascript:", "");
							// From KitKat the script runs through evaluateJavascript and its
							// result is ignored.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								this.evaluateJavascript(jsContent, new ValueCallback<String>() {

									@Override
									public void onReceiveValue(String value) {

									}

								});
							} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								// On Jelly Bean releases before KitKat the internal core is
								// reached through the mProvider field; earlier releases hold it
								// directly on WebView.
								Field declaredField = android.webkit.WebView.class.getDeclaredField("mProvider");
								declaredField.setAccessible(true);
								Object mProvider = declaredField.get(getView());
								Field declaredFieldProvider = mProvider.getClass().getDeclaredField("mWebViewCore");
								declaredFieldProvider.setAccessible(true);
								Object object = declaredFieldProvider.get(mProvider);
								Method sendMessageMethod = object.getClass().getDeclaredMethod("sendMessage", Message.class);
								sendMessageMethod.setAccessible(true);
								sendMessageMethod.invoke(object, Message.obtain(null, EXECUTE_JS, jsContent));
							} else {
								Field declaredField = android.webkit.WebView.class.getDeclaredField("mWebViewCore");
								declaredField.setAccessible(true);
								Object mWebViewCore = declaredField.get(getView());
								Method sendMessageMethod = mWebViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
								sendMessageMethod.setAccessible(true);
								sendMessageMethod.invoke(mWebViewCore, Message.obtain(null, EXECUTE_JS, jsContent));
							}

						} else {
							super.loadUrl(url);
						}
					}catch (Throwable e){

					}
				}
			};

			webSettings = webView.getSettings();

			// From Lollipop, https pages may load http subresources.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			webSettings.setJavaScriptEnabled(true);  //支持js
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setAllowFileAccess(true);

			webSettings.setAllowContentAccess(true);
			// file: pages may not read other files or other origins through script, while file:
			// and content: URLs can still be loaded.
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);

			// 不支持缩放
			webSettings.setSupportZoom(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setDisplayZoomControls(false);

			// Wide viewport plus overview mode fit the page width to the view.
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);

			webSettings.setGeolocationEnabled(true);
			webSettings.setDomStorageEnabled(true);

			//h5缓存机制
			String cacheDirPath = context.getFilesDir().getAbsolutePath()+ APP_CACHE_DIRNAME;
			Log.e("TAG", "cacheDirPath-----------------" + cacheDirPath);

			//设置数据库缓存路径
			webSettings.setDatabaseEnabled(true);
			webSettings.setDatabasePath(cacheDirPath);
			//应用可以有缓存
			webSettings.setAppCacheEnabled(true);
			//设置缓存的路径
			webSettings.setAppCachePath(cacheDirPath);
			// 设置缓存大小
			webSettings.setAppCacheMaxSize(Integer.MAX_VALUE);
			// Initial cache mode, chosen the same way as in refresh.
			if(isNetworkConnected(context)) {
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			}

			//js
			webView.addJavascriptInterface(this, "fmhtml");

			//WebChromeClienet的优势是它可以处理alert, onJsPrompt, favicon,加载进度之类的
			webView.setWebChromeClient(webChromeClient);

			// webViewClient keeps navigation in this view and reports page events; webChromeClient
			// handles dialogs, console output and progress.
			webView.setWebViewClient(webViewClient);


			// Fills the space left below the search box, if shown.
			LinearLayout.LayoutParams  linearParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			parentView.addView(webView, linearParams);
			webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

					// Only a real change of bounds is pushed to the page as fmhtml.webSize through
					// runJavaScript; for example bounds 0,150,1080,1920 give width 1080 and height
					// 1770.
					if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
					{
						//size 改变了
						webSize = "fmhtml.webSize={x:" + left + ",y:" + top + ",width:" + (right - left) + ",height:" + (bottom - top) + "}";
						runJavaScript(new PluginRequest(getJSONObject(new String[]{"url"}, new Object[]{webSize})));
					}
				}
			});
		}
		return parentView;
	}

	//WebViewClient主要帮助WebView处理各种通知、请求事件
	private WebViewClient webViewClient = new WebViewClient() {
		// Loads every link in this same view and returns true, so navigation never leaves for
		// another app.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		//是新版本的WebViewClient
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Before Lollipop the request's string form is used as the URL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				view.loadUrl(request.getUrl().toString());
			} else {
				view.loadUrl(request.toString());
			}
			return true;
		}

		//onPageStarted方法，它会回调页面已经开始加载这个事件
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Set at the start of each navigation, including links and search box loads, so
			// runNative checks the page actually shown; plugins are then told on the UI thread.
			pageOrigin = origin(url);
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (PluginBase plugin : pluginManager.getPlugins().values()) {
						plugin.onPageStarted(url, favicon);
					}
				}
			});
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The URL goes to the core as "pageFinished" and to the "fm.qt" plugin through runQml.
			onResult("pageFinished", url);
			runQml("pageFinished", url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Error fields are sent as one JSON string to both listeners.
			String error = getJSONObject(new String[]{"errorCode", "description", "failingUrl"},
					new Object[]{errorCode, description, failingUrl}).toString();
			onResult("ReceivedError", error);
			runQml("ReceivedError", error);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}
	};


	/**
	 * Routes a key/value pair to the "fm.qt" plugin's runQml with an empty callback. It goes
	 * through this class's runNative, so it is dropped when the current page's origin differs from
	 * trustedOrigin, and it also raises "runNativeSignal".
	 */
	private void runQml(String key, String value)
	{
		JSONObject args = getJSONObject(new String[]{"key", "value"}, new Object[]{key, value});
		runNative(getJSONObject(new String[]{"class", "method", "args", "callback"}, new Object[]{"fm.qt", "runQml", args, ""}).toString());
	}

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
			super.onConsoleMessage(consoleMessage);
			async(new AsyncBlock() {
				@Override
				public void run() throws Throwable {
					//允许直接记录html日志
					String message = consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "):" + consoleMessage.message();
					// Maps the console level onto FmLog.Level by ordinal, so it relies on both
					// enums listing levels in the same order.
					String level = FmLog.Level.values()[consoleMessage.messageLevel().ordinal()].name();
					String logString = getJSONObject(new String[]{"tag", "message"}, new Object[]{level, message}).toString();
					onResult("logged", logString);


				}
			}, null);

			return true;
		}
		/*
		*  处理javascript中的alert
		*/
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			//带有alert的javascript代码会回调该方法，javaScript中alert函数的message参数会传递给我们
			Log.e("TAG", "onJsAlert--------"+message+result.toString());
			// Dialogs are built only while the activity is not finishing; setCancelable(false)
			// leaves the button as the way to resolve the result.
			if (!context.isFinishing()) {
				new AlertDialog.Builder(view.getContext())
						.setTitle("提示")
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
								dialog.dismiss();
							}
						})
						.create().show();
			}
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// OK confirms and Cancel cancels, giving the page's confirm() true or false.
			if (!context.isFinishing()) {
				new AlertDialog.Builder(view.getContext())
						.setTitle("确认")
						.setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
								dialog.dismiss();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
								dialog.dismiss();
							}
						})
						.setCancelable(false)
						.create()
						.show();
			}
			return true;
		}


		// Shows the message above a field prefilled with defaultValue; OK returns the typed text
		// to prompt(), Cancel resolves it as cancelled.
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			//JsPromptResult是扩展父类的方法加上去的，这个方法是为了解决web与js交互
			//当js需要与web交互，即调用Android方法，调用属性，解析数据的时候会调用。
			if (!context.isFinishing()) {
				final EditText editText = new EditText(view.getContext());
				editText.setText(defaultValue);

				TextView textView = new TextView(view.getContext());
				textView.setText(message);

				LinearLayout ll = new LinearLayout(view.getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(textView,0);
				ll.addView(editText,1);

				new AlertDialog.Builder(view.getContext())
						.setTitle("输入")
						.setView(ll)
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm(editText.getText().toString());
								dialog.dismiss();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
								dialog.dismiss();
							}
						})
						.create()
						.show();
			}
			return true;
		}


		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			//newProgress1-100之间的整数
			double progress = (newProgress*1.0)/100; //返回0.00-1.00
			Log.e("", "onProgressChanged: "+ progress);
			onResult("progress", progress);
		}

		/**
		 * 设置的最大缓存值，当超过这个缓存时，可以回调此方法。
		 */
		@Override
		public void onReachedMaxAppCacheSize(long sizeInBytes, long totalSpaceLeft, WebStorage.QuotaUpdater quotaUpdater) {
			super.onReachedMaxAppCacheSize(sizeInBytes, totalSpaceLeft, quotaUpdater);
			Log.e("TAG", "onReachedMaxAppCacheSize----------------"+sizeInBytes+"l1--------"+totalSpaceLeft);
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long quota, long estimatedDatabaseSize, long totalQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
		}


	};

	/**
	 * Returns false for a null context or when no network is active; used to pick the cache mode.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Runs on the UI thread. The "isInit" flag is read and then set true at once, so full
	 * environment init is tried only on the first launch where the core can load and is not yet
	 * initialised. In every other case the callback is invoked directly, onCoreInitFinished then
	 * onViewInitFinished(true), which still drains the queue.
	 */
	private void initSDK(final QbSdk.PreInitCallback preInitCallback)
	{
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				context.getWindow().setFormat(PixelFormat.TRANSLUCENT);
				SharedPreferences preferences = context.getSharedPreferences("TbsX5Init", Context.MODE_PRIVATE);
				boolean isInited = preferences.getBoolean("isInit", false);
				preferences.edit().putBoolean("isInit", true).apply();
				if (!isInited && QbSdk.canLoadX5(context) && !QbSdk.isTbsCoreInited()) {
					QbSdk.initX5Environment(context, preInitCallback);
				} else {
					if (preInitCallback != null) {
						preInitCallback.onCoreInitFinished();
						preInitCallback.onViewInitFinished(true);
					}
				}
			}
		});
	}

	private void insertView(View view, final int width, final int height, final int x, final int y)
	{
		// A view that already has a parent is left alone, so a repeated open or setVisible does
		// not add it twice.
		if(view!=null && view.getParent()==null) {

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (width, height);


			// Position is set through translation on the view, while the layout params only give
			// the size.
			view.setX(x);
			view.setY(y);
			context.addContentView(view, lp);
		}
	}

	/**
	 * Logs the call and raises "runNativeSignal" before handing the call to the base class.
	 */
	@Override
	@JavascriptInterface
	public String runNative(String trans) {
		if (pageOrigin != null && !pageOrigin.equals(trustedOrigin)) return "";// 其他源的页面（输入或点击的链接）不能调用
		Log.e("TAG", "runNative----------------" + trans);
		onResult("runNativeSignal", trans);
		return super.runNative(trans);
	}
	private static String origin(String url) {
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getAuthority();
	}

	private void open(final PluginRequest request)
	{
		// Does nothing once parentView exists; missing x and y default to 0 and missing sizes to
		// the window attributes.
		if(parentView==null) {
			async(null, new AsyncBlock() {
				@Override
				public void run() throws Throwable {
					int x = request.getInt("x", 0);
					int y = request.getInt("y", 0);
					int width = request.getInt("width", context.getWindow().getAttributes().width);
					int height = request.getInt("height", context.getWindow().getAttributes().height);

					// The rectangle is stored before insertion so resize and setVisible can reuse
					// it.
					size.set(x, y, x+width, y+height);
					insertView(getParentView(), width, height, x, y);
				}
			});
		}
	}

	private void resize(final PluginRequest request)
	{
		if(parentView!=null) {
			async(null, new AsyncBlock() {
				@Override
				public void run() throws Throwable {
					// Each missing key keeps its stored value; for example size 0,0,1080,1700 with
					// only y=200 gives the rectangle 0,200,1080,1900.
					int x = request.getInt("x", size.left);
					int y = request.getInt("y", size.top);
					int width = request.getInt("width", size.width());
					int height = request.getInt("height", size.height());
					size.set(x, y, x+width, y+height);

					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					params.width = width;
					params.height = height;
					parentView.setLayoutParams(params);
					parentView.setX(x);
					parentView.setY(y);
				}
			});
		}
	}

	private void close()
	{
		// Detaches and destroys the view and clears both fields, so the next open builds a fresh
		// tree.
		if(parentView!=null) {
			async(null, new AsyncBlock() {
				@Override
				public void run() throws Throwable {
					removeView(parentView);
					webView.destroy();
					parentView = null;
					webView = null;
				}
			});
		}
	}

	private void setVisible(final PluginRequest request)
	{
		// "visible" reattaches at the stored rectangle, "gone" detaches but keeps the web view
		// alive, and any other value keeps the layout with alpha 0.
		final String visible = request.getString("visible", "visible");
		if(parentView!=null) {
			async(null, new AsyncBlock() {
				@Override
				public void run() throws Throwable {
					if ("visible".equals(visible)) {
						insertView(parentView, size.width(), size.height(), size.left, size.top);
						parentView.setAlpha(1.0f);
					} else if ("gone".equals(visible)) {
						removeView(parentView);
					} else {
						parentView.setAlpha(0);
					}
				}
			});
		}
	}

	private void removeView(View view)
	{
		// Detaches the view from whatever parent holds it; a view without a parent is ignored.
		if (view!=null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	private void zoomIn()
	{
		if(webView!=null) {
			// Zoom runs on the UI thread.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.zoomIn();
				}
			});
		}
	}

	private void zoomOut()
	{
		if(webView!=null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.zoomOut();
				}
			});
		}
	}

	private void reload()
	{
		if (webView != null)
		{
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.reload();
				}
			});
		}
	}

	/**
	 * Read on the caller's thread; the answer is the string "true" or "false", and "false" when no
	 * view exists.
	 */
	private String canGoBack()
	{
		if (webView!= null)
		{
			return String.valueOf(webView.canGoBack());
		}
		return String.valueOf(false);
	}

	private String canGoForward()
	{
		if (webView!= null) {
			return String.valueOf(webView.canGoForward());
		}
		return String.valueOf(false);
	}

	private void goBack()
	{
		if(webView!=null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.goBack();
				}
			});
		}
	}

	private void goForward()
	{
		if(webView!=null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.goForward();
				}
			});
		}
	}

	private void goBackOrForward(final PluginRequest request)
	{
		if(webView!=null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Negative steps go back and positive steps go forward through history; a
					// missing step defaults to 0.
					webView.goBackOrForward(request.getInt("step", 0));
				}
			});
		}
	}

	private void load(final PluginRequest request)
	{
		// Same steps as refresh without changing the cache mode; the URL also sets trustedOrigin,
		// fills the search field and is saved for later empty requests.
		async(null, new AsyncBlock() {
			@Override
			public void run() throws Throwable {
				if (webView != null) {
					String url = request.getString("url", "");

					if (url == null || url.length() <= 0)
					{
						SharedPreferences preferences = context.getSharedPreferences("web_url", Context.MODE_PRIVATE);
						url = preferences.getString("url", "");
					}

					if(!url.isEmpty()) {
						trustedOrigin = origin(url);
						webView.loadUrl(url);

						View v = searchBox.getChildAt(0);
						if (v instanceof EditText)
						{
							EditText edt = (EditText) v;
							edt.setText(url);
						}

						//保存url
						SharedPreferences preferences = context.getSharedPreferences("web_url", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("url", url);
						editor.apply();
					}
				}
			}
		});
	}

	private void clearCache()
	{
		// Clears memory and disk cache, deletes the two databases, then removes the cache
		// directory recursively.
		webView.clearCache(true);
		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");

		File file = new File(context.getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
		if(file.exists())
		{
			deleteFile(file);
		}
	}

	/**
	 * Depth-first: children are deleted before their directory so the directory is empty when its
	 * own delete runs.
	 */
	public void deleteFile(File file) {
		Log.i("TAG", "delete file path=" + file.getAbsolutePath());
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			Log.e("TAG", "delete file no exists " + file.getAbsolutePath());
		}
	}

	private void runJavaScript(final PluginRequest request)
	{
		// The "url" value is script without the prefix; the overridden loadUrl chooses how it
		// runs.
		if(webView!=null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:" + request.getString("url", ""));
				}
			});
		}
	}

	/**
	 * Lifecycle hooks that start core init, forward log broadcasts, and pause or resume the view
	 * with the activity.
	 */
	private ActivityEvent event = new ActivityEvent() {

		private BroadcastReceiver logReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Forwards FmLog broadcasts as "logged", passing the JSONObject itself where the
				// console path passes its string form.
				if (FmLog.ACTION.equals(intent.getAction()))
				{

					String tag = intent.getStringExtra("tag");
					String message = intent.getStringExtra("message");
					onResult("logged", getJSONObject(new String[]{"tag", "message"}, new Object[]{tag, message}));
				}
			}
		};

		@Override
		public void onCreate() {
			super.onCreate();
			// Draining the queue and setting inited happen under the same lock as loadFromCore.
			initSDK(new QbSdk.PreInitCallback() {
				@Override
				public void onCoreInitFinished() {
					synchronized (WebApi.this) {
						execute();
						inited = true;
					}
				}

				@Override
				public void onViewInitFinished(boolean isX5) {
				}
			});

			// Registered here and unregistered in onDestroy, so the two calls stay paired.
			context.registerReceiver(logReceiver, new IntentFilter(FmLog.ACTION));
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// An empty request makes resize reapply the stored rectangle after a configuration
			// change.
			PluginRequest request = new PluginRequest(new JSONObject());
			resize(request);
		}

		@Override
		public void onResume() {
			super.onResume();
			if (webView != null)
			{
				// Timers are resumed before the view and paused in onPause in the same order.
				webView.resumeTimers();
				webView.onResume();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (webView != null) {
				webView.pauseTimers();
				webView.onPause();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Matches the registration made in onCreate.
			context.unregisterReceiver(logReceiver);
		}

	};
}
