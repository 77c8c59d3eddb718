/*
 * Runs a floating overlay in which the user moves, resizes and rotates a camera preview for the
 * left or right camera, then stores the result per camera in shared preferences. onStartCommand
 * picks the camera type and calls createAdjustWindow, which inflates the layout, loads the saved
 * geometry and rotation, adds the overlay and wires listeners on the title, the preview area and
 * four corner handles. Drags and resizes change the single windowParams object, pass it through
 * constrainWindowBounds and push it with updateViewLayout; both gestures share the initial*
 * snapshot fields and the isDragging and isResizing flags. Rotation toggles currentRotation, swaps
 * width and height and reapplies the TextureView transform through applyCustomRotation.
 * closeWindow releases the camera, removes the view and broadcasts the close along with the camera
 * type.
 */
package com.syberel.free.camera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syberel.free.R;

/**
 * Overlay service for adjusting the position, size and rotation of a camera preview window.
 */
public class CameraAdjustService extends Service {

    private static final String TAG = "CameraAdjustService";

    /**
     * Created anew for each window in createAdjustWindow; applyCustomRotation reads its current
     * size and sets its transform.
     */
    AutoFitTextureView textureView;
    /**
     * Package-visible; every rotation and resize path checks it for null before use, and
     * closeWindow closes the camera and clears it.
     */
    SingleCameraView cameraView;
    /**
     * Root of the overlay, non-null from inflation until closeWindow clears it; onStartCommand
     * uses it to detect a repeated start.
     */
    private View adjustView;

    private SharedPreferences prefs;

    // SharedPreferences keys
    private static final String PREFS_NAME = "camera_adjust_prefs";
    /**
     * Each camera type has its own five keys, so the left and right windows keep separate geometry
     * and rotation.
     */
    private static final String PREF_LEFT_WIDTH = "left_width";
    private static final String PREF_LEFT_HEIGHT = "left_height";
    private static final String PREF_LEFT_X = "left_x";
    private static final String PREF_LEFT_Y = "left_y";
    private static final String PREF_LEFT_ROTATION = "left_rotation";
    private static final String PREF_RIGHT_WIDTH = "right_width";
    private static final String PREF_RIGHT_HEIGHT = "right_height";
    private static final String PREF_RIGHT_X = "right_x";
    private static final String PREF_RIGHT_Y = "right_y";
    private static final String PREF_RIGHT_ROTATION = "right_rotation";

    /**
     * Set from EXTRA_CAMERA_TYPE; selects the preference keys, the title, the base angle in
     * applyCustomRotation and the rotation toggle.
     */
    String cameraType = "left";
    /**
     * Derived from cameraType in onStartCommand: "1" for right, "0" otherwise.
     */
    String cameraId = "0";
    /**
     * User rotation added to the camera type's base angle; rotateCamera toggles it between 0 and
     * 90 for the left camera and between 0 and 270 for the right one, while loadWindowConfig
     * restores whatever value was saved.
     */
    int currentRotation = 0;
    // Size constants
    private static final float DEFAULT_WIDTH_RATIO = 0.45f;
    private static final float DEFAULT_HEIGHT_RATIO = 0.6f;
    /**
     * Ratios are width divided by height; resizing computes the height as width / ratio, so 9/16
     * gives a tall window and 16/9 a wide one.
     */
    private static final float CAMERA_ASPECT_RATIO = 9f/16f; // Portrait: 0.5625
    private static final float CAMERA_ASPECT_RATIO_LANDSCAPE = 16f/9f; // Landscape: 1.78
    // Drag state
    private boolean isDragging = false;
    /**
     * Each ACTION_DOWN sets one flag and clears the other, so moves are only acted on by the
     * gesture that began last.
     */
    private boolean isResizing = false;
    /**
     * Snapshot taken on ACTION_DOWN by whichever gesture started; moves compute offsets from it
     * rather than from the previous event, so integer truncation does not accumulate across
     * events.
     */
    private int initialWidth, initialHeight, initialX, initialY;
    private float initialTouchX, initialTouchY;

