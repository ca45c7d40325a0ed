/*
 * Shows and edits the signed-in user's profile: avatar, mobile number and nickname. Values cached
 * in local key-value storage through AppUtils fill the views at once. A form post to the user-info
 * endpoint then refreshes them and writes the cache back, and the static helpers read that cache
 * for other screens. Changing the avatar starts in the PhotoChooser callback and goes through a
 * runtime permission request to a camera or gallery intent. onActivityResult then re-encodes
 * images over 200 KB as a square JPEG in the cache directory, shows the result and uploads it as
 * multipart. Logging out clears the stored session and cached profile, announces it on three
 * channels and closes the screen.
 */
package com.lormevio.funds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.busevents.AvatarUpdateEvent;
import com.lormevio.busevents.LogOutEvent;
import com.lormevio.busevents.NicknameChangeEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.GjjUserInfo;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.PhotoChooser;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.PermissionUtils;
import com.lormevio.util.ScreenUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes 123 and 124 tie each permission request to its photo source, and codes 10 and 11
 * tie each activity result to its source.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener,
        PermissionUtils.PermissionCallback, PhotoChooser.Callback {
    private SimpleDraweeView headPhoto;
    private TextView mobileText;
    private TextView nicknameText;
    private PhotoChooser photoChooser;
    private RefreshLayout refreshLayout;
    /**
     * Path of the image last produced by compressImage. It must be set before showLocalPhoto runs,
     * because uploadAvatar reads this field and not its own argument.
     */
    private String photoPath;
    /**
     * Keys into AppUtils local storage for the cached profile. showUserInfo writes them from the
     * server reply, and clearUserInfo resets them to empty strings.
     */
    private static final String LOCAL_USER_INFO_PHOTO_KEY = "LOCAL_USER_INFO_PHOTO_KEY";
    private static final String LOCAL_USER_INFO_ACTNAME_KEY = "LOCAL_USER_INFO_ACTNAME_KEY";
    private static final String LOCAL_USER_INFO_MOBILENO_KEY = "LOCAL_USER_INFO_MOBILENO_KEY";

    /**
     * Holds the default avatar picked once by initDefaultPhoto. clearUserInfo leaves it untouched,
     * so the same default survives logout.
     */
    private static final String LOCAL_USER_INFO_DEFAULT_PHOTO_KEY = "LOCAL_USER_INFO_DEFAULT_PHOTO_KEY";


    private static final String LOCAL_USER_NICKNAME = "LOCAL_USER_NICKNAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        initToolbar();
        initViews();
        // The logout view is wired through the base-class helper, while the avatar and nickname
        // rows get their listeners in initViews; all three end up in onClick.
        registerClickListeners(new int[]{R.id.tv_loginout});
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.gjj_user_center_title));
        setSupportActionBar(toolbar);
    }

    private void initViews() {
        photoChooser = new PhotoChooser(this);
        photoChooser.setCallback(this);

        headPhoto = (SimpleDraweeView) findViewById(R.id.usercenter_photo);
        // The placeholder shows the default drawable, looked up by the stored default-photo value,
        // while Fresco loads the real avatar.
        String defaultKey = AppUtils.getLocalValue(LOCAL_USER_INFO_DEFAULT_PHOTO_KEY);
        int resId = getResources().getIdentifier(defaultKey, "drawable", getPackageName());
        headPhoto.getHierarchy().setPlaceholderImage(ContextCompat.getDrawable(this, resId));
        mobileText = (TextView) findViewById(R.id.usercenter_mobilenumber);
        nicknameText = (TextView) findViewById(R.id.usercenter_nickname);

        findViewById(R.id.usercenter_changeheadphoto).setOnClickListener(this);
        findViewById(R.id.usercenter_nickname_layout).setOnClickListener(this);
        refreshLayout = (RefreshLayout) findViewById(R.id.usercenter_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserInfo();
            }
        });
        if (isUserLoggedIn()) {
            refreshLayout.startRefresh();
        }
        // Cached values fill the views right away so the screen is not blank while a request is
        // pending. A later server reply handled in loadUserInfo replaces them.
        showUserInfo(null, true);
    }

    /**
     * Picks one of six bundled default avatars at random the first time and stores its resource
     * URI, so later calls and later launches keep the same choice. Once a value is stored this
     * does nothing.
     */
    public static void initDefaultPhoto() {
        String photo = AppUtils.getLocalValue(LOCAL_USER_INFO_DEFAULT_PHOTO_KEY);
        if (TextUtils.isEmpty(photo)) {
            String[] urls = new String[]{
                    CollectionUtils.getResourceUri(R.drawable.gjj_default_photo_1),
                    CollectionUtils.getResourceUri(R.drawable.gjj_default_photo_2),
                    CollectionUtils.getResourceUri(R.drawable.gjj_default_photo_3),
                    CollectionUtils.getResourceUri(R.drawable.gjj_default_photo_4),
                    CollectionUtils.getResourceUri(R.drawable.gjj_default_photo_5),
                    CollectionUtils.getResourceUri(R.drawable.gjj_default_photo_6)
            };
            Random random = new Random();
            // nextInt(6) yields 0 to 5, which is always a valid index into urls.
            int key = random.nextInt(urls.length);
            photo = urls[key];
            AppUtils.setLocalValue(LOCAL_USER_INFO_DEFAULT_PHOTO_KEY, photo);
        }
    }

    /**
     * Runs on pull-to-refresh. Without a login it only stops the spinner. Otherwise it posts an
     * empty form to the user-info endpoint, and on code 1 with a results object it renders and
     * caches the profile.
     */
    private void loadUserInfo() {
        if (!isUserLoggedIn()) {
            refreshLayout.finishRefresh(null);
            return;
        }
        FormEncodingBuilder params = new FormEncodingBuilder();
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getUserInfoUrl(), params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg respMsg) {
                // The spinner is stopped first, so it ends on success, on an error code and on a
                // parse failure alike.
                refreshLayout.finishRefresh(null);
                if (respMsg.getCode() == 1) {
                    if (respMsg.getResult() != null) {
                        try {
                            // getJSONObject throws when results is absent or not an object, and
                            // the empty catch then leaves the cached values on screen.
                            JSONObject results = respMsg.getResult().getJSONObject("results");
                            GjjUserInfo userInfo = new GjjUserInfo();
                            userInfo.fromJson(results);
                            showUserInfo(userInfo, false);
                        } catch (JSONException e) {

                        }
                    }
                } else {
                    showError(respMsg.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
    }

    /**
     * With localCache true the argument is ignored and every view is filled from stored keys. With
     * false, a non-null userInfo is shown and then written back to those keys, so the next cached
     * display and the static getters match the server.
     */
    private void showUserInfo(GjjUserInfo userInfo, boolean localCache) {
        if (localCache) {
            String photo = AppUtils.getLocalValueOrDefault(LOCAL_USER_INFO_PHOTO_KEY, "");
            if (!TextUtils.isEmpty(photo)) {
                // Stored photo values are server-relative and get the server URL prepended.
                setImageFromUrl(headPhoto, AppUtils.prependServerUrl(photo));
            } else {
                String defaultKey = AppUtils.getLocalValue(LOCAL_USER_INFO_DEFAULT_PHOTO_KEY);
                int resId = getResources().getIdentifier(defaultKey, "drawable", getPackageName());
                photo = "res://" + getPackageName() + "/" + resId;
                headPhoto.setImageURI(Uri.parse(photo));
            }
            String mobileNo = AppUtils.getLocalValueOrDefault(LOCAL_USER_INFO_MOBILENO_KEY, "");
            mobileText.setText(mobileNo);
            String nickname = AppUtils.getLocalValueOrDefault(LOCAL_USER_NICKNAME, "");
            if (TextUtils.isEmpty(nickname)) {
                // A dash stands in for an empty nickname.
                nickname = "-";
            }
            nicknameText.setText(nickname);
        } else {
            if (userInfo != null) {
                // An empty CICON keeps whatever image is showing. The empty value is still stored
                // below, however, so loadHeadPhoto will fall back to the default photo.
                if (!TextUtils.isEmpty(userInfo.getCICON())) {
                    setImageFromUrl(headPhoto, AppUtils.prependServerUrl(userInfo.getCICON()));
                }
                mobileText.setText(userInfo.getCMOBILENO());
                nicknameText.setText(userInfo.getUserNickName());
                AppUtils.setLocalValue(LOCAL_USER_INFO_PHOTO_KEY, userInfo.getCICON());
                AppUtils.setLocalValue(LOCAL_USER_INFO_ACTNAME_KEY, userInfo.getCREALNAME());
                AppUtils.setLocalValue(LOCAL_USER_INFO_MOBILENO_KEY, userInfo.getCMOBILENO());
                AppUtils.setLocalValue(LOCAL_USER_NICKNAME, userInfo.getUserNickName());
            }
        }
    }

    /**
     * Shows the stored avatar, or the default photo when none is stored.
     */
    public static void loadHeadPhoto(Context context, SimpleDraweeView view) {
        updateHeadPhoto(context, view, AppUtils.getLocalValue(LOCAL_USER_INFO_PHOTO_KEY));
    }

    /**
     * A non-empty url is treated as server-relative. An empty or null one shows the stored default
     * drawable by resource id, the same way showUserInfo does.
     */
    public static void updateHeadPhoto(Context context, SimpleDraweeView view, String url) {
        if (!TextUtils.isEmpty(url)) {
            view.setImageURI(Uri.parse(AppUtils.prependServerUrl(url)));
        } else {
            int resId = context.getResources().getIdentifier(
                    AppUtils.getLocalValue(LOCAL_USER_INFO_DEFAULT_PHOTO_KEY), "drawable", context.getPackageName());
            view.setImageURI(Uri.parse("res://" + context.getPackageName() + "/" + resId));
        }
    }

    /**
     * Keys are set to empty strings rather than removed. The readers here use empty defaults and
     * TextUtils.isEmpty checks, so empty and absent read the same.
     */
    public static void clearUserInfo() {
        AppUtils.setLocalValue(LOCAL_USER_INFO_PHOTO_KEY, "");
        AppUtils.setLocalValue(LOCAL_USER_INFO_ACTNAME_KEY, "");
        AppUtils.setLocalValue(LOCAL_USER_INFO_MOBILENO_KEY, "");
        AppUtils.setLocalValue(LOCAL_USER_NICKNAME, "");
    }
    /**
     * Drops the stored appId and accessToken along with the cached profile.
     */
    public static void clearSession() {
        AppUtils.setLocalValue("appId", "");
        AppUtils.setLocalValue("accessToken", "");
        clearUserInfo();
    }

    /**
     * Gates on login, so a cached number left behind is never returned while logged out.
     */
    public static String getMobileNo(Context context) {
        if (AppUtils.isLoggedIn(context)) {
            return AppUtils.getLocalValueOrDefault(LOCAL_USER_INFO_MOBILENO_KEY, "");
        } else {
            return "";
        }
    }

    /**
     * Unlike getMobileNo, this skips the login check and returns whatever nickname is cached,
     * which is empty after clearUserInfo.
     */
    public static String getNickname(Context context) {
        return AppUtils.getLocalValueOrDefault(LOCAL_USER_NICKNAME, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usercenter_changeheadphoto:
                // The chooser reports the picked source back through onPhotoSourceSelected.
                this.photoChooser.show(getString(R.string.gjj_user_center_choose_photo));
                break;
            case R.id.usercenter_nickname_layout:
                // The nickname screen gets the cached value. This screen applies a new name only
                // when a NicknameChangeEvent reaches onChangeNickName.
                UserNicknameActivity.start(this, AppUtils.getLocalValueOrDefault(LOCAL_USER_NICKNAME,""));
                break;
            case R.id.tv_loginout:
                // The session is cleared before any notice goes out, so listeners that read stored
                // credentials already find them empty. The three notices then reach local
                // receivers, bus subscribers and system receivers.
                clearSession();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MSG_LOGOUT_SUCCESS"));
                BusProvider.getBus().post(new LogOutEvent());
                Intent exitIntent = new Intent("com.lormevio.push.ACCOUT_EXIT");
                // setPackage limits the system broadcast to this app's own package.
                exitIntent.setPackage(getPackageName());
                sendBroadcast(exitIntent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPhotoSourceSelected(int photoSource) {
        // 1: take a photo with the camera, 2: pick one from the album
        switch (photoSource) {
            case 1:
                // Camera capture asks for both camera and storage permission because the shot is
                // written to shared storage from getPhotoDir. Code 123 leads to takePhoto once
                // granted.
                PermissionUtils.with(this)
                        .rationale("拍照需要相机和访问照片的权限")
                        .requestCode(123)
                        .permissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
                        .request();
                break;
            case 2:
                // Gallery access needs only storage permission, and code 124 leads to
                // pickFromGallery.
                PermissionUtils.with(this).rationale("需要访问照片的权限")
                        .requestCode(124)
                        .permissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .request();
                break;
            default:
                break;
        }
    }

    /**
     * The result arrives in onActivityResult with request code 11. resolveActivity guards against
     * devices with no gallery app, where startActivityForResult would throw.
     */
    protected void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 11);
        } else {
            showToast("手机中未安装相册应用");
        }
    }

    /**
     * The camera app writes the full-size shot to photo366.jpg in getPhotoDir, and
     * onActivityResult code 10 reads that same fixed name back, so each capture overwrites the one
     * before.
     */
    protected void takePhoto() {
        String state = Environment.getExternalStorageState();
        // The output file lives on external storage, so the capture is abandoned with a toast when
        // it is not mounted.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            showToast("无法访问SD卡");
            return;
        }
        File photoDir = getPhotoDir();
        File photoPath = new File(photoDir, "photo366.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The size limit is 5 * 1024 * 1024 = 5242880 bytes, the same 5 MB cap that
        // onActivityResult applies to gallery picks.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5 * 1024 * 1024L);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoPath));
        } else {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri photoURI = FileProvider.getUriForFile(this,
                    ScreenUtils.getAuthority(), photoPath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }

        // Starts the capture with request code 10 only if some app can handle the intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 10);
        } else {
            showToast("手机中未安装拍照应用.");
        }

    }

    /**
     * Returns the public DCIM directory on Froyo and later. Otherwise it returns a folder under
     * the external storage root, created on demand.
     */
    @SuppressLint("NewApi")
    private File getPhotoDir() {
        File directory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directory = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        } else {
            directory = new File(Environment.getExternalStorageDirectory()
                    + "/data/com.lormevio.funds/");
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        return directory;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Cancelled or failed results are ignored, leaving the current avatar in place.
        if (resultCode == RESULT_OK) {
            File photoDir;
            switch (requestCode) {
                // photo taken with the camera
                case 10:
                    photoDir = getPhotoDir();
                    File imageFile = new File(photoDir, "photo366.jpg");
                    if (!imageFile.exists()) {
                        showToast(R.string.get_picture_failed);
                    } else {
                        // The original shot stays in DCIM. Only the compressed, rotation-corrected
                        // copy in the cache directory is shown and uploaded.
                        this.photoPath = compressImage(imageFile.getAbsolutePath(), "photo366_thumbnail.jpg", true);
                        showLocalPhoto(this.photoPath);
                    }
                    break;
                // photo picked from the album
                case 11:
                    // A null Uri or an unresolved path ends here without an upload.
                    Uri uri = data.getData();
                    if (uri != null) {
                        String imagePath = getPathFromUri(uri);
                        if (imagePath == null) {
                            showToast(R.string.get_picture_failed);
                        } else {
                            File imgFile = new File(imagePath);
                            // Files over 5242880 bytes are refused before decoding, matching the
                            // camera's size limit.
                            if (imgFile.length() > 5 * 1024 * 1024L) {
                                showToast("图片尺寸不能超过5M");
                            } else {
                                photoPath = compressImage(imagePath, "photo366_thumbnail.jpg", true);
                                showLocalPhoto(photoPath);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void showLocalPhoto(String fromPath) {
        // Both callers compress to the same cache file name, so Fresco's cached copy of the
        // previous avatar under that Uri is evicted first. Otherwise the old image would still
        // show.
        Fresco.getImagePipeline().evictFromCache(Uri.fromFile(new File(fromPath)));
        this.headPhoto.setImageURI(Uri.fromFile(new File(fromPath)));
        // The upload reads this.photoPath, not fromPath; both callers set the field to the same
        // value before calling.
        uploadAvatar();
    }

    private String getPathFromUri(Uri uri) {
        Cursor actualImageCursor = null;
        String imagePath = null;
        if (uri.toString().startsWith("file:///")) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Only the header is read (inJustDecodeBounds), so no pixel memory is allocated.
                BitmapFactory.decodeFile(uri.getPath(), options);
                imagePath = uri.getPath();
            } catch (Exception e) {
                showToast("无法读取该文件夹图片，请选择其他图片");
            }
        } else {
            String[] imageproj = {
                    MediaStore.MediaColumns.DATA
            };

            actualImageCursor = getContentResolver().query(uri, imageproj, null,
                    null, null);

            if (actualImageCursor != null && actualImageCursor.moveToFirst()) {
                imagePath = actualImageCursor.getString(actualImageCursor
                        .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            if (actualImageCursor != null) {
                actualImageCursor.close();
            }
        }
        return imagePath;

    }

    /**
     * Returns the original path for files of 200 KB or less. Larger files are shrunk and
     * square-cropped, rotated by their EXIF angle when the flag is set, and re-encoded as JPEG
     * into the cache directory under the given name. The method then returns that new path. If the
     * output file cannot be opened or written, or the image bounds cannot be read, the original
     * path is returned.
     */
    private String compressImage(String imagepath, String name,
                                 boolean briamge) {
        // Starts as the input path, so the early returns and a failed write all fall back to the
        // original file.
        String newImagePath = imagepath;
        final File bmpFile = new File(imagepath);

        long imagelength = bmpFile.length();

        if (imagelength > 200 * 1024) {
            if (imagelength == 0)
            {
                return null;
            }
            // Output always goes to getCacheDir() under the caller's name and overwrites the
            // previous result.
            File newFile = new File(this.getCacheDir(), name);
            OutputStream imageOut = null;
            try {
                imageOut = new FileOutputStream(newFile);
            } catch (FileNotFoundException e) {
                return imagepath;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagepath, newOpts);
            // Zero bounds mean the file could not be decoded as an image. The output stream
            // already opened is closed before returning.
            if (newOpts.outWidth == 0 || newOpts.outHeight == 0) {
                try {
                    imageOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return imagepath;
            }
            // The bounds are narrowed to the shorter side because the result will be square; for
            // example, 4000 x 3000 becomes 3000 x 3000.
            if (newOpts.outWidth > newOpts.outHeight) {
                newOpts.outWidth = newOpts.outHeight;
            } else {
                newOpts.outHeight = newOpts.outWidth;
            }
            final int originWidth = newOpts.outWidth;
            final int originHeight = newOpts.outHeight;
            int be = 0;

            // This is the sample factor that brings the square side near 200 px: for 3000 px,
            // ceil(3000 / 200) = 15. The decoder rounds inSampleSize down to a power of two, so 15
            // acts as 8 and a 4000 x 3000 file decodes to 500 x 375.
            be = (int) Math.max(Math.ceil(originWidth * 1.0f / 200), Math.ceil(originHeight * 1.0f / 200));
            newOpts.inSampleSize = be;
            newOpts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(imagepath, newOpts);
            bitmap = cropSquare(bitmap);
            if (briamge) {
                // Rotation uses the EXIF tag of the original file, since the decoded bitmap
                // carries none.
                bitmap = rotateBitmap(getExifRotation(imagepath), bitmap);
            }
            int options = 100;

            // Encoding starts at quality 100. The loop below lowers it by 10 and re-encodes each
            // round.
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, outputStream);
            byte[] dst = outputStream.toByteArray();
            long finalLength = dst.length;
            // lower the JPEG quality until the image fits in 200 KB
            while (finalLength > 200 * 1024) {
                options -= 10;
                outputStream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, outputStream);
                dst = outputStream.toByteArray();
                finalLength = dst.length;
            }
            try {
                // newImagePath switches to the cache file only after the write and flush succeed.
                imageOut.write(outputStream.toByteArray());
                imageOut.flush();
                newImagePath = newFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    imageOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is no longer needed once its JPEG bytes are written.
            bitmap.recycle();
        }

        return newImagePath;
    }


    /**
     * Maps the EXIF orientation to degrees. The three plain rotation tags give 90, 180 or 270;
     * normal or mirrored tags and unreadable files give 0.
     */
    public static int getExifRotation(String imgPath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;

    }

    public static Bitmap rotateBitmap(int angle, Bitmap bitmapOrg) {
        if (bitmapOrg == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // createBitmap applies the matrix to the whole bitmap with filtering and returns a new
        // bitmap. At 90 or 270 degrees the width and height swap, which leaves the square bitmaps
        // from compressImage unchanged in size.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
        return resizedBitmap;
    }


    /**
     * Sends the file at photoPath as a multipart part named icon with type image/jpeg. On code 1
     * an AvatarUpdateEvent is posted on the bus; otherwise the server's message is shown.
     */
    private void uploadAvatar() {
        showLoading();
        MultipartBuilder mbb = new MultipartBuilder();
        File file = new File(photoPath);
        // The part's file name is the full cache path.
        mbb.addFormDataPart("icon", photoPath, RequestBody.create(MediaType.parse("image/jpeg"), file));
        OkHttpUtils.postBody(getApplicationContext(), ApiConfig.getInstance().getUploadAvatarUrl(), mbb, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                hideLoading();
                if (msg.getCode() == 1) {
                    showToast("头像上传成功!");
                    BusProvider.getBus().post(new AvatarUpdateEvent());
                } else {
                    showError(msg.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
    }

    /**
     * SimpleDraweeView overrides setImageURI, so for the avatar view the URL is fetched through
     * Fresco.
     */
    private void setImageFromUrl(ImageView imageView, String url) {
        imageView.setImageURI(Uri.parse(url));
    }

    /**
     * Shrinks the shorter side by one pixel, scales the longer side in proportion, then cuts a
     * centered square of that side. It returns null if scaling or cropping throws, and recycles
     * the scaled intermediate but not the source.
     */
    private Bitmap cropSquare(Bitmap scrBitmap) {
        if (scrBitmap == null) {
            return null;
        }

        int w = scrBitmap.getWidth(); // 得到图片的宽，高
        int h = scrBitmap.getHeight();

        int retX = w;
        int retY = h;
        int mnWidth = Math.min(retX, retY) - 1;

        if (retX <= mnWidth || retY <= mnWidth) {
            return scrBitmap;
        }

        int mnWidth2 = Math.max(retX, retY);
        // Integer division truncates: for 500 x 375 the side is 374 and 374 * 500 / 375 gives 498,
        // so the scaled bitmap is 498 x 374.
        mnWidth2 = mnWidth * mnWidth2 / Math.min(retX, retY);

        int width = retX > retY ? mnWidth2 : mnWidth;
        int height = retX > retY ? mnWidth : mnWidth2;

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createScaledBitmap(scrBitmap, width, height, true);
        } catch (Exception e) {
            return null;
        }

        // The offsets center the square on the longer axis, and the shorter axis offset is 0; in
        // the example above startX = (498 - 374) / 2 = 62.
        int startX = (width - mnWidth) / 2;
        int startY = (height - mnWidth) / 2;
        int retWidth = mnWidth;
        int retHeight = mnWidth;

        Bitmap croppedBitmap;
        try {
            croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, retWidth, retHeight);
            bitmap.recycle();
        } catch (Exception e) {
            return null;
        }

        return croppedBitmap;
    }


    /**
     * This bus subscriber stores the new nickname and updates the label, so a later cached display
     * and getNickname return it.
     */
    @Subscribe
    public void onChangeNickName(NicknameChangeEvent nicknameChangeEvent) {
        AppUtils.setLocalValue(LOCAL_USER_NICKNAME, nicknameChangeEvent.getNickname());
        nicknameText.setText(nicknameChangeEvent.getNickname());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to PermissionUtils with the request code, 123 or 124, set
        // when asking.
        PermissionUtils.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 123:
                takePhoto();
                break;
            case 124:
                pickFromGallery();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        // On a denial, PermissionUtils' settings dialog opens with a message that names the camera
        // or storage permission, depending on the request code.
        switch (requestCode) {
            case 123:
                PermissionUtils.showSettingsDialog(this, "没有相机权限无法更换头像，请到设置中打开相机权限^-^", R.string.setting, R.string.cancel, null, perms);
                break;
            case 124:
                PermissionUtils.showSettingsDialog(this, "没有访问照片权限无法更换头像，请到设置中打开存储空间权限^-^", R.string.setting, R.string.cancel, null, perms);
                break;
            default:
                break;
        }
    }
}
