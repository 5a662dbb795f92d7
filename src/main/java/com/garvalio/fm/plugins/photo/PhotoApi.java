/*
 * Gives the plugin host, under the name fm.photo, photo picking, camera capture and a full-screen
 * camera scan screen. pickPhoto and capture configure the shared ImagePicker singleton and launch
 * ImageGridActivity, then turn the returned ImageItem list into a response. scan inflates an
 * overlay onto the window's decor view and keeps its child views in fields. The scan-screen
 * helpers share those fields: setListViewData switches the overlay from the camera to a result
 * list, scanClick and the re-scan paths switch it back, and stopScan and closeScan tear it down.
 * isScanPage records whether the camera should be running, and the resume hook checks it.
 */
package com.garvalio.fm.plugins.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.imageloader.GlideImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class PhotoApi extends PluginBase {
    /**
     * Request codes checked in the result callbacks, so each handler responds only to its own
     * launch.
     */
    private static final int CAPTURE_REQUEST_CODE = 33;
    private static final int PICK_REQUEST_CODE = 32;
    /**
     * Set by scan and cleared by stopScan or closeScan; the helpers null-check it before touching
     * the camera.
     */
    private PhotoScannerView preview;
    /**
     * Path from the latest scan result, kept so scanClick can show that picture.
     */
    private String imagePath;
    private LoadingView loadingView;
    private RelativeLayout frameLayout;
    private LinearLayout rl_list;
    private RelativeLayout rl_result;
    private ListView scan_listview;
    private TextView text_result;
    private TextView tv_rescan;
    private RelativeLayout rl_layout;
    private ImageView imagh_preview;
    /**
     * True while the camera view is the visible page; onResume restarts the preview only when this
     * is set, so returning to the app on the result list leaves the camera off.
     */
    private boolean isScanPage = true;

    {
        // Lifecycle and key hooks for the scan overlay: pause and destroy stop the preview, and
        // resume restarts it only on the camera page.
        new ActivityEvent() {
            @Override
            public void onPause() {
                super.onPause();
                if (preview != null) {
                    preview.stop();
                }
            }

            @Override
            public void onResume() {
                super.onResume();
                if (preview != null && isScanPage) {
                    preview.start();
                }
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                if (preview != null) {
                    preview.stop();
                }
            }

            @Override
            public void onKeyDown(KeyEvent event) {
                super.onKeyDown(event);
                int keyCode = event.getKeyCode();
                // Any of these three hardware keys acts as a shutter while the preview is open.
                // When the result list is showing instead, the key returns to the camera and
                // reports reScan, the same as the re-scan button.
                if (keyCode == Model.KEYCODE_UROVO_RIGHT || keyCode == Model.KEYCODE_UROVO_LEFT || keyCode == Model.KEYCODE_UROVO_CUSTOM) {
                    if (frameLayout != null && preview != null && preview.isOpen()) {
                        scanClick();
                    } else if (preview != null && rl_list.getVisibility() == View.VISIBLE) {
                        rl_list.setVisibility(View.GONE);
                        rl_layout.setVisibility(View.VISIBLE);
                        imagh_preview.setVisibility(View.GONE);
                        preview.start();
                        isScanPage = true;
                        onResult("reScan", "");
                    }
                }
            }
        };
    }

    @Override
    public String name() {
        return "fm.photo";
    }


    private void pickPhoto(final PluginRequest request, final PluginResponse response) {
        async(response, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());
                // Defaults: up to nine images, multi-select only when more than one is allowed, no
                // cropping, and a square crop box as wide as the screen.
                final int count = request.getInt("count", 9);
                final boolean isCrop = request.getBoolean("isCrop", false);
                imagePicker.setMultiMode(count > 1);
                // With a path, the camera writes there and a crop goes to the derived _crop.jpg
                // name; without one, both are reset to null so values from an earlier call on the
                // singleton don't carry over.
                if (request.has("path")) {
                    String capturePath = request.getString("path", "");
                    imagePicker.setCapturePath(capturePath);
                    imagePicker.setCropPath(cropPath(capturePath));
                } else {
                    imagePicker.setCapturePath(null);
                    imagePicker.setCropPath(null);
                }
                imagePicker.setCrop(isCrop);
                int cropWidth = request.getInt("cropWidth", getScreenWidth());
                int cropHeight = request.getInt("cropHeight", getScreenWidth());
                imagePicker.setFocusWidth(cropWidth);
                imagePicker.setFocusHeight(cropHeight);
                imagePicker.setStyle(CropImageView.Style.RECTANGLE);//裁剪框的形状
                imagePicker.setSelectLimit(count);              //选中数量限制
                imagePicker.setShowCamera(true);                  //显示拍照按钮

                Intent intent = new Intent(context, ImageGridActivity.class);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, PICK_REQUEST_CODE) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        // Only an item result with data yields a JSON array of paths; cancelling
                        // reports cancelPick, and any other result code sends no response.
                        if (data != null && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                            ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                            if (requestCode == PICK_REQUEST_CODE) {
                                JSONArray jsonArray = new JSONArray();
                                for (ImageItem image : images) {
                                    jsonArray.put(image.path);
                                }
                                response.onSuccess(jsonArray);
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            response.onError("cancelPick");
                        }
                    }
                });
            }
        });
    }

    // 裁剪图与拍照文件同名加 _crop.jpg（路径无扩展名时直接加）；未给拍照路径时为 null，由选择器生成
    private static String cropPath(String capturePath) {
        if (capturePath == null) return null;
        int dot = capturePath.lastIndexOf(".");
        // Example: /sdcard/a.jpg gives /sdcard/a_crop.jpg and photo gives photo_crop.jpg; because
        // dot must be above 0, a name whose only dot is its first character, such as .jpg, is kept
        // whole and gives .jpg_crop.jpg.
        return (dot > 0 ? capturePath.substring(0, dot) : capturePath) + "_crop.jpg";
    }

    private void capture(final PluginRequest request, final PluginResponse response) {
        async(response, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String capturePath = request.getString("path", null);// 未给路径时由选择器生成
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());
                // Unlike pickPhoto, both path fields are always overwritten, with null when no
                // path is given, since cropPath maps null to null.
                imagePicker.setCapturePath(capturePath);
                imagePicker.setCropPath(cropPath(capturePath));
                boolean isCrop = request.getBoolean("isCrop", false);
                imagePicker.setCrop(isCrop);
                int cropWidth = request.getInt("cropWidth", getScreenWidth());
                int cropHeight = request.getInt("cropHeight", getScreenWidth());
                imagePicker.setFocusWidth(cropWidth);
                imagePicker.setFocusHeight(cropHeight);
                imagePicker.setStyle(CropImageView.Style.RECTANGLE);//裁剪框的形状
                imagePicker.setShowCamera(true);                  //显示拍照按钮

                Intent intent = new Intent(context, ImageGridActivity.class);
                // Uses the same picker screen as pickPhoto, with EXTRA_TAKE set; select limit and
                // multi-mode keep whatever values the singleton last had.
                intent.putExtra(ImagePicker.EXTRA_TAKE, true);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, CAPTURE_REQUEST_CODE) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        if (data != null && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                            ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                            if (requestCode == CAPTURE_REQUEST_CODE) {
                                // Responds with the first item's path as a plain string, not as an
                                // array the way pickPhoto does.
                                response.onSuccess(images.get(0).path);
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            response.onError("cancelCapture");
                        }
                    }
                });
            }
        });
    }

    private void scan(final PluginRequest request, final PluginResponse response) {
        // Asks for camera permission first, with request code 16; a denial ends the call with an
        // error and builds nothing.
        requestPermissions(Permission.CAMERA, 16, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                } else {
                    async(response, new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            // Tears down any previous preview and resets the page flag before the
                            // new overlay takes over the fields.
                            stopScan();
                            isScanPage = true;
                            String scanType = request.getString("path", "");
                            frameLayout = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.scanner_item, null);
                            preview = frameLayout.findViewById(R.id.preview);
                            preview.setImagePath(scanType);
                            preview.start();
                            // insertView adds the overlay full-screen at the origin, and only if
                            // it has no parent yet.
                            insertView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
                            // These child views are kept in fields for setListViewData, scanClick,
                            // rescan and the key handler.
                            rl_list = frameLayout.findViewById(R.id.rl_list);
                            rl_layout = frameLayout.findViewById(R.id.rl_layout);
                            rl_result = frameLayout.findViewById(R.id.rl_result);
                            text_result = frameLayout.findViewById(R.id.text_result);
                            tv_rescan = frameLayout.findViewById(R.id.tv_rescan);
                            scan_listview = frameLayout.findViewById(R.id.scan_listview);
                            imagh_preview = frameLayout.findViewById(R.id.imagh_preview);
                            tv_rescan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (preview != null) {
                                        rl_list.setVisibility(View.GONE);
                                        rl_layout.setVisibility(View.VISIBLE);
                                        imagh_preview.setVisibility(View.GONE);
                                        preview.start();
                                        isScanPage = true;
                                        onResult("reScan", "");
                                    }
                                }
                            });
                            frameLayout.findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onResult("back", "");
                                }
                            });
                            frameLayout.findViewById(R.id.rl_scan).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    scanClick();
                                }
                            });
                            // Each scan result is remembered for scanClick and sent to the caller
                            // as a one-element JSON array.
                            preview.setScanCallBack(new PhotoScannerView.ScanCallBack() {
                                @Override
                                public void onScanResult(String result) {
                                    imagePath = result;
                                    JSONArray jsonArray = new JSONArray();
                                    jsonArray.put(result);
                                    response.onSuccess(jsonArray);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Restarts the camera and hides the still picture; unlike the re-scan button, it leaves the
     * list and camera-layout visibility as they are and reports nothing.
     */
    private void rescan() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (preview != null) {
                    imagh_preview.setVisibility(View.GONE);
                    preview.start();
                    isScanPage = true;
                }
            }
        });
    }

    /**
     * Reports scanClick first, then freezes the screen: the preview stops, the page flag is
     * cleared so onResume won't restart it, and the last scan picture is shown if its file still
     * exists.
     */
    private void scanClick() {
        onResult("scanClick", "");
        if (preview != null) {
            preview.stop();
            isScanPage = false;
            if (imagePath != null && new File(imagePath).exists()) {
                Bitmap bm = BitmapFactory.decodeFile(imagePath);
                imagh_preview.setImageBitmap(bm);
                imagh_preview.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * Runs on the UI thread because it changes views. It reads listData (objects whose string
     * field becomes a row), data (summary text) and imagePath from the request.
     */
    private void setListViewData(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> items = new ArrayList<>();
                JSONArray jsonArray = request.getJSONArray("listData", new JSONArray());
                String data = request.getString("data", "");
                String imagePath = request.getString("imagePath", "");
                // Entries that aren't objects or lack a string field are logged and skipped, so
                // the list can have fewer rows than listData.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        items.add(jsonArray.getJSONObject(i).getString("string"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Does nothing until scan has inflated the overlay and filled these fields.
                if (scan_listview == null || text_result == null || rl_layout == null || rl_list == null || rl_result == null || imagh_preview == null) {
                    return;
                }
                if (preview != null) preview.stop();
                isScanPage = false;
                File file = new File(imagePath);
                if (file.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(imagePath);
                    imagh_preview.setImageBitmap(bm);
                    imagh_preview.setVisibility(View.VISIBLE);
                }
                rl_layout.setVisibility(View.GONE);
                rl_list.setVisibility(View.VISIBLE);
                // An empty or missing data string hides the summary area; nothing here makes it
                // visible again, so it stays hidden for later calls on the same overlay.
                if (data == null || "".equals(data)) {
                    rl_result.setVisibility(View.GONE);
                }
                text_result.setText(data);
                ScanAdapter adapter = new ScanAdapter(context, items);
                scan_listview.setAdapter(adapter);
                // Clicking a row reports its text through onResult as an itemClick event.
                scan_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onResult("itemClick", items.get(position));
                    }
                });
            }
        });
    }

    /**
     * Looks up a resource id by name and type in the app's own package; getIdentifier returns 0
     * when nothing matches.
     */
    private int getResId(String variableName, String str) {
        return context.getResources().getIdentifier(variableName, str, context.getPackageName());
    }

    /**
     * The parent check keeps an attached view from being added a second time, which Android
     * rejects with an exception. Position comes from setX and setY, so the margins stay zero.
     */
    private void insertView(final ViewGroup view, final int width, final int height, final int x, final int y) {
        if (view != null && view.getParent() == null) {
            context.runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                    lp.setMargins(0, 0, 0, 0);
                    view.setLayoutParams(lp);
                    view.setX(x);
                    view.setY(y);
                    ((ViewGroup) context.getWindow().getDecorView()).addView(view);
                }
            });
        }
    }

    private void showDialog(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new dialog and overwrites loadingView, so dismissDialog
                // closes only the most recent one.
                loadingView = new LoadingView(context, R.style.CustomDialog, request.getString("title", ""));
                loadingView.show();
            }
        });
    }

    private void dismissDialog() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null)
                    loadingView.dismiss();
            }
        });
    }

    private void showInfo(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customShowToast(context, request.getString("title", ""));
            }
        });
    }

    /**
     * State for customShowToast: the time and text of the last toast actually shown.
     */
    private long lastShowTime = 0;
    private String lastShowMsg = null;
    private String curShowMsg = null;
    private final int TOAST_DURATION = 2000;

    /**
     * 自定义toast(解决不能连续快速弹出的问题)
     */
    private void customShowToast(Context context, String text) {
        // Example: the same text shown at 0 ms and again at 1500 ms drops the second; at 2500 ms
        // it shows. A different text always shows at once and restarts the timer.
        long curShowTime = System.currentTimeMillis();
        if (text.equals(lastShowMsg)) {//即将弹出的内容与上一个一样
            if (curShowTime - lastShowTime > TOAST_DURATION) {
                //当前时间与上一个Toast开始弹出的时间差大于Toast的显示时间，可以弹。
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                lastShowTime = curShowTime;
                lastShowMsg = text;
            } else {
                //不能弹出，原因：避免内容一样，又不能显示完全
            }
        } else {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            lastShowTime = curShowTime;
            lastShowMsg = text;
        }
    }

    private void stopScan() {
        // Runs through async with no response attached; it stops the camera, removes the preview's
        // direct parent from the decor view, and clears preview.
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (preview != null) {
                    preview.stop();
                    ((ViewGroup) context.getWindow().getDecorView()).removeView((View) preview.getParent());
                    preview = null;
                }
            }
        });
    }

    /**
     * Stops the camera and, on the UI thread, removes frameLayout itself from the decor view,
     * rather than the preview's parent as stopScan does.
     */
    private void closeScan() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (preview != null) {
                    preview.stop();
                    preview = null;
                }
                if (frameLayout != null) {
                    ((ViewGroup) context.getWindow().getDecorView()).removeView(frameLayout);
                }
            }
        });
    }

}
