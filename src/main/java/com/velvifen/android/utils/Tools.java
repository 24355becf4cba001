/*
 * Static helpers for an Android app. They cover network checks, image download and display, saving
 * bitmaps, share-dialog setup, EXIF rotation, database bootstrap, and
 * like/useful/favourite/history requests to the backend. Each request helper builds a GET query
 * from the non-zero ids and the stored user id, hands it to HttpUtils.httpGet, and updates the
 * passed view when the reply's status is "200"; otherwise it shows the server's msg. Favourite
 * state lives in the view's R.id.favTag tag: a non-null tag sends delete=1, and a successful reply
 * flips both the tag and the icon. SHARE_IMAGE is shared state, filled by initShareImagePath and
 * read by showShare, so the former should run first.
 */
package com.velvifen.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.velvifen.android.R;
import com.velvifen.android.share.OnekeyShare;
import com.velvifen.android.share.ShareCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds no instance state; every member is static, so SHARE_IMAGE and the image option sets are
 * shared by all callers in the process.
 */
public class Tools {

    /**
     * 检查网络是否可用（无Context，始终返回false）
     */
    public static boolean netWorkAvailable() {
        Context mContext = null;
        if (null != mContext) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
    
    /**
     * 检查网络是否可用
     */
    public static boolean netWorkAvailable(Context mContext) {
        // A null context, or no active network, yields false; otherwise the active network's
        // isAvailable() decides.
        if (null != mContext) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 检查网络状态
     */
    public static boolean checkNetWork(Context context) {
        // Unlike netWorkAvailable, the context is dereferenced without a null check, and a failed
        // check also shows the network_error message to the user.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            return true;
        } else {
            AppMsg.showMsg(context, R.string.network_error);
            return false;
        }
    }

    /**
     * 判断是否是手机号码
     */
    public static boolean isMobile(String phone) {
        // matches() requires the whole string to fit: a leading 1, one character from the
        // bracketed class, then exactly nine digits, 11 characters in all. A null phone throws
        // from matcher().
        Pattern p = Pattern.compile("^[1][3,4,5,8][0-9]{9}$"); // 验证手机号
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    /**
     * Example "2015-3-7": index 4 and lastIndex 6 give year "2015-", month "3" and day "-7",
     * because both substrings keep a dash. Month 3+1=4 is padded, so the result is "2015-04-7,".
     * With only one dash, index equals lastIndex, so the month substring's end precedes its start
     * and it throws.
     */
    public static String getDay(String date) {
        StringBuilder selectDates = new StringBuilder();
        int index = date.indexOf("-");
        int lastIndex = date.lastIndexOf("-");
        String year = date.substring(0, index + 1);
        String month = date.substring(index + 1, lastIndex);
        String day = date.substring(lastIndex);
        // 月份从0开始计数，转换为两位数的实际月份
        int monthInt = Integer.parseInt(month) + 1;
        if (monthInt < 10) {
            year += "0" + monthInt;
        } else {
            year += monthInt;
        }
        // The trailing comma lets several results be concatenated into one comma-separated list.
        selectDates.append(year).append(day).append(",");
        return selectDates.toString();
    }

    /**
     * The dialog shows the dialog_view layout from R.layout.loading, stretched to fill, in the
     * loadingDialog style.
     */
    public static Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        Dialog loadingDialog = new Dialog(context, R.style.loadingDialog);
        // Not cancelable, so back presses and outside taps do nothing; the caller must dismiss it
        // when work ends.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;

    }

    /**
     * Downloads the whole body into memory with a 5-second connect timeout and returns it for
     * status 200, or null for other statuses it gets past. readStream closes the input stream.
     */
    public static byte[] getImage(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        InputStream inStream = conn.getInputStream();
        if (conn.getResponseCode() == 200) {
            return readStream(inStream);
        }
        return null;
    }

    /**
     * Returns the open response stream for status 200, else null. The caller owns the stream and
     * must close it, and the connection stays open until then.
     */
    public static InputStream getImageStream(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        return null;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, so it blocks until the source ends. It closes
     * the input, leaving the caller's stream unusable afterwards.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Saves a file image to mobile
     *
     * @param bitmap Image
     * @throws java.io.IOException
     */
    public static void saveFile(Bitmap bitmap, String albumPath, String fileName) throws IOException {
        File dirFile = new File(albumPath);
        if (!dirFile.exists()) {
            // mkdir creates only the last directory level; missing parents make it fail, and the
            // following FileOutputStream then throws.
            dirFile.mkdir();
        }
        File myCaptureFile = new File(albumPath + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        // Writes JPEG at quality 80 and replaces any existing file of the same name.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }

    public static String getAlbumStorageDir(Context context) {
        // Prefers the app-specific Pictures directory; getExternalFilesDir returns null when
        // external storage is unavailable, so the storage root is used instead.
        File file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (file == null) {
            file = Environment.getExternalStorageDirectory();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        // The trailing slash is what lets saveFile append a bare file name.
        return file.getPath() + "/";
    }

    /**
     * Parses a JSON reply into a Map with Jackson. It returns null for blank input, for any parse
     * failure (swallowed), and for replies whose ret is "1", which also show the generic error
     * message.
     */
    public static Map<String, Object> readMap(Context context, String result) {
        try {
            if (StringUtils.isBlank(result)) {
                return null;
            } else {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> map = mapper.readValue(result, Map.class);
                if (map != null) {
                    // String.valueOf turns a missing ret into "null", so replies without ret are
                    // returned as parsed.
                    String ret = String.valueOf(map.get("ret"));
                    if ("1".equals(ret)) {
                        AppMsg.showMsg(context, R.string.error);
                        return null;
                    }
                }
                return map;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fills an OnekeyShare with fixed site data plus the caller's title, text and link, then shows
     * it. The image comes from SHARE_IMAGE and the optional callback receives the outcome.
     */
    public static void showShare(Context context, boolean silent, String platform, String title, String content,
            String url, ShareCallback shareCallback) {
        String urlStr = "http://m.tripapp.example";
        final OnekeyShare oks = new OnekeyShare();
        oks.setNotification(R.drawable.icon, context.getResources().getString(R.string.app_name));
        // address是接收分享的地址
        oks.setAddress("12345678901");
        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(urlStr);
        int SHARE_WORD_LIMIT = 140;
        String lastString = "...";
        // The link is appended only when present and not already inside content; a null content
        // throws here.
        String text = TextUtils.isEmpty(url) || content.contains(url) ? content : content + url;
        // Worked cases for the 140 limit: content of 150 chars with a 20-char link becomes the
        // first 120 chars plus the link, 140 in total. Content of 150 chars with no link becomes
        // 135 chars plus "...", 138 in total. Math.max keeps the cut at 0 when the link alone is
        // 140 or longer.
        if (text.length() >= SHARE_WORD_LIMIT) {
            if (!TextUtils.isEmpty(url)) {
                text = content.substring(0, Math.max(0, SHARE_WORD_LIMIT - url.length())) + url;
            } else {
                text = content.substring(0, 135) + lastString;
            }
        }
        // text是分享文本
        oks.setText(text);
        // imagePath是图片的本地路径
        oks.setImagePath(SHARE_IMAGE);
        // url是分享内容的链接
        oks.setUrl(TextUtils.isEmpty(url) ? urlStr : url);
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://www.tripapp.example");
        // venueName是分享社区名称
        oks.setVenueName("ShareSDK");
        // venueDescription是分享社区描述
        oks.setVenueDescription("This is a beautiful place!");
        // latitude是纬度数据
        oks.setLatitude(23.056082f);
        // longitude是经度数据
        oks.setLongitude(113.38571f);

        // The platform is set only when non-null; a null one leaves OnekeyShare's own default in
        // place.
        oks.setSilent(silent);
        if (platform != null) {
            oks.setPlatform(platform);
        }

        if (shareCallback != null) {
            oks.setShareCallback(shareCallback);
        }
        oks.show(context);
    }

    /**
     * Turns numeric action codes into readable names for logging. Codes not listed, such as 3 or
     * 4, give "UNKNOWN".
     */
    public static String actionToString(int action) {
        switch (action) {
            case 1:
                return "ACTION_AUTHORIZING";
            case 2:
                return "ACTION_GETTING_FRIEND_LIST";
            case 6:
                return "ACTION_FOLLOWING_USER";
            case 5:
                return "ACTION_SENDING_DIRECT_MESSAGE";
            case 7:
                return "ACTION_TIMELINE";
            case 8:
                return "ACTION_USER_INFOR";
            case 9:
                return "ACTION_SHARE";
        }
        return "UNKNOWN";
    }

    /**
     * Local path of the image attached to shares, written by initShareImagePath; an empty value
     * there means the next call retries.
     */
    static String SHARE_IMAGE;
    /**
     * Default image options: default_att stands in for empty or failed URIs.
     * resetViewBeforeLoading clears recycled views so stale images are not shown, and images are
     * cached on disk but not in memory. RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888.
     */
    static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_att).showImageOnFail(R.drawable.default_att)
            .resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
    /**
     * Same as options, but the result is handed to BackgroundDisplay instead of being set directly
     * on the ImageView.
     */
    static DisplayImageOptions bg = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_att).showImageOnFail(R.drawable.default_att)
            .resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new BackgroundDisplay()).build();
    /**
     * For user avatars: user_logo_1 as placeholder, memory and disk caching, and corners rounded
     * with a 120-pixel radius.
     */
    static DisplayImageOptions user = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.user_logo_1).showImageOnFail(R.drawable.user_logo_1)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(120)).build();

    /**
     * type 1 selects the avatar options, type 2 the background options, and any other value the
     * defaults. The listener's callbacks do nothing, so failures only show the fallback drawable.
     */
    public static void displayImage(ImageView imageView, int type, String imageUrl) {
        DisplayImageOptions current = options;
        if(type == 1){
            current = user;
        }else if(type == 2){
            current = bg;
        }
        ImageLoader.getInstance().displayImage(imageUrl, imageView, current, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                switch (failReason.getType()) {
                    default:
                        break;
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }
        });
    }

    /**
     * Starts with a slash because it is appended to a directory path that has none at the end.
     */
    static String FILE_NAME = "/share.jpg";

    /**
     * Lazily produces a local JPEG of the app icon for sharing. A non-empty SHARE_IMAGE is
     * returned without touching the disk. An existing file is reused as it is; otherwise the icon
     * is written at quality 100.
     */
    public static String initShareImagePath(Context context) {
        if (!TextUtils.isEmpty(SHARE_IMAGE)) {
            return SHARE_IMAGE;
        } else {
            try {
                SHARE_IMAGE = StorageUtils.getCacheDirectory(context).getAbsolutePath() + FILE_NAME;
                File file = new File(SHARE_IMAGE);
                if (!file.exists()) {
                    file.createNewFile();
                    Bitmap pic = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                    FileOutputStream fos = new FileOutputStream(file);
                    pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (Throwable t) {
                if (!TextUtils.isEmpty(SHARE_IMAGE)) {
                    new File(SHARE_IMAGE).delete();
                }
                SHARE_IMAGE = "";
            }
            return SHARE_IMAGE;
        }
    }

    /**
     * Loads the bitmap without binding it to a view, then sets a box-blurred copy as v's
     * background. Only completion is handled, so on failure the background stays as it was.
     */
    public static void displayImage(View v, String imageUrl) {
        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                v.setBackgroundDrawable(BackgroundDisplay.BoxBlurFilter(loadedImage));
            }
        });
    }

    /**
     * Sends one like for whichever ids are non-zero and shows the new count in tv. Example:
     * messageId 5, the other ids 0 and userId 9 give the query "messageId=5&userId=9". No login
     * check is made, so userId 0 is sent as it is.
     */
    public static void httpLike(final Context context, final long messageId, final long  topicId, final long  commentId, final TextView tv) {
        int userId = UserKeeper.getUserId(context);
        String url = "https://yy.tripapp.example/v1.1/addLike?";
        if (messageId != 0) {
            url += "messageId=" + messageId;
        }
        if (topicId != 0) {
            url += "&topicId=" + topicId;
        }
        if (commentId != 0) {
            url += "&commentId=" + commentId;
        }
        url += "&userId=" + userId;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Map<String, Object> map) {
                try {
                    if (map != null) {
                        // Comparing via toString accepts status given either as a JSON number or
                        // as a string.
                        String ret = map.get("status").toString();
                        if ("200".equals(ret)) {
                            Map<String, Object> result = (Map<String, Object>) map.get("result");
                            // A missing result or likeCount, or a non-Integer count, throws; the
                            // empty catch below swallows it, leaving tv unchanged.
                            int count = (Integer) result.get("likeCount");
                            tv.setText(count + "");
                        } else {
                            String msg = map.get("msg").toString();
                            AppMsg.showMsg(context, msg);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(context, R.string.network_timeout);
            }
        });
    }

    /**
     * Records a useful or not-helpful vote for a message. type 0 reads usefulCount from the reply,
     * and any other type reads nohelpCount.
     */
    public static void httpUseful(final Context context, final long messageId, final int type, final TextView tv) {
        int userId = UserKeeper.getUserId(context);
        String url = "https://yy.tripapp.example/v1.1/addUseful?";
        if (messageId != 0) {
            url += "messageId=" + messageId;
        }
        url += "&type=" + type;
        url += "&userId=" + userId;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Map<String, Object> map) {
                try {
                    if (map != null) {
                        String ret = map.get("status").toString();
                        if ("200".equals(ret)) {
                            Map<String, Object> result = (Map<String, Object>) map.get("result");
                            int count;
                            if (type == 0) {
                                count = (Integer) result.get("usefulCount");
                            } else {
                                count = (Integer) result.get("nohelpCount");
                            }
                            tv.setText(count + "");
                            // Only INVISIBLE is undone, so a tv set to GONE stays hidden even
                            // after the count is written.
                            if (tv.getVisibility() == View.INVISIBLE) {
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String msg = map.get("msg").toString();
                            AppMsg.showMsg(context, msg);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(context, R.string.network_timeout);
            }
        });
    }

    /**
     * Toggles the favourite state of a message on the large star button. A non-null favTag means
     * it is already favourited, so the request sends delete=1. Without a logged-in user (userId 0)
     * it only shows a tip and sends nothing.
     */
    public static void httpBigFav(final Context context, final long messageId, final ImageButton ib) {
        int userId = UserKeeper.getUserId(context);
        if (userId == 0) {
            AppMsg.showMsg(context, R.string.tip_not_login);
            return;
        }
        String url = "https://yy.tripapp.example/v1.1/saveFav?userId=" + userId;
        if (messageId != 0) {
            url += "&messageId=" + messageId;
        }
        Object tag = ib.getTag(R.id.favTag);
        int delete = 0;
        if (tag != null) {
            delete = 1;
        }
        url += "&delete=" + delete;
        // The theme is read before the request, so the callback picks icons for the theme that was
        // active at the tap.
        final int theme = UserKeeper.getTheme(context);
        final int fav = delete;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Map<String, Object> map) {
                try {
                    if (map != null) {
                        String ret = map.get("status").toString();
                        if ("200".equals(ret)) {
                            // fav holds the pre-request state. 0 means this call added the
                            // favourite, so the tag is set and a filled star is shown; 1 means it
                            // was removed, so the tag is cleared. The _1 drawables go with
                            // AppTheme_Light and the _2 ones with any other theme.
                            if (fav == 0) {
                                ib.setTag(R.id.favTag, "1");
                                if (theme == R.style.AppTheme_Light) {
                                    ib.setImageResource(R.drawable.star_big_on_1);
                                } else {
                                    ib.setImageResource(R.drawable.star_big_on_2);
                                }
                            } else {
                                ib.setTag(R.id.favTag, null);
                                if (theme == R.style.AppTheme_Light) {
                                    ib.setImageResource(R.drawable.star_big_1);
                                } else {
                                    ib.setImageResource(R.drawable.star_big_2);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(context, R.string.network_timeout);
            }
        });
    }

    /**
     * Same toggle as httpBigFav, but it can target a message, topic or area. The favourited icon
     * is star_on in every theme; only the un-favourited icon depends on the theme.
     */
    public static void httpFav(final Context context, final long messageId, final long topicId, final long areaId, final ImageButton ib) {
        int userId = UserKeeper.getUserId(context);
        if (userId == 0) {
            AppMsg.showMsg(context, R.string.tip_not_login);
            return;
        }
        String url = "https://yy.tripapp.example/v1.1/saveFav?userId=" + userId;
        if (messageId != 0) {
            url += "&messageId=" + messageId;
        }
        if (topicId != 0) {
            url += "&topicId=" + topicId;
        }
        if (areaId != 0) {
            url += "&areaId=" + areaId;
        }
        Object tag = ib.getTag(R.id.favTag);
        int delete = 0;
        if (tag != null) {
            delete = 1;
        }
        url += "&delete=" + delete;
        final int theme = UserKeeper.getTheme(context);
        final int fav = delete;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Map<String, Object> map) {
                try {
                    if (map != null) {
                        String ret = map.get("status").toString();
                        if ("200".equals(ret)) {
                            if (fav == 0) {
                                ib.setTag(R.id.favTag, "1");
                                ib.setImageResource(R.drawable.star_on);
                            } else {
                                ib.setTag(R.id.favTag, null);
                                if (theme == R.style.AppTheme_Light) {
                                    ib.setImageResource(R.drawable.star1);
                                } else {
                                    ib.setImageResource(R.drawable.star2);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(context, R.string.network_timeout);
            }
        });
    }

    /**
     * Button variant of the toggle, with the icon placed above the text. When areaId is non-zero,
     * star3 and star5 are used regardless of theme; otherwise favourited shows star_on and
     * un-favourited shows the themed star1 or star2.
     */
    public static void httpFav(final Context context, final long messageId, final long topicId, final long areaId, final Button button) {
        int userId = UserKeeper.getUserId(context);
        if (userId == 0) {
            AppMsg.showMsg(context, R.string.tip_not_login);
            return;
        }
        String url = "https://yy.tripapp.example/v1.1/saveFav?userId=" + userId;
        if (messageId != 0) {
            url += "&messageId=" + messageId;
        }
        if (topicId != 0) {
            url += "&topicId=" + topicId;
        }
        if (areaId != 0) {
            url += "&areaId=" + areaId;
        }
        Object tag = button.getTag(R.id.favTag);
        int delete = 0;
        if (tag != null) {
            delete = 1;
        }
        url += "&delete=" + delete;
        final int theme = UserKeeper.getTheme(context);
        final int fav = delete;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Map<String, Object> map) {
                try {
                    if (map != null) {
                        String ret = map.get("status").toString();
                        if ("200".equals(ret)) {
                            if (fav == 0) {
                                button.setTag(R.id.favTag, "1");
                                if (areaId != 0) {
                                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star3, 0, 0);
                                } else {
                                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_on, 0, 0);
                                }
                            } else {
                                button.setTag(R.id.favTag, null);
                                if (areaId != 0) {
                                    button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star5, 0, 0);
                                } else {
                                    if (theme == R.style.AppTheme_Light) {
                                        button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star1, 0, 0);
                                    } else {
                                        button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star2, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(context, R.string.network_timeout);
            }
        });
    }

    /**
     * Lets the caller choose delete and handle the reply itself; no view tag is read or written.
     * When no user is logged in it returns after the tip without invoking callBack, so the caller
     * gets no onFinish.
     */
    public static void httpFav(final Context context, final long messageId, final long topicId, final long areaId, final int delete, final HttpUtils.CallBack callBack) {
        int userId = UserKeeper.getUserId(context);
        if (userId == 0) {
            AppMsg.showMsg(context, R.string.tip_not_login);
            return;
        }
        String url = "https://yy.tripapp.example/v1.1/saveFav?userId=" + userId;
        if (messageId != 0) {
            url += "&messageId=" + messageId;
        }
        if (topicId != 0) {
            url += "&topicId=" + topicId;
        }
        if (areaId != 0) {
            url += "&areaId=" + areaId;
        }
        url += "&delete=" + delete;
        HttpUtils.httpGet(url, callBack);
    }

    /**
     * Favourite toggle keyed by tag, area and recommendation ids, with the icon on the left of the
     * button. On success, adding shows star7 and removing shows star6, since the inner checks
     * repeat the outer fav test.
     */
    public static void httpFav2(final Context context, final long tagId, final long recommendId, final long areaId, final Button button) {
        int userId = UserKeeper.getUserId(context);
        if (userId == 0) {
            AppMsg.showMsg(context, R.string.tip_not_login);
            return;
        }
        String url = "https://yy.tripapp.example/v1.1/saveFav?userId=" + userId;
        if (tagId != 0) {
            url += "&tagId=" + tagId;
        }
        if (areaId != 0) {
            url += "&areaId=" + areaId;
        }
        if (recommendId != 0) {
            url += "&recommendId=" + recommendId;
        }
        Object tag = button.getTag(R.id.favTag);
        int delete = 0;
        if (tag != null) {
            delete = 1;
        }
        url += "&delete=" + delete;
        final int theme = UserKeeper.getTheme(context);
        final int fav = delete;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Map<String, Object> map) {
                try {
                    if (map != null) {
                        String ret = map.get("status").toString();
                        if ("200".equals(ret)) {
                            if (fav == 0) {
                                button.setTag(R.id.favTag, "1");
                                if (fav != 0) {
                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star6, 0, 0, 0);
                                } else {
                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star7, 0, 0, 0);
                                }
                            } else {
                                button.setTag(R.id.favTag, null);
                                if (fav != 0) {
                                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star6, 0, 0, 0);
                                } else {
                                    if (theme == R.style.AppTheme_Light) {
                                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star7, 0, 0, 0);
                                    } else {
                                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star7, 0, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(context, R.string.network_timeout);
            }
        });
    }

    /**
     * Posts a history entry for the logged-in user; nothing is sent when userId is 0. The reply,
     * errors and timeouts are all ignored.
     */
    public static void httpHistory(final Context context) {
        int userId = UserKeeper.getUserId(context);
        if (userId == 0) {
            return;
        }
        String url = "https://yy.tripapp.example/v1.1/saveHistory?userId=" + userId;
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Map<String, Object> map) {
                try {
                    if (map != null) {
                        String ret = map.get("status").toString();
                        if ("200".equals(ret)) {

                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNetError() {

            }

            @Override
            public void onTimeOut() {

            }
        });
    }

    /**
     * Converts the EXIF orientation tag into degrees of rotation. The two mirrored variants map to
     * their rotation only: transpose to 90 and transverse to 270.
     */
    public static int getOrientationDescription(String uri) {
        int degree = 0;
        try {
            ExifInterface exifReader = new ExifInterface(uri);
            String imgOri = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag gives null, so valueOf throws; that case and unreadable files end in
            // the catch and return 0.
            int imgOriValue = Integer.valueOf(imgOri);
            switch (imgOriValue) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degree = 90;
                    break;
                default:
                    degree = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return degree;
    }

    /**
     * Uses the image loader's cache directory and falls back to the app's external cache directory
     * if that is null.
     */
    private static String getPath(Context context) {
        File dir = StorageUtils.getCacheDirectory(context);
        if (dir == null) {
            dir = context.getExternalCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Builds a unique path from a UUID without its dashes (32 hex characters) plus ".jpg". The
     * file itself is not created.
     */
    public static String getImagePath(Context context) {
        return getPath(context) + "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
    }
    
    /**
     * 数据库不存在时，将分段的原始资源合并为数据库文件
     */
    public static void mergeDB(Context context) throws Exception {
        String dir = context.getDatabasePath(DBHelper.DB_NAME).getParent();
        String databaseFilenames = dir + "/" + DBHelper.DB_NAME;
        File dirFile = new File(dir);
        if (!dirFile.exists())
            dirFile.mkdirs();
        File database = new File(databaseFilenames);
        if (database.exists()) {
            return;
        }
        FileOutputStream fos = new FileOutputStream(databaseFilenames);
        InputStream is_0 = context.getResources().openRawResource(R.raw.velvifen_0);
        InputStream is_1 = context.getResources().openRawResource(R.raw.velvifen_1);

        // The order matters: the file is the byte concatenation of velvifen_0 followed by
        // velvifen_1.
        InputStream[] array = new InputStream[] { is_0, is_1 };
        int count = 0;
        for (InputStream is : array) {
            byte[] buffer = new byte[8192];
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            is.close();
        }
        fos.flush();
        fos.close();
    }

    /**
     * Returns the first http or https URL found in str, or null if there is none; a null str
     * throws. The bracketed class allows letters, digits and the listed punctuation, so a match
     * stops at the first space or other character outside it.
     */
    public static String getUrl(String str) {
        String reg = "(http|https)://[0-9A-Za-z:/[-]_#[?][=][.][&]]*";
        Pattern pattern = Pattern.compile(reg);
        Matcher m = pattern.matcher(str);
        if (m.find()) {
            return str.substring(m.start(), m.end());
        }
        return null;
    }
   
    /**
     * Fetches a text flag on a background thread and stores it through UserKeeper.keepSort on the
     * main thread. A trimmed body of exactly "1" stores 1; any other body, a non-200 status, or an
     * I/O or protocol failure stores 0.
     */
    public static void httpSort(final Context context) {
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String ret = "";
                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet("https://yy.tripapp.example/menu/sort.txt");
                    HttpResponse response = httpclient.execute(httpget);
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                        String strResult = EntityUtils.toString(response.getEntity());
                        if (!TextUtils.isEmpty(strResult)) {
                            ret = strResult.trim();
                        }
                    }
                } catch (ClientProtocolException e) {
                    ret = "";
                } catch (IOException e) {
                    ret = "";
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread after doInBackground, so keepSort is
                // always called with either 1 or 0 once the fetch ends.
                if (!TextUtils.isEmpty(result) && "1".equals(result)) {
                    UserKeeper.keepSort(context, 1);
                } else {
                    UserKeeper.keepSort(context, 0);
                }
            }
        }.execute();
    }
}
