/*
 * Wraps a TbsReaderView that fills this FrameLayout, opens files by extension, and keeps the
 * embedded reader sized to the layout. Each layout change passes the new size to the reader and
 * walks its view tree to hide the TextViews labelled 查找, 最近文件, 放映 and 编辑 while showing every other
 * TextView. The reader's onStop runs on close and again when this view is detached.
 */
package com.garvalio.fm.plugins.filereader;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class ReaderView extends FrameLayout implements TbsReaderView.ReaderCallback, View.OnLayoutChangeListener {

    /**
     * Created once in the constructor with this as its callback, and this class also listens to
     * its layout changes.
     */
    private TbsReaderView readerView;

    public ReaderView(Context context) {
        this(context,null);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * Every constructor ends here. The reader is added at MATCH_PARENT so its bounds follow this
     * view.
     */
    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        readerView = new TbsReaderView(context,this);
        addView(readerView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		readerView.addOnLayoutChangeListener(this);
    }

	@Override
	protected void onDetachedFromWindow() {
		// The listener is removed before onStop so no later layout change reaches the stopped
		// reader.
		if(readerView!=null){
		    readerView.removeOnLayoutChangeListener(this);
			readerView.onStop();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Reader callback actions are ignored.
	 */
	@Override
	public void onCallBackAction(Integer actionType, Object args, Object result) {

	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Size comes from the new bounds, so left 0 and right 1080 give width 1080. The label scan
		// runs on every layout change, so matching TextViews present at that pass are hidden too.
		readerView.onSizeChanged(right-left,bottom-top);
		//隐藏查找、最近文件、放映、编辑等按钮
		find(v);
	}

	/**
	 * 打开文件，不支持的格式返回false
	 * @param path 文件路径
	 */
	public boolean open(String path) {
		if(readerView!=null){
			// A TbsReaderTemp folder under external storage is created if absent and passed to the
			// reader as tempPath.
			File sdcard = Environment.getExternalStorageDirectory();
			File tbsReaderTemp = new File(sdcard,"TbsReaderTemp");
			if(!tbsReaderTemp.exists()){
				tbsReaderTemp.mkdirs();
			}

			// The file is opened only when preOpen accepts its extension, and otherwise this
			// returns false.
			boolean supported=readerView.preOpen(getFileType(path),false);
			if(supported){
				Bundle bundle = new Bundle();
				bundle.putString("filePath",path);
				bundle.putString("tempPath",tbsReaderTemp.getAbsolutePath());
				readerView.openFile(bundle);
				return true;
			}
		}
		return false;
	}

	public void close(){
		if(readerView!=null){
			readerView.onStop();
		}
	}

	/**
	 * Returns the text after the last dot, or an empty string when there is no dot:
	 * report.final.docx gives docx.
	 */
	private String getFileType(String path) {
		if (path == null || path.isEmpty()) {
			return "";
		}
		int i = path.lastIndexOf('.');
		if (i < 0) {
			return "";
		}
		return path.substring(i + 1);
	}

	/**
	 * Depth-first walk that recurses into nested ViewGroups. Each leaf TextView whose text is one
	 * of the four labels is hidden, and every other TextView is set visible.
	 */
	private void find(View v){
		if(v instanceof ViewGroup) {
            ViewGroup parentGroup=(ViewGroup)v;
            for (int i=0;i<parentGroup.getChildCount();i++)
            {
                if (parentGroup.getChildAt(i) instanceof ViewGroup) {
                    find(parentGroup.getChildAt(i));
                } else  {
                    if(parentGroup.getChildAt(i) instanceof TextView){
                        TextView textView=(TextView)parentGroup.getChildAt(i);
                        String text = textView.getText().toString();
                        if("查找".equals(text) || "最近文件".equals(text) || "放映".equals(text) || "编辑".equals(text) ){
                            textView.setVisibility(View.GONE);
                        }else{
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        }
	}

}
