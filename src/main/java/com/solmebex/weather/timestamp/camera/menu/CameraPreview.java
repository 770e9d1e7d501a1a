/*
 * Wraps the legacy android.hardware.Camera API for the main activity. It finds the back and front
 * cameras and opens the one that the stored camera-face setting selects. It then reads what that
 * camera supports into public lists and into an ordered list of CameraOption menu entries, and
 * pushes the stored settings back into the camera parameters. startCamera runs chooseCameras,
 * openCamera and loadOptions, then the controller hooks that load settings, then one setParameters
 * call per option; stopCamera runs the save hooks before releasing the camera. The surface
 * callback attaches the preview display, sets its rotation and restarts the preview each time the
 * surface changes.
 */
package com.solmebex.weather.timestamp.camera.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.gps.maps.weather.location.camera.R;
import com.solmebex.weather.timestamp.camera.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the open camera, its capability lists and the preview and view geometry as public fields
 * that the activity reads directly. attachActivity must be called before any other method, because
 * nearly every method reaches through activity, context or settings.
 */
public class CameraPreview
{
    // カメラをオープンするメインアクティビティ
    MainActivity activity;
    /**
     * Both point at the same MainActivity once attachActivity has run; context is used only to
     * look up string resources.
     */
    Context context;

    // スクリーンの幅、高さ
    public int screenWidth;
    /**
     * Normalized to landscape by computePreviewSize: the longer display side is always stored as
     * the width, so a 1080x1920 portrait display gives 1920x1080.
     */
    public int screenHeight;

    // プレビューのサイズ
    public int previewWidth;
    /**
     * Chosen by computePreviewSize from the camera's supported preview sizes and stored longer
     * side first, like the screen size.
     */
    public int previewHeight;

    // SurfaceViewのサイズ
    public int viewWidth;
    /**
     * The preview scaled to fit inside the landscape screen while keeping the preview's aspect
     * ratio. setFocusArea maps touch coordinates through these values.
     */
    public int viewHeight;

    // カメラリソース
    public Camera camera = null;

    // SurfaceView
    public SurfaceView surfaceView = null;

    // カメラのサーフェスホルダ
    public SurfaceHolder surfaceHolder = null;

    // プレビュー中フラグ
    public boolean isPreviewing = false;

    // カメラの状態
    // -1  カメラが無い
    //  0  カメラがある
    public int cameraState = -1;

    // カメラの有無
    public boolean hasBackCamera = false;
    /**
     * Set only by chooseCameras; loadOptions offers the camera-switch option only when both flags
     * are true.
     */
    public boolean hasFrontCamera = false;

    // フロントカメラの ID
    public int frontCameraId = 0;

    // 背面カメラの ID
    public int backCameraId = 0;

    // プレビューエリアのサイズ
    public int layoutHeight = 0;
    /**
     * Copies of viewWidth and viewHeight made at the end of computePreviewSize.
     */
    public int layoutWidth = 0;

    // カメラの設定を読み込み済み
    public Boolean ready = false;

    // 外部アクセス用の設定のリスト
    public List<CameraOption> options = new ArrayList<CameraOption>();
    /**
     * Filled with the back and front labels only when the device has both cameras, in that order,
     * matching the cameraFace values 0 and 1 that openCamera reads.
     */
    public List<String> faceLabels = new ArrayList<String>();

    /**
     * These capability lists are reset to null at the start of loadOptions and stay null while the
     * front camera is selected, or when the camera reports no support.
     */
    public List<String> flashModes = null;
    public List<String> sceneModes = null;
    /**
     * One formatted entry per exposure compensation step, starting at the minimum, so list index i
     * stands for compensation value min + i.
     */
    public List<String> exposureValues = new ArrayList<String>();
    public List<String> whiteBalances = null;
    public List<String> isoValues = null;
    public String backCameraIso = "";
    public String frontCameraIso = "";
    public List<String> colorEffects = null;
    public List<String> focusModes = null;
    public int maxFocusAreas = 0;
    /**
     * Zoom data is filled only for the back camera. zoomRatios holds the camera's ratio table
     * divided by 100, so an entry of 100 becomes 1.0.
     */
    public boolean isZoomSupported = false;
    public int zoomIndex = 0;
    public int maxZoom = 0;
    public List<Float> zoomRatios = new ArrayList<Float>();
    public int maxMeteringAreas = 0;
    public int maxDetectedFaces = 0;
    public List<String> antibandings = null;
    /**
     * Only the supported picture sizes whose pixel count fits within activity.memoryBudget;
     * findPictureSize chooses from this list.
     */
    public List<Camera.Size> pictureSizes = new ArrayList<Camera.Size>();
    public List<Camera.Size> previewSizes = null;
    public List<String> qualityLabels = new ArrayList<String>();
    public List<String> gpsUseLabels = new ArrayList<String>();
    public List<String> gpsSaveLabels = new ArrayList<String>();
    public List<String> zoomLabels = new ArrayList<String>();
    public List<String> fileOptionLabels = new ArrayList<String>();
    /**
     * Fixed strings "11" to "19", filled by loadOptions.
     */
    public List<String> numberChoices = new ArrayList<String>();
    public List<String> mapSizeLabels = new ArrayList<String>();
    public List<String> photoViewerLabels = new ArrayList<String>();
    public List<String> soundLabels = new ArrayList<String>();
    public List<String> warningLabels = new ArrayList<String>();

    // 設定レコード (PreferenceStore.cameraSettings)
    public CameraSettings settings;

    // 実際に使う写真サイズ
    public int pictureWidth;
    /**
     * Set by refreshPictureSize: the stored size when the camera offers it, otherwise the camera's
     * current picture size.
     */
    public int pictureHeight;

    /**
     * Raised by startPreview and lowered by releasePreviewRef and stopPreviewInternal; nothing in
     * this class reads it.
     */
    int previewCount = 0;

    // 本体をアタッチ
    public void attachActivity(MainActivity mainActivity)
    {
        // The activity doubles as the Context for resource lookups; settings keeps a reference to
        // the activity's camera settings record.
        activity = mainActivity;
        context = mainActivity;
        settings = mainActivity.settings.cameraSettings;
    }

