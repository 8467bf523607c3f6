/*
 * Lets a web page get local images and upload them, and answers through a JS bridge callback.
 * openImgDialog shows a menu and stores the menu, the maximum count and the callback in fields.
 * The chosen row starts either the multi-select picker or the camera. onActivityResult later reads
 * those fields, passes each image through rotateBitmap and sends a JSON array of prefixed paths
 * back through the stored callback. rotateBitmap reads the EXIF orientation, decodes at reduced
 * scale, rotates and re-encodes to a temporary file. executeVolley4UploadImg separately asks the
 * API for an upload URL, posts the given files there and passes the server's array to its own
 * callback.
 */
package cn.norvotor.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.utils.DateTool;
import cn.norvotor.utils.httpclient.HttpClientUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.foamtrace.photopicker.ImageCaptureManager;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUtils {
    
    /**
     * Used as the dialog context and to launch the picker or camera for a result.
     */
    private Activity activity = null;
    private String menuArr[];
    private int maxCount;
    /**
     * Set by openImgDialog and answered in onActivityResult; a later openImgDialog call replaces
     * it, so only the most recent caller gets the result.
     */
    private CallBackFunction function;
    
    private static final String IMAGE_UNSPECIFIED = "image/*";
    
    private final String TAG = "ImageUtils";
    
    /**
     * Used for toasts and handed to the upload helper.
     */
    private CommonUtils comUtils = null;
    
    public ImageUtils(Activity activity, CommonUtils comUtils) {
        this.activity = activity;
        this.comUtils = comUtils;
    }
    
    /**
     * Created on the first camera choice and then kept, because onActivityResult reads the photo
     * path from this same instance; a camera result that arrives while it is null throws, and the
     * catch sends no callback.
     */
    private ImageCaptureManager captureManager;
    /**
     * These two request codes are the only ones onActivityResult handles; any other code is
     * ignored.
     */
    public static final int REQUEST_CAMERA_CODE = 1005;
    public static final int REQUEST_PHOTO_CODE = 1004;
    public static final int PHOTONONE = 1000;// 不裁剪
    public static final int PHOTOHRAPH = 1001;// 拍照
    public static final int PHOTOZOOM = 1002; // 缩放
    public static final int PHOTORESOULT = 1003;// 结果
    
    /**
     * Must be called before a result arrives, since the row listener and onActivityResult read the
     * fields set here; maxCount caps how many photos the picker allows.
     */
    public void openImgDialog(String menuArr[], int maxCount, CallBackFunction function) {
        this.menuArr = menuArr;
        this.maxCount = maxCount;
        this.function = function;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // 设置标题
        builder.setTitle("获取图片");
        // 添加列表
        builder.setItems(menuArr, menuRowOnClickListener);
        // 取消
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        // Not cancelable, so back or an outside tap cannot close it; the user must pick a row or
        // press cancel.
        builder.setCancelable(false);
        builder.show();
    }
    
    private DialogInterface.OnClickListener menuRowOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Any row whose label contains 相册 opens the picker; every other row, whatever its
                // label, opens the camera.
                if (menuArr[which].contains("相册")) {
                    ArrayList<String> imagePaths = new ArrayList<String>();
                    PhotoPickerIntent intent = new PhotoPickerIntent(activity);
                    intent.setSelectModel(SelectModel.MULTI);
                    intent.setShowCarema(true); // 显示拍照
                    intent.setMaxTotal(maxCount); // 最多选择照片数量
                    // The list is empty, so nothing starts out selected.
                    intent.setSelectedPaths(imagePaths); // 已选中的照片地址， 用于回显选中状态
                    activity.startActivityForResult(intent, REQUEST_PHOTO_CODE);
                } else {
                    if (captureManager == null) {
                        captureManager = new ImageCaptureManager(activity);
                    }
                    Intent intent = captureManager.dispatchTakePictureIntent();
                    activity.startActivityForResult(intent, REQUEST_CAMERA_CODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * resultCode is not checked. Each handled branch answers the stored callback with an object
     * holding responseData as the path array and responseCode 200. An exception in a branch is
     * printed, and no callback is made.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath = "";
        switch (requestCode) {
            case REQUEST_CAMERA_CODE:
            //调用相机后返回
            try {
                JSONArray jsonArray = new JSONArray();
                // With no recorded path, the callback still fires, with an empty array.
                if (captureManager.getCurrentPhotoPath() != null) {
                    captureManager.galleryAddPic();
                    imagePath = captureManager.getCurrentPhotoPath();
                    Log.d("---camera imagePath", imagePath);
                    // The camera path is replaced by the path of the rotated copy when one is
                    // written; otherwise it stays the same.
                    imagePath = rotateBitmap(imagePath);
                    Log.d("---camera imgPath", imagePath);
                    // Each entry is Config.localresource directly followed by the path, with no
                    // separator added.
                    jsonArray.put(Config.localresource + imagePath);
                }
                this.function.onCallBack(JsonUtils.getJsonStr4Response(jsonArray));
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
            case REQUEST_PHOTO_CODE:
            try {
                ArrayList<String> imagePathList = null;
                // If the picker returned no data, or the select_result extra is missing, a
                // NullPointerException is thrown and caught, so the page gets no callback.
                imagePathList = data.getStringArrayListExtra("select_result");
                JSONArray jsonArray = new JSONArray();
                // Images are handled one after another, synchronously, and the array keeps the
                // picker's order.
                for (String imgPath : imagePathList) {
                    Log.d("---camera imgPath", imgPath);
                    imgPath = rotateBitmap(imgPath);
                    Log.d("---camera imgPath", imgPath);
                    jsonArray.put(Config.localresource + imgPath);
                }
                this.function.onCallBack(JsonUtils.getJsonStr4Response(jsonArray));
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }
    
	/**
	 * Decodes at 1/4 scale, applies the EXIF rotation and writes a quality-50 JPEG to a new file
	 * under CommonUtils.FilePathTemp, named from the time to the millisecond. It returns that new
	 * path. It returns the original path instead when the image needs no rotation and is narrower
	 * than 500 px after decoding, or on any exception. Example: a 4000x3000 photo tagged 90
	 * degrees decodes to 1000x750 and is saved as 750x1000. A rotated image narrower than 500 px
	 * at 1/4 is decoded again at full size: a 1600x1200 photo tagged 90 degrees is saved as
	 * 1200x1600.
	 */
	private String rotateBitmap(String imgPath) {
        String outPath = imgPath;
        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            // The orientation is read before decoding; an unreadable EXIF header gives 0, which
            // takes the no-rotation branch.
            int degree = this.getBitmapDegree(imgPath);
            Log.d("---camera imgPath", ""+degree);
            input = new FileInputStream(imgPath);
            // A null decode result, from data that cannot be decoded, makes getWidth throw below,
            // and the catch then returns the original path.
            bitmap = InputStream2Bitmap(input);
            // The name has millisecond resolution; two calls in the same millisecond get the same
            // name, and the later write replaces the earlier file.
            outPath =  CommonUtils.FilePathTemp + DateTool.getCurrentDateStr1("yyyyMMddHHmmssSSS") + ".jpg";
            if (degree != 0) {
                Log.d("---camera imgPath10", "" + bitmap.getWidth());
                Log.d("---camera imgPath20", "" + bitmap.getHeight());
                // rotateBitmapByDegree recycles bitmap when it returns a new bitmap, so only
                // rotatedBitmap may be used after this.
                rotatedBitmap = rotateBitmapByDegree(bitmap, degree);
                // Width is checked after rotation, so for 90 or 270 degrees it is the original
                // height divided by 4: a 1600x1200 photo gives 300 here.
                if (rotatedBitmap.getWidth() < 500) {
                    // too small at 1/4: decode the file again at full size, from a new stream
                    rotatedBitmap.recycle();
                    // The first decode has read the stream to its end, so a second decode needs a
                    // fresh stream.
                    input.close();
                    input = new FileInputStream(imgPath);
                    bitmap = CommonUtils.InputStream2Bitmap(input);
                    rotatedBitmap = rotateBitmapByDegree(bitmap, degree);
                }
                Log.d("---camera imgPath1", "" + rotatedBitmap.getWidth());
                Log.d("---camera imgPath2", "" + rotatedBitmap.getHeight());
                fos = new FileOutputStream(outPath);
                fos.write(CommonUtils.Bitmap2Bytes(rotatedBitmap));
                fos.flush();
            } else {
                Log.d("---camera imgPath1", bitmap.getWidth() + "");
                Log.d("---camera imgPath2", bitmap.getHeight() + "");
                // An unrotated image narrower than 500 px at 1/4 scale, which is an original width
                // of about 2000 px or less, keeps its original file; wider images are still
                // re-encoded.
                if (bitmap.getWidth() < 500) {
                    //直接上传，不处理了
                    outPath = imgPath;
                } else {
                    fos = new FileOutputStream(outPath);
                    fos.write(CommonUtils.Bitmap2Bytes(bitmap));
                    fos.flush();
                }
            }
        } catch (Exception e) {
            // Any failure falls back to the original path.
            outPath = imgPath;
            e.printStackTrace();
        } finally {
            // Cleanup errors are swallowed, so they cannot change the returned path.
            try {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (rotatedBitmap != null) {
                    rotatedBitmap.recycle();
                }
                if (input != null) {
                    input.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
    
            }
        }
        return outPath;
    }
	
	 /**
	  * Only the three pure rotation orientations give a degree; flipped or transposed
	  * orientations, a missing tag and a read error all give 0, so such images are not rotated.
	  */
	 private int getBitmapDegree(String path) {
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
                default:
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
	 
    /**
     * For 90 and 270 degrees the result has its width and height swapped. On OutOfMemoryError the
     * input comes back unrotated. When a new bitmap is made, the input is recycled, so callers
     * must use only the return value.
     */
    private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        Bitmap returnBm = null;
        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
        try {
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (returnBm == null) {
            returnBm = bm;
        }
        if (bm != returnBm) {
            bm.recycle();
        }
        return returnBm;
    }
    
    
    /**
     * RGB_565 stores 2 bytes per pixel and drops alpha, and inSampleSize 4 keeps every fourth
     * pixel on each side: a 4000x3000 image becomes 1000x750, about 1.5 MB instead of 48 MB at
     * ARGB_8888. The stream is not closed here. The result is null if the data cannot be decoded.
     */
    public Bitmap InputStream2Bitmap(InputStream is){
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 4;
        options.inTempStorage = new byte[100 * 1024];
        return BitmapFactory.decodeStream(is,null,options);
    }
    
    /**
     * 调用Volley上传本地图片
     * @param imgPathStringList 需要上传的本地图片数组
     * @param function 回调结果
     */
    public void executeVolley4UploadImg(final List<String> imgPathStringList, final CallBackFunction function) {
        // First step: a GET to miscellaneous/upload-url carrying the user token. Only its success
        // listener starts the upload, so nothing is sent if this request fails, and errors go to
        // the VolleyUtils1 error listener.
        Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, //GET请求方式
            VolleyUtils1.getAbsoluteUrl("miscellaneous/upload-url"), //请求地址
            new Response.Listener<String>() { //成功回调
                // 首先，访问api，以获取到图片上传的地址
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // 如果没有获取到图片上传的地址,则出错
                        if (!jsonObject.optString("success").equals("true")) {
                            comUtils.showLong("获取图片上传地址失败");
                            return;
                        }
                        // optString gives an empty string when url is absent.
                        String url = jsonObject.optString("url");
                        Log.d(TAG, "url:"+url);
                        
                        List<String> imgKeyList = new ArrayList<String>();
                        List<String> imgPathStringSendList = new ArrayList<String>();
                        
                        String key = "";
                        for (int i = 0; i < imgPathStringList.size(); i++) {
                            String imgPath = imgPathStringList.get(i);
                            // Keys are files[0], files[1] and so on, in list order, and they match
                            // imgPathStringSendList by index.
                            key = "files[?]".replace("?", String.valueOf(i));
                            imgKeyList.add(key);
                            Log.d(TAG, "key:"+key);
                            Log.d(TAG, "imgPath:"+imgPath);
                            
                            File fileSource = new File(imgPath);
                            String fileSourceName = fileSource.getName();
                            Log.d(TAG, "fileSourceName:"+fileSourceName);
                            // Opening and closing the file only checks that it can be opened; if
                            // any file cannot be opened, the exception ends the loop and nothing
                            // in the list is uploaded.
                            InputStream fis = new FileInputStream(fileSource);
                            fis.close();
                            imgPathStringSendList.add(imgPath);
                            Log.d(TAG, "imgPathSend:"+imgPath);
                        }
                        
                        // 将需要上传的图片文件放在一个数组里进行上传
                        HttpClientUtils.postUploadArr(url, new Properties(), imgKeyList, imgPathStringSendList, comUtils,
                            new HttpClientUtils.JsonResultHandler() {
                            @Override
                            public void success(String response) {
                                try {
                                    Log.d(TAG, response);
                                    
                                    // The upload response must be a JSON array; anything else
                                    // throws here, and the callback is not called.
                                    JSONArray jsonArray = new JSONArray(response);
                                    function.onCallBack(JsonUtils.getJsonStr4Response(jsonArray));
    
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            @Override
                            public void failureLoad(int responseCode, String responseComment) {
                                // On failure only a toast is shown, and function is not called.
                                comUtils.showLong(responseComment);
                            }
                            
                        });
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, //失败回调
            new VolleyUtils1(comUtils, null).errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is put into the shared static header map, so it stays there for every
                // later request that uses getHeaders4Json.
                VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN", UserInfo.T2_token);//种入请求头
                return VolleyUtils1.getHeaders4Json;
            }
        };
        
        // The request is queued, so this method returns before either request completes.
        VolleyUtils1.getInstance().add(stringRequestByGet);
        
    }
    
    /**
     * Bitmap转字节数组
     * @param bm
     * @return
     */
    public byte[] Bitmap2Bytes(Bitmap bm){
        // Compresses the whole bitmap as a quality-50 JPEG into memory; the bitmap is not
        // recycled.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return baos.toByteArray();
    }
    
}