    /**
     * Expected to hold "left" or "right"; an absent or null extra falls back to "left".
     */
    public static final String EXTRA_CAMERA_TYPE = "camera_type";

    /**
     * Sends no camera type extra, so onStartCommand falls back to the left camera.
     */
    public static void startLeftAdjust(Context context) {
        Intent startIntent = new Intent(context, CameraAdjustService.class);
        context.startService(startIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any start command arrives, since createAdjustWindow and closeWindow both
        // use it.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Log.d(TAG, "CameraAdjustService onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start replaces the existing window. It is closed before cameraType is
        // overwritten, so the close broadcast carries the old window's type.
        if (adjustView != null) {
            closeWindow();
        }

        // A null intent keeps the previous cameraType.
        if (intent != null) {
            cameraType = intent.getStringExtra(EXTRA_CAMERA_TYPE);
            if (cameraType == null) {
                cameraType = "left";
            }
        }

        // The camera type is settled before this point, so every later branch sees either the
        // extra's value or "left".
        cameraId = "right".equals(cameraType) ? "1" : "0";
        Log.d(TAG, "\u542f\u52a8\u6444\u50cf\u5934\u8c03\u6574\u7a97\u53e3: " + cameraType + " (ID:" + cameraId + ")");

        createAdjustWindow();
        // With START_NOT_STICKY the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the close path again, so the camera and overlay are released even when the service
        // is stopped from outside.
        closeWindow();
        Log.d(TAG, "CameraAdjustService onDestroy");
    }

    // ========== Window creation ==========

    private WindowManager windowManager;

    private WindowManager.LayoutParams windowParams;

    /**
     * Placeholders only; loadWindowConfig overwrites all four before windowParams is built.
     */
    private int windowWidth = 400, windowHeight = 600, windowX = 50, windowY = 100;

    /**
     * The order matters: the configuration must be loaded before windowParams is built, and the
     * view must be added before any listener calls updateViewLayout. The rotation swap also
     * depends on the loaded currentRotation. Any exception, including a failed addView, ends in
     * stopSelf.
     */
    private void createAdjustWindow() {
        try {
            adjustView = LayoutInflater.from(this).inflate(R.layout.window_camera_adjust, null);

            // Find the view components
            FrameLayout container = adjustView.findViewById(R.id.camera_view);
            FrameLayout containerView = adjustView.findViewById(R.id.container_view);
            TextView titleTextView = adjustView.findViewById(R.id.tv_title);
            Button rotateButton = adjustView.findViewById(R.id.btn_rotate);
            Button saveButton = adjustView.findViewById(R.id.btn_save);
            Button closeButton = adjustView.findViewById(R.id.btn_close);

            // Added to the preview container at full size, so the transform in applyCustomRotation
            // works on the container's dimensions.
            textureView = new AutoFitTextureView(this);

            // Fill the adjust window with the preview
            textureView.setFillScreen(true);

            container.addView(textureView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The listener receives this service, giving it access to the package-visible fields
            // and applyCustomRotation.
            textureView.setSurfaceTextureListener(new AdjustSurfaceListener(this));

            // 2. Corner resize handles
            View handleTopLeft = adjustView.findViewById(R.id.handle_top_left);
            View handleTopRight = adjustView.findViewById(R.id.handle_top_right);
            View handleBottomLeft = adjustView.findViewById(R.id.handle_bottom_left);
            View handleBottomRight = adjustView.findViewById(R.id.handle_bottom_right);

            // 3. Title
            if ("right".equals(cameraType)) {
                titleTextView.setText("\ud83d\udcf7 \u53f3\u4fa7\u6444\u50cf\u5934\u8c03\u6574");
            } else {
                titleTextView.setText("\ud83d\udcf7 \u5de6\u4fa7\u6444\u50cf\u5934\u8c03\u6574");
            }

            // 4. Load the saved configuration
            loadWindowConfig();

            // 5. Create the overlay window
            windowParams = new WindowManager.LayoutParams(
                    windowWidth,
                    windowHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // With TOP | START gravity, x and y are offsets of the window's top-left corner from
            // the screen's top-left, which the drag math and constrainWindowBounds assume.
            windowParams.gravity = Gravity.TOP | Gravity.START;
            windowParams.x = windowX;
            windowParams.y = windowY;

            // Throws when the overlay cannot be added, for example without permission to draw over
            // other apps; the catch below turns that into stopSelf.
            windowManager.addView(adjustView, windowParams);

            // 6. Touch handling and button colors
            setupTitleDrag(titleTextView);
            // The title and the preview area both move the window through the same
            // handleWindowDrag.
            setupCameraDrag(container);
            setupCornerHandles(handleTopLeft, handleTopRight, handleBottomLeft, handleBottomRight);
            setupButtonColors(rotateButton, saveButton, closeButton);

            // 7. Initial rotate button text by camera type
            String initialButtonText;
            if ("left".equals(cameraType)) {
                initialButtonText = (currentRotation == 0) ? "\u21bb \u7ad6\u5c4f" : "\u21bb \u6a2a\u5c4f";
            } else {
                initialButtonText = (currentRotation == 0) ? "\u21bb \u7ad6\u5c4f" : "\u21bb \u6a2a\u5c4f";
            }
            rotateButton.setText(initialButtonText);

            // 8. For a rotated preview, make the window wider than tall
            if (currentRotation == 90 || currentRotation == 270) {
                // Saved sizes are recorded after rotateCamera's swap, so they are usually already
                // wide; this guard keeps them from being swapped back to tall.
                if (windowParams.width < windowParams.height) {
                    int temp = windowParams.width;
                    windowParams.width = windowParams.height;
                    windowParams.height = temp;
                    windowManager.updateViewLayout(adjustView, windowParams);
                }
            }

            // 9. Button actions
            rotateButton.setOnClickListener(v -> {
                rotateCamera(rotateButton);
            });
            // The live windowParams is saved before closeWindow runs, then the service stops.
            saveButton.setOnClickListener(v -> {
                saveWindowConfig();
                Toast.makeText(this, "\u2705 \u5df2\u4fdd\u5b58\u914d\u7f6e", Toast.LENGTH_SHORT).show();
                closeWindow();
                stopSelf();
            });
            closeButton.setOnClickListener(v -> {
                closeWindow();
                stopSelf();
            });

            Log.d(TAG, "\u2705 \u8c03\u6574\u7a97\u53e3\u521b\u5efa\u6210\u529f");

        } catch (Exception e) {
            Log.e(TAG, "\u274c \u521b\u5efa\u8c03\u6574\u7a97\u53e3\u5931\u8d25", e);
            // Without a window the service stops; onDestroy's close broadcast tells the panel
            stopSelf();
        }
    }

    private void setupCameraDrag(View previewArea) {
        previewArea.setOnTouchListener((v, event) -> handleWindowDrag(event));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupCornerHandles(View topLeft, View topRight, View bottomLeft, View bottomRight) {
        // Bottom-left handle
        bottomLeft.setOnTouchListener((v, event) -> handleCornerDrag(event, "bottomLeft"));

        // Top-right handle
        topRight.setOnTouchListener((v, event) -> handleCornerDrag(event, "topRight"));

        // Top-left handle
        topLeft.setOnTouchListener((v, event) -> handleCornerDrag(event, "topLeft"));

        // Bottom-right handle
        bottomRight.setOnTouchListener((v, event) -> handleCornerDrag(event, "bottomRight"));
    }

    /**
     * Resizes from any corner while the opposite edges stay put. Only horizontal finger movement
     * counts; the height follows from the aspect ratio of the current rotation. Example in
     * portrait: initialWidth 400 and a 100 px drag right on bottomRight give width 500 and height
     * (int)(500 / 0.5625) = 888.
     */
    private boolean handleCornerDrag(MotionEvent event, String corner) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing isDragging makes handleWindowDrag ignore moves while the resize runs.
                isDragging = false;
                isResizing = true;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                initialWidth = windowParams.width;
                initialHeight = windowParams.height;
                initialX = windowParams.x;
                initialY = windowParams.y;
                // A touch listener must consume ACTION_DOWN to receive the following MOVE and UP
                // events.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isResizing) {
                    float deltaX = event.getRawX() - initialTouchX;

                    int newWidth = initialWidth;
                    int newHeight = initialHeight;

                    // Aspect ratio depends on the rotation state
                    float aspectRatio = (currentRotation == 90 || currentRotation == 270)
                            ? CAMERA_ASPECT_RATIO_LANDSCAPE
                            : CAMERA_ASPECT_RATIO;

                    // The width follows the horizontal drag, the height follows the aspect ratio
                    if ("bottomRight".equals(corner)) {
                        if (currentRotation == 90 || currentRotation == 270) {
                            newWidth = initialWidth + (int) deltaX;
                        } else {
                            newWidth = initialWidth + (int) deltaX;
                        }
                        newHeight = (int) (newWidth / aspectRatio);
                    } else if ("bottomLeft".equals(corner)) {
                        newWidth = initialWidth - (int) deltaX;
                        newHeight = (int) (newWidth / aspectRatio);
                    } else if ("topRight".equals(corner)) {
                        newWidth = initialWidth + (int) deltaX;
                        newHeight = (int) (newWidth / aspectRatio);
                    } else { // topLeft
                        newWidth = initialWidth - (int) deltaX;
                        newHeight = (int) (newWidth / aspectRatio);
                    }

                    // Minimum size (200 wide, 300 tall), keeping the aspect ratio
                    int minWidth = Math.max(200, (int) Math.ceil(300 * aspectRatio));
                    // Portrait: minWidth is max(200, ceil(300 * 0.5625) = 169) = 200, giving
                    // height 355. Landscape: max(200, ceil(300 * 1.778) = 534) = 534, giving
                    // height 300.
                    if (newWidth < minWidth) {
                        newWidth = minWidth;
                        newHeight = (int) (newWidth / aspectRatio);
                    }

                    // The left corners keep the right edge at initialX + initialWidth, and the top
                    // corners keep the bottom edge fixed. With initialY 100, initialHeight 800 and
                    // newHeight 900, y becomes 0.
                    if (corner.endsWith("Left")) {
                        // Example: initialX 600, initialWidth 400 and newWidth 500 give x 500,
                        // keeping the right edge at 1000.
                        windowParams.x = initialX + initialWidth - newWidth;
                    }
                    if (corner.startsWith("top")) {
                        windowParams.y = initialY + initialHeight - newHeight;
                    }

                    windowParams.width = newWidth;
                    windowParams.height = newHeight;

                    // Caps the size to the screen first, then clamps the position against it.
                    constrainWindowBounds();
                    windowManager.updateViewLayout(adjustView, windowParams);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onResizeFinished runs 50 ms after the finger lifts and reads the TextureView
                // size at that moment.
                if (isResizing && cameraView != null) {
                    // Resize finished, reapply the camera transform
                    adjustView.postDelayed(this::onResizeFinished, 50);
                }
                isResizing = false;
                return true;
        }
        return false;
    }

    /**
     * Moves the window by the finger's travel since ACTION_DOWN. Raw coordinates are relative to
     * the screen, so they stay valid while the view under the finger moves with the window.
     */
    private boolean handleWindowDrag(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                isResizing = false;
                initialX = windowParams.x;
                initialY = windowParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                return true;

            case MotionEvent.ACTION_MOVE:
                // If a corner resize has started, isResizing is set and moves here are ignored.
                if (isDragging && !isResizing) {
                    float deltaX = event.getRawX() - initialTouchX;
                    float deltaY = event.getRawY() - initialTouchY;

                    // Example: initialX 50 and a drag 30 px to the right put x at 80, which
                    // constrainWindowBounds may then clamp.
                    windowParams.x = initialX + (int) deltaX;
                    windowParams.y = initialY + (int) deltaY;

                    constrainWindowBounds();
                    windowManager.updateViewLayout(adjustView, windowParams);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                return true;
        }
        return false;
    }

    /**
     * Centers, scales and rotates the preview so that it fills the TextureView.
     * The final angle is the camera type's base angle plus the user's rotation.
     * While the TextureView has no size yet, retries after 100 ms.
     */
    void applyCustomRotation() {
        // Also ends a pending retry once closeWindow has cleared cameraView.
        if (textureView == null || cameraView == null) return;

        int width = textureView.getWidth();
        int height = textureView.getHeight();

        // A zero-sized view cannot be transformed yet
        if (width == 0 || height == 0) {
            Log.w(TAG, "TextureView\u5c3a\u5bf8\u4e3a0\uff0c\u5ef6\u8fdf\u91cd\u8bd5");
            // Reschedules every 100 ms until the view has a size or one of the guards above
            // returns.
            textureView.postDelayed(this::applyCustomRotation, 100);
            return;
        }

        // Base angle: 90 degrees for the right camera, 270 for the left one
        int baseRotation = "right".equals(cameraType) ? 90 : 270;

        // Left base 270 plus the rotated 90 gives 0, and right base 90 plus the rotated 270 also
        // gives 0. Unrotated, the left camera ends at 270 and the right at 90.
        int finalRotation = (baseRotation + currentRotation) % 360;

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);

        Size previewSize = cameraView.getPreviewSize();
        // Returns without a retry, so the transform set earlier on the view stays in place.
        if (previewSize == null) {
            Log.w(TAG, "previewSize\u4e3anull\uff0c\u4f7f\u7528\u9ed8\u8ba4\u503c");
            return;
        }

        RectF previewRect = new RectF(0, 0, previewSize.getWidth(), previewSize.getHeight());

        // Center the preview rectangle on the view
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());

        // FILL maps the view rectangle onto the centered preview rectangle with separate x and y
        // factors. The uniform scale and the rotation below are applied after it, both about the
        // view's center.
        matrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);