    // カメラの開閉に合わせて設定を読み書きする
    void onCameraOpening() { activity.settings.loadCameraChoice(); }
    /**
     * These hooks come in load/save pairs on activity.settings. The camera choice is loaded on
     * opening and saved on release, back and front settings are loaded on start and saved on stop,
     * and the shared options are loaded and saved around both.
     */
    void onBackCameraStarted() { activity.settings.loadCameraSettings(); }
    void onFrontCameraStarted() { activity.settings.loadSecondCameraSettings(); }
    void onCameraStarted() { activity.settings.loadCameraOptions(); }
    void onBackCameraStopped() { activity.settings.saveCameraSettings(); }
    void onFrontCameraStopped() { activity.settings.saveSecondCameraSettings(); }
    void onCameraStopped() { activity.settings.saveCameraOptions(); }
    void onCameraReleased() { activity.settings.saveCameraChoice(); }

    // 設定の写真サイズが対応サイズにあればそれを、無ければ今のカメラのサイズを使う
    public void refreshPictureSize()
    {
        // Starts from the size the open camera currently reports, so a stored size that the camera
        // does not support leaves that size in place. Requires an open camera and a pictureSizes
        // list already filled by loadOptions.
        Camera.Size s = camera.getParameters().getPictureSize();
        pictureWidth = s.width;
        pictureHeight = s.height;
        for (Camera.Size f : pictureSizes)
        {
            // The stored size is kept as strings, so each candidate is compared in its string
            // form; if several entries match, the last one in the list wins.
            if (String.valueOf(f.width).equals(settings.pictureWidth) && String.valueOf(f.height).equals(settings.pictureHeight))
            {
                pictureWidth = f.width;
                pictureHeight = f.height;
            }
        }
    }

    // カメラを開く前にカメラとポジションを判別しておく
    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
    void chooseCameras()
    {
        // 既にカメラオープン済みの場合は現在のカメラを閉じる
        if (camera != null)
        {
            // Releases any camera left open, because the loop below only queries camera info and a
            // held camera would stay locked.
            camera.release();
            camera = null;
        }

        // カメラはまだ無いことにする
        cameraState = -1;

        // カメラがまだオープンしてない場合
        if (camera == null)
        {
            // カメラ API が使える場合
            if (activity.sdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD)
            {
                // 初期化
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                // カメラの個数分
                int n = Camera.getNumberOfCameras();
                // Scans every camera index and records one id per facing. When two cameras share a
                // facing, the later index overwrites the earlier one, so with back cameras at 0
                // and 2, backCameraId ends as 2.
                for (int i = 0; i < n; ++i)
                {
                    // カメラ情報を取得
                    Camera.getCameraInfo(i, cameraInfo);

                    // 背面カメラの場合
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    {
                        // 背面カメラの ID を控える
                        backCameraId = i;

                        // カメラの存在を記録する
                        hasBackCamera = true;

                        // カメラは存在するとする
                        cameraState = 0;
                    }

                    // フロントカメラの場合
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        // フロントカメラの ID を控える
                        frontCameraId = i;

                        // カメラの存在を記録する
                        hasFrontCamera = true;

                        // カメラは存在するとする
                        cameraState = 0;
                    }
                }
            }
        }

