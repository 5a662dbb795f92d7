/*
 * Shows a document in an overlay view above the activity content, driven by plugin requests, and
 * removes it when a page starts loading or the back key is pressed. When the activity is created,
 * it asks for storage permission and then keeps initialising the X5 environment on a background
 * thread until that environment can load. open inflates the layout once, hands the path to
 * ReaderView, and inserts the view at the requested position and size. Failures are reported as
 * readError with nosupport or noexist. close slides the view out and then clears readerView and
 * parentView, and the closing flag and requestOpen let an open that arrives during the slide run
 * once it ends.
 */
package com.garvalio.fm.plugins.filereader;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;

/**
 * 文件阅读器能力
 * path 参数对应文件不存在，则发送readError 事件
 */
public final class FileReaderApi extends PluginBase {

    /**
     * The anonymous ActivityEvent links activity creation to X5 setup and the back key to an
     * animated close.
     */
    public  FileReaderApi(){
        new ActivityEvent(){
            @Override
            public void onCreate() {
                super.onCreate();
                initQbSdk();
            }

            @Override
            public void onKeyDown(KeyEvent event) {
                super.onKeyDown(event);
                // close ignores the request when no reader is open, so a back press with nothing
                // shown has no effect here.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){//按键为返回键
                    PluginRequest request = new PluginRequest();
                    // Passing immediate as false selects the 300 ms slide instead of the 1 ms
                    // slide that close uses when the key is absent.
                    request.put("immediate", false);
                    close(request);
                }
            }
        };
    }
    private void initQbSdk(){
        requestPermissions(new Permission.PermissionReceiver(Permission.STORAGE,17) {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                // The X5 setup below starts whether or not storage was granted, and a denial is
                // only logged.
                if(!granted)
                    Log.e("TAG","-----------------权限被拒");
                // The loop sleeps, so it runs on its own thread: each pass re-runs
                // initX5Environment and checks canLoadX5, once per second, and the thread ends
                // only when canLoadX5 returns true.
                new Thread(new Runnable(){
                    private boolean x5Ready = false;
                    @Override
                    public void run() {
                        while (!x5Ready)
                        {
                            QbSdk.initX5Environment(context.getApplicationContext(), null);
                            x5Ready = QbSdk.canLoadX5(context.getApplicationContext());
                            if (!x5Ready) SystemClock.sleep(1000);
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void onPageStarted(String url, Bitmap icon) {
        // Closing here uses the 300 ms slide.
        super.onPageStarted(url, icon);
        //页面切换默认执行关闭
        PluginRequest request = new PluginRequest();
        request.put("immediate", false);
        close(request);
    }

    /**
     * Both fields are set together by getParentView and cleared together after a close or an
     * unsupported file, and open treats a non-null parentView as a reader already in use.
     */
    private ReaderView readerView;
    private View parentView;
    /**
     * Inflates file_reader_layout on the first call and caches it, and looks readerView up inside
     * it, so this must run before readerView is used.
     */
    private View getParentView(){
        if(parentView==null){
            parentView = LayoutInflater.from(context).inflate(getResId("file_reader_layout","layout"),null,false);
            readerView = parentView.findViewById(getResId("file_reader_layout_container","id"));
        }
        return parentView;
    }

    /**
     * Resolves a resource by name at run time in the host package, and getIdentifier returns 0
     * when no such resource exists.
     */
    private int getResId(String name, String type){
        return context.getResources().getIdentifier(name,type,context.getPackageName());
    }

    @Override
    public String name() {
        return "fm.filereader";
    }


    /**
     * True from the start of the close slide until its end callback has cleared both views.
     */
    boolean closing=false;
    /**
     * Holds at most one pending open: a later request made during a close replaces an earlier one,
     * and onAnimationEnd replays it.
     */
    private PluginRequest requestOpen;
    private void open(PluginRequest request){
        if(closing) {
            //正在关闭，则等待关闭后打开
            requestOpen=request;
            return;
        }
        requestPermissions(new Permission.PermissionReceiver(Permission.STORAGE,17) {
            private void showInfo(String text){
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                async(null,new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // An open while a reader is already shown is ignored, so the current one
                        // must be closed before another file can be shown.
                        if(parentView==null){
                            String path = request.getString("path","");
                            File file = new File(path);
                            if(file.exists()){
                                getParentView();
                                if(readerView.open(path)){
                                    //获取初始位置
                                    int x=request.getInt("x",0);
                                    int y=request.getInt("y",0);
                                    int width = request.getInt("width",getScreenWidth());
                                    int height = request.getInt("height",getScreenHeight()-getStatusBarHeight());
                                    insertView(parentView,x,y,width,height);
                                    // Clearing requestOpen stops a replayed open from being
                                    // replayed again after the next close.
                                    requestOpen = null;
                                }else{
                                    showInfo("暂不支持打开该文件");
                                    onResult("readError","nosupport");
                                    // Dropping the inflated views makes the next open inflate a
                                    // fresh layout.
                                    readerView=null;
                                    parentView=null;
                                    requestOpen = null;
                                }

                            }else{
                                showInfo("文件不存在");
                                onResult("readError","noexist");
                                requestOpen=null;
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Moves and resizes the reader in place and does nothing when none is shown. Missing fields
     * fall back to the same defaults as open, so a resize with no values fills the screen below
     * the status bar.
     */
    private void resize(PluginRequest request){
        async(null,new AsyncBlock(){
            @Override
            public void run() throws Throwable {
                if(parentView!=null){
                    //控制高宽
                    int x=request.getInt("x",0);
                    int y=request.getInt("y",0);
                    int width = request.getInt("width",getScreenWidth());
                    int height = request.getInt("height",getScreenHeight()-getStatusBarHeight());
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    params.height=height;
                    params.width=width;
                    parentView.setLayoutParams(params);
                    //控制位置
                    parentView.setX(x);
                    parentView.setY(y);
                }
            }
        });
    }

    /**
     * immediate defaults to true here, so a request without it closes in 1 ms, while the back key
     * and page change pass false for 300 ms.
     */
    private void close(PluginRequest request){
        async(null,new AsyncBlock(){
            @Override
            public void run() throws Throwable {
                // The slide moves the view right by one parent width with no vertical motion. Once
                // the slide has started, closing is true and further closes are skipped.
                if(readerView!=null&&!closing){
                    //关闭销毁
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0f,Animation.RELATIVE_TO_PARENT,1f,Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f);
                    //动画时长300，立即关闭时为1
                    translateAnimation.setDuration(request.getBoolean("immediate",true)?1:300);
                    parentView.startAnimation(translateAnimation);
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            closing = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Teardown order is: stop the reader, detach the view, clear both
                            // fields, then reset closing, so the queued open passes the closing
                            // check and inflates a new layout.
                            readerView.close();
                            removeView(parentView);
                            readerView=null;
                            parentView=null;
                            closing = false;
                            if(requestOpen!=null){
                                open(requestOpen);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });
    }

    //根据位置高宽，将组件插入容器固定位置
    private void insertView(View view,int x,int y,int width,int height){
        // The parent check keeps the same view from being added twice. addContentView adds it
        // alongside the existing content at the given size, with setX and setY giving its offset.
        if(view!=null&&view.getParent()==null){
            view.setX(x);
            view.setY(y);
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(width,height);
            context.addContentView(view,layoutparams);
        }
    }

    private void removeView(View view){
        // Detaches the view from whatever parent holds it, and a view that is already detached is
        // left alone.
        if(view!=null&&view.getParent()!=null){
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }
}