        // Scale so that the preview covers the whole view
        float scale;
        // At 90 or 270 the preview's width lies along the view's height, so the ratios pair the
        // dimensions crosswise. Example: view 400x800, preview 1920x1080, angle 270 gives
        // max(400/1080 = 0.370, 800/1920 = 0.417) = 0.417. Taking the larger ratio makes the
        // preview cover both dimensions.
        if (finalRotation == 90 || finalRotation == 270) {
            scale = Math.max(width / (float) previewSize.getHeight(),
                    height / (float) previewSize.getWidth());
        } else {
            scale = Math.max(height / (float) previewSize.getHeight(),
                    width / (float) previewSize.getWidth());
        }

        matrix.postScale(scale, scale, centerX, centerY);

        matrix.postRotate(finalRotation, centerX, centerY);

        textureView.setTransform(matrix);

        Log.d(TAG, String.format("\u2705 \u5e94\u7528\u65cb\u8f6c\u53d8\u6362: %d\u00b0 (%d\u00b0 + %d\u00b0) [%s]",
                finalRotation, baseRotation, currentRotation, cameraType));
    }

    /**
     * Closes the camera, removes the window and broadcasts that the adjust window closed.
     */
    private void closeWindow() {
        // Closing the camera first and dropping the reference also stops delayed rotation
        // callbacks, since they check cameraView.
        if (cameraView != null) {
            cameraView.closeCamera();
            cameraView = null;
        }

        // A removeView failure is only logged; adjustView is cleared either way, so later calls do
        // not try to remove it again.
        if (adjustView != null && windowManager != null) {
            try {
                windowManager.removeView(adjustView);
            } catch (Exception e) {
                Log.w(TAG, "\u79fb\u9664\u7a97\u53e3\u5931\u8d25", e);
            }
            adjustView = null;
        }

        // Sent on every call, even when no window is open; after a button press, stopSelf leads to
        // onDestroy, which calls this again.
        Intent closeIntent = new Intent("com.syberel.free.ADJUST_CLOSED");
        closeIntent.putExtra("camera_type", cameraType);
        sendBroadcast(closeIntent);
        Log.d(TAG, "\ud83d\udce2 \u53d1\u9001\u8c03\u6574\u9875\u9762\u5173\u95ed\u5e7f\u64ad: " + cameraType);
    }

    // ========== Window configuration ==========

    private void loadWindowConfig() {
        // Defaults come from the display. On a 1080x2400 screen the window is 486x1440 at y 480,
        // with x 50 for the left camera and 1080 - 486 - 50 = 544 for the right camera, which
        // places it 50 px from the right edge.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int defaultWidth = (int) (screenWidth * DEFAULT_WIDTH_RATIO);
        int defaultHeight = (int) (screenHeight * DEFAULT_HEIGHT_RATIO);

        boolean isRightCamera = "right".equals(cameraType);

        if (isRightCamera) {
            windowWidth = prefs.getInt(PREF_RIGHT_WIDTH, defaultWidth);
            windowHeight = prefs.getInt(PREF_RIGHT_HEIGHT, defaultHeight);
            windowX = prefs.getInt(PREF_RIGHT_X, screenWidth - defaultWidth - 50);
            windowY = prefs.getInt(PREF_RIGHT_Y, (screenHeight - defaultHeight) / 2);
            currentRotation = prefs.getInt(PREF_RIGHT_ROTATION, 0);
        } else {
            windowWidth = prefs.getInt(PREF_LEFT_WIDTH, defaultWidth);
            windowHeight = prefs.getInt(PREF_LEFT_HEIGHT, defaultHeight);
            windowX = prefs.getInt(PREF_LEFT_X, 50);
            windowY = prefs.getInt(PREF_LEFT_Y, (screenHeight - defaultHeight) / 2);
            currentRotation = prefs.getInt(PREF_LEFT_ROTATION, 0);
        }

        Log.d(TAG, String.format("\u52a0\u8f7d%s\u914d\u7f6e: \u4f4d\u7f6e(%d,%d) \u5927\u5c0f(%dx%d) \u65cb\u8f6c(%d\u00b0)",
                cameraType, windowX, windowY, windowWidth, windowHeight, currentRotation));
    }

    /**
     * Stores the live windowParams, so it records the geometry after drags, resizes, bounds
     * clamping and rotation swaps. apply() writes in the background and reports no failure.
     */
    private void saveWindowConfig() {
        SharedPreferences.Editor editor = prefs.edit();

        boolean isRightCamera = "right".equals(cameraType);

        if (isRightCamera) {
            editor.putInt(PREF_RIGHT_WIDTH, windowParams.width)
                    .putInt(PREF_RIGHT_HEIGHT, windowParams.height)
                    .putInt(PREF_RIGHT_X, windowParams.x)
                    .putInt(PREF_RIGHT_Y, windowParams.y)
                    .putInt(PREF_RIGHT_ROTATION, currentRotation);
        } else {
            editor.putInt(PREF_LEFT_WIDTH, windowParams.width)
                    .putInt(PREF_LEFT_HEIGHT, windowParams.height)
                    .putInt(PREF_LEFT_X, windowParams.x)
                    .putInt(PREF_LEFT_Y, windowParams.y)
                    .putInt(PREF_LEFT_ROTATION, currentRotation);
        }

        editor.apply();
        Log.d(TAG, String.format("\u4fdd\u5b58%s\u914d\u7f6e: \u4f4d\u7f6e(%d,%d) \u5927\u5c0f(%dx%d) \u65cb\u8f6c(%d\u00b0)",
                cameraType, windowParams.x, windowParams.y,
                windowParams.width, windowParams.height,
                currentRotation));
    }

    /**
     * Keeps the window inside the display metrics. The size is capped to the screen first, so
     * clamping x and y never pushes the window off its left or top edge.
     */
    private void constrainWindowBounds() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        if (windowParams.width > screenWidth) windowParams.width = screenWidth;
        if (windowParams.height > screenHeight) windowParams.height = screenHeight;

        // Example on a 1080 px wide screen: a window 400 wide at x 800 would end at 1200, so x
        // becomes 680.
        if (windowParams.x < 0) windowParams.x = 0;
        else if (windowParams.x + windowParams.width > screenWidth) {
            windowParams.x = screenWidth - windowParams.width;
        }

        if (windowParams.y < 0) windowParams.y = 0;
        else if (windowParams.y + windowParams.height > screenHeight) {
            windowParams.y = screenHeight - windowParams.height;
        }
    }

    // ========== UI helpers ==========

    private void setupButtonColors(Button rotateBtn, Button saveBtn, Button closeBtn) {
        rotateBtn.setBackgroundTintList(ColorStateList.valueOf(0xFFFF9800));
        saveBtn.setBackgroundTintList(ColorStateList.valueOf(0xFF2196F3));
        closeBtn.setBackgroundTintList(ColorStateList.valueOf(0xFFF44336));

        rotateBtn.setTextColor(Color.WHITE);
        saveBtn.setTextColor(Color.WHITE);
        closeBtn.setTextColor(Color.WHITE);
    }

    /**
     * Toggles the user rotation, reshapes the window to wide or tall, and reapplies the preview
     * transform after 100 ms without reopening the camera.
     */
    private void rotateCamera(Button rotateButton) {
        boolean isLeftCamera = "left".equals(cameraType);

        if (isLeftCamera) {
            // Left camera: 0 <-> 90 degrees
            currentRotation = (currentRotation == 0) ? 90 : 0;
        } else {
            // Right camera: 0 <-> 270 degrees
            currentRotation = (currentRotation == 0) ? 270 : 0;
        }

        String buttonText;
        if (isLeftCamera) {
            buttonText = (currentRotation == 0) ? "\u21bb \u7ad6\u5c4f" : "\u21bb \u6a2a\u5c4f";
        } else {
            buttonText = (currentRotation == 0) ? "\u21bb \u7ad6\u5c4f" : "\u21bb \u6a2a\u5c4f";
        }
        rotateButton.setText(buttonText);

        // Entering 90 or 270 always swaps; going back to 0 swaps only if the window is still wide.
        // Example: 400x711 becomes 711x400, and back at 0 it returns to 400x711.
        if (currentRotation == 90 || currentRotation == 270) {
            int temp = windowParams.width;
            windowParams.width = windowParams.height;
            windowParams.height = temp;
        } else if (currentRotation == 0 || currentRotation == 180) {
            if (windowParams.width > windowParams.height) {
                int temp = windowParams.width;
                windowParams.width = windowParams.height;
                windowParams.height = temp;
            }
        }

        windowManager.updateViewLayout(adjustView, windowParams);

        if (cameraView != null) {
            // Reapply the transform matrix instead of reopening the camera
            if (textureView != null) {
                // The inner null check covers the window closing during the 100 ms delay.
                textureView.postDelayed(() -> {
                    if (cameraView != null) {
                        applyCustomRotation();
                    }
                }, 100);
            }
        }

        Log.d(TAG, "\ud83d\udd04 \u6444\u50cf\u5934\u65cb\u8f6c\u5230: " + currentRotation + "\u00b0");
    }

    private void setupTitleDrag(View titleTextView) {
        titleTextView.setOnTouchListener((v, event) -> handleWindowDrag(event));
    }

    // ========== Resize callback ==========

    private void onResizeFinished() {
        // With a nonzero user rotation the custom transform is rebuilt here; with rotation 0, the
        // camera view's own applyRotationIfNeeded is used instead.
        if (cameraView != null) {
            Log.d(TAG, "\ud83d\udd04 \u8c03\u6574\u7ed3\u675f\uff0c\u91cd\u65b0\u5e94\u7528\u6444\u50cf\u5934\u53d8\u6362");
            // Only reapply the transform; the camera keeps running
            if (currentRotation != 0) {
                applyCustomRotation();
            } else {
                cameraView.applyRotationIfNeeded();
            }
        }
    }

}