        // Covers a device with zero cameras, or an SDK below GINGERBREAD where the loop never
        // runs: cameraState stays -1 and startCamera returns early.
        if (!hasBackCamera && !hasFrontCamera)
        {
            cameraState = -1;
        }


    }

    // カメラをオープンする
    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi" })
    void openCamera()
    {
        // 既にカメラオープン済みの場合は現在のカメラを閉じる
        if (camera != null)
        {
            // Drops any camera still held, so the open below does not fail because this process
            // already owns the device.
            camera.release();
            camera = null;
        }

        // 背面カメラオープン設定の場合
        int cameraFace = Integer.valueOf(activity.cameraController.settings.cameraFace);
        // cameraFace is stored as a string; 0 selects the back camera and 1 the front.
        // Integer.valueOf throws NumberFormatException on a non-numeric value.
        if (cameraFace == 0)
        {
            // カメラがまだオープンしてない場合
            if (camera == null)
            {
                // カメラ API が使える場合
                if (activity.sdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD)
                {
                    // カメラ ID とカメラ情報
                    int cameraId = 0;
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                    // カメラの個数分
                    int n = Camera.getNumberOfCameras();
                    // Opens the first back-facing index in order and breaks out, unlike
                    // chooseCameras, which keeps the last matching index.
                    for (int i = 0; i < n; ++i)
                    {
                        // カメラ情報を取得
                        Camera.getCameraInfo(i, cameraInfo);

                        // 背面カメラの場合
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                        {
                            cameraId = i;

                            // カメラのオープンを試みる
                            try
                            {
                                camera = Camera.open(cameraId);
                                cameraState = 0;
                            }
                            catch(RuntimeException e)
                            {
                                // An open failure, for example when another app holds the camera,
                                // ends the method with cameraState -1 and skips the fallback open
                                // below.
                                camera = null;
                                cameraState = -1;
                                return;
                            }

                            // カメラの生成を終える
                            break;
                        }
                    }
                }
            }
        }

        // 前面カメラオープン設定の場合
        if (cameraFace == 1)
        {
            //  カメラがまだオープンしてない場合
            if (camera == null)
            {
                // カメラ API が使える場合
                if (activity.sdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD)
                {
                    // カメラ ID とカメラ情報
                    int cameraId = 0;
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                    // カメラの個数分
                    int n = Camera.getNumberOfCameras();
                    // Mirrors the back-camera branch for the first front-facing index.
                    for (int i = 0; i < n; ++i)
                    {
                        // カメラ情報を取得
                        Camera.getCameraInfo(i, cameraInfo);

                        // フロントカメラの場合
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        {
                            cameraId = i;

                            // カメラのオープンを試みる
                            try
                            {
                                camera = Camera.open(cameraId);
                                cameraState = 0;
                            }
                            catch(RuntimeException e)
                            {
                                camera = null;
                                cameraState = -1;
                                return;
                            }

                            // カメラの生成を終える
                            break;
                        }
                    }
                }
            }
        }

        // まだカメラが生成されて無い場合
        if (camera == null)
        {
            // Reached when cameraFace is neither 0 nor 1, when no camera with the requested facing
            // was found, or below GINGERBREAD. The no-argument Camera.open() opens the first
            // back-facing camera.
            try
            {
                camera = Camera.open();
                cameraState = 0;
            }
            catch (RuntimeException e)
            {
                camera = null;
                cameraState = -1;
                return;
            }
        }

        // The no-argument Camera.open() returns null on a device with no back-facing camera, which
        // this check catches and reports as cameraState -1.
        if (camera == null)
        {
            cameraState = -1;
            return;
        }
    }

    /**
     * Rebuilds every capability list and the options menu from the open camera's parameters, then
     * sets ready. Requires an open camera and the activity's controller settings, because
     * cameraFace decides which sections run. The order in which options are added is the order in
     * which startCamera later applies them.
     */
    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
    void loadOptions()
    {
        ////////////////////////////////////////////////////////////////////////////////////////
        // カメラを構成する
        ////////////////////////////////////////////////////////////////////////////////////////

        // 各設定のリストを作成
        options.clear();

        // Each list is cleared or nulled first, so a switch from the back to the front camera
        // leaves no stale back-camera entries behind.
        faceLabels.clear();
        flashModes = null;
        sceneModes = null;
        exposureValues.clear();
        whiteBalances = null;
        isoValues = null;
        colorEffects = null;
        focusModes = null;
        maxFocusAreas = 0;
        isZoomSupported = false;
        zoomIndex = 0;
        maxZoom = 0;
        zoomRatios.clear();
        maxMeteringAreas = 0;
        maxDetectedFaces = 0;
        antibandings = null;
        pictureSizes.clear();
        previewSizes = null;
        qualityLabels.clear();
        gpsUseLabels.clear();
        gpsSaveLabels.clear();
        zoomLabels.clear();
        fileOptionLabels.clear();
        numberChoices.clear();
        mapSizeLabels.clear();
        photoViewerLabels.clear();
        soundLabels.clear();
        warningLabels.clear();

        // 各設定とカメラパラメータを取得
        Camera.Parameters cameraParameters = camera.getParameters();
        // Reused for each entry. Every add uses a new CameraOption, so the list never holds the
        // same object twice.
        CameraOption option;

        //////////////////////////////////////////////////////////////////////////
        // カメラスイッチ
        //////////////////////////////////////////////////////////////////////////

        // カメラにフロントと背面があるとき
        if (hasBackCamera && hasFrontCamera)
        {
            // 一応リストを取得して
            faceLabels.add(context.getString(R.string.CameraFace_Back));
            faceLabels.add(context.getString(R.string.CameraFace_Front));

            // リストに追加
            option = new CameraOption();
            // The id values are the keys that startCamera's loop matches (1 flash, 2 scene, 3
            // exposure, 4 white balance, 5 ISO, 6 effect, 7 focus, 8 antibanding, 9 picture size,
            // 11 quality); the other ids change no parameter there.
            option.id = 0;
            option.color = Color.argb(255, 3, 181, 255);
            options.add(option);
        }

        //////////////////////////////////////////////////////////////////////////
        // カメラ撮影系 設定
        //////////////////////////////////////////////////////////////////////////

        // フロントカメラを開いている時はカメラ撮影系はサポート無し
        int cameraFace = Integer.valueOf(activity.cameraController.settings.cameraFace);
        // Flash, scene, white balance, ISO, effects, focus, zoom, metering, face and antibanding
        // data are read only when cameraFace is 0. Exposure and picture sizes are read for both
        // cameras.
        if (cameraFace == 0)
        {
            // フラッシュ
            flashModes = cameraParameters.getSupportedFlashModes();
            if (flashModes != null)
            {
                option = new CameraOption();
                option.id = 1;
                option.color = Color.argb(255, 255, 128, 0);
                options.add(option);
            }

            // シーンモード
            sceneModes = cameraParameters.getSupportedSceneModes();
            if (sceneModes != null)
            {
                option = new CameraOption();
                option.id = 2;
                option.color = Color.argb(255, 255, 0, 255);
                options.add(option);
            }
        }

        // 露出補正
        int mini = cameraParameters.getMinExposureCompensation();
        int maxi = cameraParameters.getMaxExposureCompensation();
        // A range of 0 to 0 means the camera has no exposure compensation, so no option is added.
        if (mini != 0 || maxi != 0)
        {
            // オプションをリストに追加
            option = new CameraOption();
            option.id = 3;
            option.color = Color.argb(255, 255, 0, 255);
            options.add(option);

            // Each index is turned into EV by multiplying by the step: a range of -2 to 2 with
            // step 0.5 gives the values -1.0, -0.5, 0.0, 0.5 and 1.0, formatted by
            // activity.formatSignedFloat.
            float step = cameraParameters.getExposureCompensationStep();

            // ステップ毎にデータを作成
            for (int i = mini; i <= maxi; ++i)
            {
                // 範囲値
                float ev = i * step;

                // 対応する値を格納
                exposureValues.add(activity.formatSignedFloat(ev));
            }
        }

        // フロントカメラを開いている時はカメラ撮影系はサポート無し
        if (cameraFace == 0)
        {
            // ホワイトバランス
            whiteBalances = cameraParameters.getSupportedWhiteBalance();
            if (whiteBalances != null)
            {
                // オプションをリストに追加
                option = new CameraOption();
                option.id = 4;
                option.color = Color.argb(255, 255, 0, 255);
                options.add(option);
            }

            // iso の設定値を取得
            String isoValuesText = cameraParameters.get("iso-values");

            // 一応設定値のデータがある場合
            if (isoValuesText != null)
            {
                // ',' で区切って ISO の分解能モードを配列に分割
                String[] isoValueArray = isoValuesText.split(",");

                // リストに格納
                if (isoValueArray.length > 1)
                {
                    // Built from the comma-separated "iso-values" parameter string, and only when
                    // that string splits into more than one value; "auto,100,200" yields three
                    // entries and one ISO option.
                    isoValues = new ArrayList<String>();
                    for (String value : isoValueArray)
                    {
                        isoValues.add(value);
                    }

                    // 設定値を持つ時はオプションをリストに追加
                    option = new CameraOption();
                    option.id = 5;
                    option.color = Color.argb(255, 255, 0, 255);
                    options.add(option);
                }
            }

            // 色合い効果
            colorEffects = cameraParameters.getSupportedColorEffects();
            if (colorEffects != null)
            {
                // オプションをリストに追加
                option = new CameraOption();
                option.id = 6;
                option.color = Color.argb(255, 255, 0, 255);
                options.add(option);
            }

            // フォーカスモード
            focusModes = cameraParameters.getSupportedFocusModes();
            if (focusModes != null)
            {
                // リストに追加
                option = new CameraOption();
                option.id = 7;
                option.color = Color.argb(255, 0, 255, 0);
                options.add(option);
            }

            // フォーカスエリアの最大数
            if (activity.sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // Focus areas, metering areas and face detection counts come from API 14
                // parameters, so on older SDKs they stay 0 and setFocusArea does nothing.
                maxFocusAreas = cameraParameters.getMaxNumFocusAreas();
            }

            // ズーム可能
            isZoomSupported = cameraParameters.isZoomSupported();
            if (isZoomSupported)
            {
                // 現在のインデックスと最大値
                zoomIndex = cameraParameters.getZoom();
                maxZoom = cameraParameters.getMaxZoom();

                // 比率値のリストを取得
                List<Integer> zrs = cameraParameters.getZoomRatios();

                // アクティビティにズーム範囲を設定
                activity.minZoom = zrs.get(0);
                // getZoomRatios holds maxZoom + 1 entries, in hundredths, from index 0 at the
                // minimum zoom, so index maxZoom is the largest ratio.
                activity.maxZoom = zrs.get(maxZoom);

                // Converts hundredths to a multiplier: a table running from 100 to 400 gives the
                // activity a zoom range of 1.0 to 4.0.
                activity.minZoom = activity.minZoom/100.0f;
                activity.maxZoom = activity.maxZoom/100.0f;

                // インデックスとズーム値
                for (int i = 0; i <= maxZoom; ++i)
                {
                    // ズーム値を取得
                    int zi = zrs.get(i);

                    // ズーム値を float に変換
                    float zv = zi/100.0f;

                    // 配列に追加
                    zoomRatios.add(zv);
                }
            }


            // 測光エリアの最大数を取得
            if (activity.sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                maxMeteringAreas = cameraParameters.getMaxNumMeteringAreas();
            }

            // 検出可能な顔の最大数を取得
            if (activity.sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                maxDetectedFaces = cameraParameters.getMaxNumDetectedFaces();
            }

            // アンチバンディング
            antibandings = cameraParameters.getSupportedAntibanding();
            if (antibandings != null)
            {
                // リストに追加
                option = new CameraOption();
                option.id = 8;
                option.color = Color.argb(255, 0, 255, 255);
                options.add(option);
            }
        }

        // 対応画像サイズのリストを取得
        List<Camera.Size> cs  = cameraParameters.getSupportedPictureSizes();

        // サムネイル制限以下の画像サイズをコピー
        if (cs != null)
        {
            for (int i = 0; i < cs.size(); ++i)
            {
                Camera.Size s = cs.get(i);
                // Keeps a size only when width times height is within activity.memoryBudget; with
                // a budget of 8,000,000, 3264x2448 (7,990,272) is kept and 4000x3000 is dropped.
                if (s.width*s.height <= activity.memoryBudget)
                {
                    pictureSizes.add(s);
                }
            }
        }

        // リストに追加
        if (cs != null)
        {
            // The picture-size option is added whenever the camera reports any sizes, even if the
            // memory filter left pictureSizes empty.
            option = new CameraOption();
            option.id = 9;
            option.color = Color.argb(255, 255, 255, 0);
            options.add(option);
        }

        // 対応プレビューサイズのリストを取得
        previewSizes = cameraParameters.getSupportedPreviewSizes();

        //////////////////////////////////////////////////////////////////////////
        // 画像保存の設定
        //////////////////////////////////////////////////////////////////////////

        // 画像品質
        if (qualityLabels != null)
        {
            // 一応リストを取得して配列に格納
            qualityLabels.add(context.getString(R.string.PictureQuality_Low));
            qualityLabels.add(context.getString(R.string.PictureQuality_Middle));
            qualityLabels.add(context.getString(R.string.PictureQuality_High));

            // リストに追加
            option = new CameraOption();
            // Id 11 is turned into a JPEG quality by startCamera from the three quality labels.
            option.id = 11;
            option.color = Color.argb(255, 255, 255, 0);
            options.add(option);
        }

        //////////////////////////////////////////////////////////////////////////
        // GPS 関連
        //////////////////////////////////////////////////////////////////////////

        // GPS の使用状態
        if (gpsUseLabels != null)
        {
            // 一応リストを取得して配列に格納
            gpsUseLabels.add(context.getString(R.string.GpsUse_No));
            gpsUseLabels.add(context.getString(R.string.GpsUse_Fine));
            gpsUseLabels.add(context.getString(R.string.GpsUse_Coarse));
            // リストに追加
            option = new CameraOption();
            // GPS, file, zoom label, number, map size, viewer, sound and warning entries are fixed
            // app choices built from resources or literals; they do not depend on the camera.
            option.id = 13;
            option.color = Color.argb(255, 0, 128, 255);
            options.add(option);
        }

        // GPS 座標保存
        if (gpsSaveLabels != null)
        {
            // 一応リストを取得して配列に格納
            gpsSaveLabels.add(context.getString(R.string.GpsPictureSave_Both));
            gpsSaveLabels.add(context.getString(R.string.GpsPictureSave_OneGps));
            gpsSaveLabels.add(context.getString(R.string.GpsPictureSave_OneOrg));

            // リストに追加
            option = new CameraOption();
            option.id = 14;
            option.color = Color.argb(255, 0, 128, 255);
            options.add(option);
        }

        //////////////////////////////////////////////////////////////////////////
        // ファイル管理
        //////////////////////////////////////////////////////////////////////////

        // ファイル管理
        if (fileOptionLabels != null)
        {
            // 一応リストを取得
            String[] labels = activity.getResources()
                    .getStringArray(R.array.map_type);

            // 配列に格納
            for (int i = 0; i < labels.length; ++i)
            {
                // Copies the entries of a string array resource one by one into the list.
                fileOptionLabels.add(labels[i]);
            }

            // リストに追加
            option = new CameraOption();
            option.id = 16;
            option.color = Color.argb(255, 0, 128, 255);
            options.add(option);
        }

        //////////////////////////////////////////////////////////////////////////
        //  ズーム
        //////////////////////////////////////////////////////////////////////////

        // ズーム 1 x
        zoomLabels.add("1X");

        // ズーム 4 x
        zoomLabels.add("4X");

        // リストに追加
        if (zoomLabels != null)
        {
            // The zoom labels are fixed at "1X" and "4X" and do not come from the camera's zoom
            // table.
            option = new CameraOption();
            option.id = 15;
            option.color = Color.argb(255, 0, 128, 255);
            options.add(option);
        }

        //////////////////////////////////////////////////////////////////////////
        //  数値の選択肢
        //////////////////////////////////////////////////////////////////////////

        // 選択できる数値
        numberChoices.add("11");
        // The choices are the fixed strings "11" to "19", in ascending order.
        numberChoices.add("12");
        numberChoices.add("13");
        numberChoices.add("14");
        numberChoices.add("15");
        numberChoices.add("16");
        numberChoices.add("17");
        numberChoices.add("18");
        numberChoices.add("19");

        if (numberChoices != null)
        {
            option = new CameraOption();
            option.id = 17;
            option.color = Color.argb(255, 0, 128, 255);
            options.add(option);
        }

        ////////////////////////////////////////////////////////////////////////////////////////
        // 地図ウィジェットの設定
        ////////////////////////////////////////////////////////////////////////////////////////

        // 地図サイズ
        if (mapSizeLabels != null)
        {
            // 一応リストを取得して配列に格納
            mapSizeLabels.add(context.getString(R.string.MapSize_Small));
            mapSizeLabels.add(context.getString(R.string.MapSize_Middle));
            mapSizeLabels.add(context.getString(R.string.MapSize_Large));
            // リストに追加
            option = new CameraOption();
            // The map size labels run small, middle, large, so their index orders the sizes.
            option.id = 18;
            option.color = Color.argb(255, 0, 128, 255);
            options.add(option);
        }

        ////////////////////////////////////////////////////////////////////////////////////////
        // 画像の表示関連設定
        ////////////////////////////////////////////////////////////////////////////////////////

        // 画像表示機器
        photoViewerLabels.add(context.getString(R.string.PhotoViewer_Internal));
        photoViewerLabels.add(context.getString(R.string.PhotoViewer_ExternalViewer));
        photoViewerLabels.add(context.getString(R.string.PhotoViewer_ExternalEditor));
        photoViewerLabels.add(context.getString(R.string.PhotoViewer_ALL));
        // Four viewer labels: internal, external viewer, external editor and all.
        if (photoViewerLabels != null)
        {
            option = new CameraOption();
            option.id = 19;
            option.color = Color.argb(255, 117, 213, 253);
            options.add(option);
        }

        ////////////////////////////////////////////////////////////////////////////////////////
        // 撮影音関連設定
        ////////////////////////////////////////////////////////////////////////////////////////

        // 撮影音ON/OFF
        if (soundLabels != null)
        {
            // 一応リストを取得して配列に格納
            soundLabels.add(context.getString(R.string.SoundEnable_Disable));
            soundLabels.add(context.getString(R.string.SoundEnable_Enable));

            // リストに追加
            option = new CameraOption();
            option.id = 20;
            option.color = Color.argb(255, 168, 0, 255);
            options.add(option);
        }

        ////////////////////////////////////////////////////////////////////////////////////////
        // 警告ダイアログ関連の設定
        ////////////////////////////////////////////////////////////////////////////////////////

        // 警告ダイアログ
        if (warningLabels != null)
        {
            // 一応リストを取得して配列に格納
            warningLabels.add(context.getString(R.string.WarningDialogEnable_Disable));
            warningLabels.add(context.getString(R.string.WarningDialogEnable_Enable));

            // リストに追加
            option = new CameraOption();
            option.id = 21;
            option.color = Color.argb(255, 255, 0, 0);
            options.add(option);
        }

        // カメラ生成済み
        ready = true;
    }

    public String getIso(Camera.Parameters p)
    {
        // Returns null for any parameters; no code in this class calls it.
        return null;
    }

    // 適切なサイズの写真サイズを取得する
    public Camera.Size findPictureSize()
    {
        // 選ばれたサイズ
        Camera.Size result = null;

        // 最大面積
        long maxArea = 0;

        // サムネイル制限
        long limit = activity.memoryBudget;

        // 制限の半分以内のサイズで最も面積の大きいサイズを選ぶ
        for (Camera.Size s : pictureSizes)
        {
            // 面積
            long area = s.width * s.height;

            // まだ取得してなければ、コピー
            if (area <= limit/2)
            {
                // Picks the largest-area size in pictureSizes whose area is at most half of
                // memoryBudget. With a budget of 20,000,000 the cap is 10,000,000, so 3264x2448
                // wins over 2592x1944 and 4000x3000 is skipped.
                if (result == null)
                {
                    result = s;
                    maxArea = area;
                }
                else
                {
                    if (area > maxArea)
                    {
                        maxArea = area;
                        result = s;
                    }
                }
            }
        }

        // Null when pictureSizes is empty or every size is above the cap.
        return result;
    }

    // プレビューサイズを取得
    public void computePreviewSize()
    {
        // スクリーンサイズ
        if (activity.displayMetrics.widthPixels >= activity.displayMetrics.heightPixels)
        {
            // Takes the longer display side as the width whatever the current orientation, so the
            // aspect ratio sar is always at least 1.
            screenWidth = activity.displayMetrics.widthPixels;
            screenHeight = activity.displayMetrics.heightPixels;
        }
        else
        {
            screenWidth = activity.displayMetrics.heightPixels;
            screenHeight = activity.displayMetrics.widthPixels;
        }

        // スクリーンサイズからアスペクト比を求める
        float sar = (float)screenWidth / (float)screenHeight;

        // 画像サイズからアスペクト比を求める
        float par = Float.valueOf(activity.cameraController.settings.pictureWidth) / Float.valueOf(activity.cameraController.settings.pictureHeight);

        // アスペクト比が一致したときでカメラがサポートするプレビューサイズを格納
        boolean firstSet = false;

        // カメラがサポートするプレビューサイズを取得
        List<Camera.Size> sl = camera.getParameters().getSupportedPreviewSizes();

        // リストの中でアスペクト比が一致するものを探す
        for (Camera.Size s : sl)
        {
            // Each supported preview size is also normalized longer side first, so its ratio is
            // comparable with the landscape picture ratio par.
            int w;
            int h;

            // 縦と横で小さい方と大きい方を格納
            if (s.width >= s.height)
            {
                w = s.width;
                h = s.height;
            }
            else
            {
                w = s.height;
                h = s.width;
            }

            // Ratios are compared with exact float equality. Both sides divide exact
            // integer-valued floats, so equal fractions such as 1440/1080 and 4000/3000 round to
            // the same float.
            float sz = (float)w / (float)h;

            // 縦横アスペクトが一致した場合
            if (sz == par)
            {
                // 既にプレビューサイズを格納済みの場合
                if (firstSet)
                {
                    // 今回のサイズの方が大きい場合
                    if (previewWidth < w)
                    {
                        // Among the sizes whose ratio matches the picture ratio, the one with the
                        // widest long side is kept; for a 4000x3000 picture with 640x480 and
                        // 1440x1080 available, 1440x1080 is chosen.
                        previewWidth = w;
                        previewHeight = h;
                    }
                }
                else
                {
                    // プレビューサイズを格納
                    previewWidth = w;
                    previewHeight = h;
                    firstSet = true;
                }
            }
        }

        // 各リストでアスペクト比が一致するものが存在しなかった場合は画像サイズに最も近い比を設定
        if (!firstSet)
        {
            // 初期化
            float p = 0.0f;
            // Fallback when no preview size matches the picture ratio: it chooses the non-square
            // size whose ratio is closest to par, with the wider size winning ties.
            for (Camera.Size s : sl)
            {
                int w;
                int h;

                // 縦と横で小さい方と大きい方を格納
                if (s.width >= s.height)
                {
                    w = s.width;
                    h = s.height;
                }
                else
                {
                    w = s.height;
                    h = s.width;
                }

                float sz = (float)w / (float)h;

                // Square sizes are skipped entirely. If every supported size is square,
                // previewWidth and previewHeight keep their earlier values.
                if (w != h)
                {
                    // 画像サイズのアスペクトとプレビュー候補のアスペクトの差分の絶対値
                    float dp = Math.abs(par - sz);
                    // p is the ratio of the current best candidate, so dq is that candidate's
                    // distance from par; p starts at 0 only until the first candidate sets it.
                    float dq = Math.abs(par - p);
                    if (firstSet)
                    {
                        if (dp < dq)
                        {
                            // プレビューサイズを取得
                            previewWidth = w;
                            // For par 1.333, a 1280x720 size (1.778) is replaced by an 800x600
                            // size (1.333 off by 0) or by 720x540, whichever closer match comes
                            // later.
                            previewHeight = h;

                            // アスペクト比
                            p = sz;
                        }
                        else
                            // 差分が同じ値の場合は利用可能サイズで横幅の長いものを取得
                            if (dp == dq)
                            {
                                // 今回のリストのが値が大きい時
                                if (previewWidth < w)
                                {
                                    // On an exact tie in ratio distance, the size with the larger
                                    // long side replaces the current one.
                                    previewWidth = w;
                                    previewHeight = h;
                                    p = sz;
                                }
                            }
                    }
                    else
                    {
                        // プレビューサイズを取得
                        previewWidth = w;
                        previewHeight = h;

                        // アスペクト比
                        p = sz;
                        firstSet = true;
                    }
                }
            }
        }

        // プレビューのアスペクトとスクリーンのアスペクトを求める
        float pa = (float)previewWidth / previewHeight;

        // Fits the preview inside the landscape screen: a preview that is narrower than the screen
        // fills the height, and a wider one fills the width.
        if (pa == sar)
        {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        }
        else if (pa < sar)
        {
            // Example: a 1440x1080 preview (1.333) on a 1920x1080 screen (1.778) gives a view of
            // 1440x1080, with horizontal space left over.
            viewWidth = (int)((float)previewWidth * (float)screenHeight/(float)previewHeight);
            viewHeight = screenHeight;
        }
        else
        {
            viewWidth = screenWidth;
            // Example: a 1920x1080 preview (1.778) on a 1280x960 screen (1.333) gives a view of
            // 1280x720.
            viewHeight = (int)((float)previewHeight * (float)screenWidth/(float)previewWidth);
        }

        // Mirrors the view size into the layout fields used for the preview layout.
        layoutHeight = viewHeight;
        layoutWidth = viewWidth;
    }

    // スクリーンの向きに合わせてカメラ撮影回転角度を設定する
    public void setCameraOrientation(MainActivity activity, int id, Camera camera)
    {
        // Turns the display rotation and the sensor mounting angle into the angle passed to
        // setDisplayOrientation. The id must be the camera index that the given camera was opened
        // with.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // Rotation constants map to 0, 90, 180 and 270 degrees; any other value leaves degrees at
        // 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0 :
                degrees = 0;
                break;
            case Surface.ROTATION_90 :
                degrees = 90;
                break;
            case Surface.ROTATION_180 :
                degrees = 180;
                break;
            case Surface.ROTATION_270 :
                degrees = 270;
                break;
        }

        int result = 0;
        // Front cameras are mirrored, so the display rotation is added to the sensor angle and
        // subtracted from 360. Example: a sensor angle of 270 with display rotation 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // [1] は結果の角度が負になる場合の対応
            result = ((360 - (degrees + info.orientation)) % 360 + 360) % 360;  // [1]
        }
        else
        {
            // Back cameras subtract the display rotation from the sensor angle; adding 360 keeps
            // it non-negative. Example: a sensor angle of 90 with display rotation 270 gives (90 -
            // 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    // プレビュー開始
    public void startPreview()
    {
        // プレビューカウントを進める
        ++previewCount;

        // カメラを得ていれば、プレビューを開始
        if (camera != null)
        {
            // The counter is raised even when no camera is held, and only a non-null camera has
            // its preview started.
            camera.startPreview();
        }
    }

    // プレビュー終了の依頼
    public void releasePreviewRef()
    {
        // プレビューカウントを戻す
        --previewCount;
    }

    // プレビュー停止
    private void stopPreviewInternal()
    {
        // Assumes a non-null camera; callers guard this with the isPreviewing flag, which is only
        // set when a camera existed.
        camera.stopPreview();
        --previewCount;
    }

    // カメラを起動する
    public void startCamera()
    {
        // サーフェスホルダを取得
        surfaceHolder = surfaceView.getHolder();
        // サーフェスホルダをコールバックに
        surfaceHolder.addCallback(surfaceCallback);
        // プッシュバッファ型のサーフェス
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // カメラを選ぶ
        chooseCameras();

        // カメラが無い場合は何もしない
        if (cameraState == -1)
        {
            // startCamera registers the surface callback first, so that stopCamera's
            // removeCallback has something to remove; surfaceView must be set beforehand. It
            // returns here when chooseCameras found no camera, and later when openCamera could not
            // open one.
            return;
        }

        // カメラを開く前の通知
        activity.cameraController.onCameraOpening();

        // カメラを開く
        openCamera();

        // カメラを得られない場合は何もせずに戻る
        if (camera == null)
        {
            // Opening can still fail after detection, for example when the camera is in use; the
            // callback stays registered but the surface view is not shown.
            return;
        }

        // カメラの設定を取得
        loadOptions();

        // サーフェス表示
        surfaceView.setVisibility(View.VISIBLE);

        // カメラの向きに応じた開始通知
        if (Integer.valueOf(activity.cameraController.settings.cameraFace) == 0)
        {
            // The settings hooks run after loadOptions and before the loop below, so the loop
            // applies freshly loaded settings to parameters that loadOptions has already checked
            // for support.
            activity.cameraController.onBackCameraStarted();
        }
        else
        {
            activity.cameraController.onFrontCameraStarted();
        }

        // カメラ開始の通知
        activity.cameraController.onCameraStarted();

        // Mute 設定を行う
        activity.applyShutterSound();

        // 属性をカメラに設定する
        for (int i = 0; i < options.size(); ++i)
        {
            // 設定を取得
            int key = options.get(i).id;

            // カメラのパラメータを取得
            Camera.Parameters cameraParameters = camera.getParameters();

            // フラッシュ
            if (key == 1)
            {
                // Each option re-reads and re-applies the parameters on its own, so an unsupported
                // stored value fails only its own setParameters call and the other options still
                // apply.
                cameraParameters.setFlashMode(activity.cameraController.settings.flash);
            }
            // シーン
            else
            if (key == 2)
            {
                cameraParameters.setSceneMode(activity.cameraController.settings.scene);
            }
            // 露出補正
            else
            if (key == 3)
            {
                // The stored exposure is a compensation index, not an EV value; Integer.valueOf
                // throws on a non-numeric string.
                cameraParameters.setExposureCompensation(Integer.valueOf(activity.cameraController.settings.exposure));
            }
            // ホワイトバランス
            else
            if (key == 4)
            {
                cameraParameters.setWhiteBalance(activity.cameraController.settings.whiteBalance);
            }
            // ISO
            else
            if (key == 5)
            {
                // Uses the raw "iso" key that pairs with the "iso-values" list read in
                // loadOptions.
                cameraParameters.set("iso", activity.cameraController.settings.iso);
            }
            // 色合い効果
            else
            if (key == 6)
            {
                cameraParameters.setColorEffect(activity.cameraController.settings.effect);
            }
            // フォーカスモード
            else if (key == 7)
            {
                cameraParameters.setFocusMode(activity.cameraController.settings.focus);
            }
            // フリッカー
            else if (key == 8)
            {
                cameraParameters.setAntibanding(activity.cameraController.settings.antibanding);
            }
            // 画像サイズ
            else if (key == 9)
            {
                // 写真サイズをセット
                cameraParameters.setPictureSize(Integer.valueOf(activity.cameraController.settings.pictureWidth), Integer.valueOf(activity.cameraController.settings.pictureHeight));

                // プレビューサイズを計算
                computePreviewSize();

                // 設定にプレビュークラスで計算したサイズを書き込む
                activity.cameraController.settings.previewWidth = String.valueOf(previewWidth);
                // The preview size depends on the stored picture size, so it is computed inside
                // the picture-size option and written back to the settings as strings.
                activity.cameraController.settings.previewHeight = String.valueOf(previewHeight);

                // 計算したプレビューサイズを設定
                cameraParameters.setPreviewSize(previewWidth, previewHeight);

                // プレビューレイアウトを更新
                activity.updatePreviewLayout();

                // フォーカスビューを更新
                activity.focusOverlay.show();
                // The layout and the focus overlay are refreshed after the new preview size, so
                // that they follow the resized view.
                activity.focusOverlay.updateLayout();
            }
            else if (key == 11)
            {
                // Quality index 2 maps to JPEG quality 100; indexes 0 and 1 and any other value
                // map to 90.
                int pictureQuality = Integer.valueOf(activity.cameraController.settings.pictureQuality);
                if (pictureQuality == 0)
                {
                    cameraParameters.setJpegQuality(90);
                }
                else if (pictureQuality == 1)
                {
                    cameraParameters.setJpegQuality(90);
                }
                else if (pictureQuality == 2)
                {
                    cameraParameters.setJpegQuality(100);
                }
                else
                {
                    cameraParameters.setJpegQuality(90);
                }
            }

            // パラメータをカメラに設定する
            try
            {
                // Exceptions from setParameters are swallowed, so the camera keeps whatever it
                // accepted so far.
                camera.setParameters(cameraParameters);
            }
            catch (RuntimeException e)
            {
                // 設定に失敗しても無視する
            }
        }
    }

    // カメラの起動状態をクリア
    public void stopCamera()
    {
        // サーフェスビュー非表示
        surfaceView.setVisibility(View.GONE);

        // カメラの向きに応じた停止通知
        if (camera != null)
        {
            // stopCamera runs the save hooks in the reverse order of the load hooks and while
            // camera is still non-null, then stops the preview and releases the camera. It
            // requires surfaceHolder from an earlier startCamera, because removeCallback is called
            // unconditionally.
            if (Integer.valueOf(activity.cameraController.settings.cameraFace) == 0)
            {
                activity.cameraController.onBackCameraStopped();
            }
            else
            {
                activity.cameraController.onFrontCameraStopped();
            }
        }

        // カメラ停止の通知
        if (camera != null)
        {
            activity.cameraController.onCameraStopped();
        }

        // カメラ解放の通知
        if (camera != null)
        {
            activity.cameraController.onCameraReleased();
        }

        // カメラをクローズ
        if (camera != null)
        {
            // プレビューの状態を取得
            if (isPreviewing)
            {
                // The preview is stopped before release only when the surface callback started it.
                stopPreviewInternal();
                isPreviewing = false;
            }

            // 完全に解放
            camera.release();
            camera = null;
        }

        // サーフェスを消す
        surfaceHolder.removeCallback(surfaceCallback);
        // Unregisters the callback, so a later surfaceChanged cannot touch a released camera; the
        // next startCamera registers it again.
        surfaceHolder = null;
    }

    // フォーカスの設定
    @SuppressLint("NewApi")
    public void setFocusArea(int x, int y)
    {
        // エリアの最大数が設定されてないと何もしない
        if (maxFocusAreas > 0)
        {
            // エリアのリスト
            List<Camera.Area> areas = new ArrayList<Camera.Area>();

            // x を高さ方向に反転
            x = viewHeight - x;

            // 各サイズ
            int ww = viewWidth / 2;
            // Maps a touch into the camera's -1000 to 1000 area space, with the x and y axes
            // swapped: the touch y runs along the view width and the flipped x along the height.
            int wh = viewHeight / 2;

            // Example with a 1440x1080 view: a touch at x 540, y 1080 gives flipped x 540, ww 720
            // and wh 540, so dx = 360*1000/720 = 500 and dy = 0.
            int dx = ((y - ww) * 1000) / ww;
            int dy = ((x - wh) * 1000) / wh;

            // 境界チェック
            if (dx < -600)
            {
                // Clamping the center to ±600 keeps the ±400 box inside the -1000 to 1000 range
                // that Camera.Area requires.
                dx = -600;
            }
            else
            if (dx > 600)
            {
                dx = 600;
            }

            // 境界チェック
            if (dy < -600)
            {
                dy = -600;
            }
            else
            if (dy > 600)
            {
                dy = 600;
            }

            // エリアを生成
            Rect rect = new Rect();
            // For the example center (500, 0) the box is left 100, top -400, right 900, bottom
            // 400.
            rect.left = dx - 400;
            rect.top = dy - 400;
            rect.right = dx + 400;
            rect.bottom = dy + 400;
            if (activity.sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // A single area with weight 100, written back through a fresh parameters read;
                // setParameters failures here are not caught.
                areas.add(new Camera.Area(rect, 100));
                Camera.Parameters cp = camera.getParameters();
                cp.setFocusAreas(areas);
                camera.setParameters(cp);
            }
        }
    }

    // サーフェスメッセージクラス
    SurfaceHolder.Callback surfaceCallback	=
        new SurfaceHolder.Callback()
    {
        // ////////////////////////////
        // 生成時コールバック ...
        // ////////////////////////////
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
        }

        // ////////////////////////////
        // 破棄時コールバック ...
        // ////////////////////////////
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
        }

        // ////////////////////////////
        // 変更時コールバック ...
        // ////////////////////////////
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // Any preview already running is stopped before the display and rotation are changed,
            // then restarted at the end.
            if (isPreviewing)
            {
                stopPreviewInternal();
                isPreviewing = false;
            }

            if (camera != null)
            {
                // Needs the surfaceHolder field that startCamera set; the holder parameter passed
                // to this method is not used.
                if (surfaceHolder.getSurface() != null)
                {
                    try
                    {
                        // カメラの向きを設定
                        if (Integer.valueOf(activity.cameraController.settings.cameraFace) == 1)
                        {
                            // cameraFace 1 uses the front id recorded by chooseCameras, and any
                            // other value uses the back id.
                            setCameraOrientation(activity, frontCameraId, camera);
                        }
                        else
                        {
                            setCameraOrientation(activity, backCameraId, camera);
                        }

                        // ライブカメラのコールバックを設定
                        camera.setPreviewDisplay(surfaceHolder);
                    }
                    catch(Throwable t)
                    {
                        // エラー内容を表示
                        Toast.makeText(activity, t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // The preview is started even when the try block above failed and only showed a toast
            // with the exception message.
            if (camera != null)
            {
                startPreview();
                isPreviewing = true;
            }
        }
    };
}
