package com.pelbevio.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelbevio.common.util.BitmapCompressor;

/**
 * Shows a bitmap scaled to fit with a crop frame over it; the area outside the frame is dimmed and
 * the frame can be dragged over the picture. getCroppedBitmapPath() cuts the framed part out of the
 * bitmap at full resolution and saves it as a new image file.
 */
public class CropImageView extends View {

    /**
     * Shape of the crop frame.
     */
    public enum CropMode {
        /** A square frame. */
        RATIO_1_1
    }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    private final Path dimPath = new Path();

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.RATIO_1_1;
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0xAA000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    public void setCropMode(CropMode mode) {
        this.cropMode = mode;
        layoutImage();
        invalidate();
    }

    /**
     * Saves the framed part of the bitmap to a new file in the image cache and returns its path,
     * or null when there is no bitmap or the file cannot be written.
     */
    public String getCroppedBitmapPath() {
        if (bitmap == null || imageRect.isEmpty()) {
            return null;
        }
        int x = clamp(Math.round((frameRect.left - imageRect.left) / scale), 0, bitmap.getWidth() - 1);
        int y = clamp(Math.round((frameRect.top - imageRect.top) / scale), 0, bitmap.getHeight() - 1);
        int size = Math.round(frameRect.width() / scale);
        size = Math.max(1, Math.min(size, Math.min(bitmap.getWidth() - x, bitmap.getHeight() - y)));
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, size, size);
        String path = BitmapCompressor.saveJpeg(cropped);
        if (cropped != bitmap) {
            cropped.recycle();
        }
        return path;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /**
     * Fits the bitmap into the view, centred, and puts the largest frame of the crop mode's shape
     * in the middle of the picture.
     */
    private void layoutImage() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            imageRect.setEmpty();
            frameRect.setEmpty();
            return;
        }
        scale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (viewWidth - width) / 2f;
        float top = getPaddingTop() + (viewHeight - height) / 2f;
        imageRect.set(left, top, left + width, top + height);
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);

        // RATIO_1_1: a square as large as the shorter side of the picture.
        float side = Math.min(width, height);
        float frameLeft = imageRect.centerX() - side / 2f;
        float frameTop = imageRect.centerY() - side / 2f;
        frameRect.set(frameLeft, frameTop, frameLeft + side, frameTop + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(imageRect, Path.Direction.CW);
        dimPath.addRect(frameRect, Path.Direction.CW);
        canvas.drawPath(dimPath, dimPaint);
        canvas.drawRect(frameRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || frameRect.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = frameRect.contains(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                if (dragging) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveFrame(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return dragging;
        }
    }

    /**
     * Moves the frame by the given distance, keeping it inside the picture.
     */
    private void moveFrame(float dx, float dy) {
        dx = Math.max(imageRect.left - frameRect.left, Math.min(imageRect.right - frameRect.right, dx));
        dy = Math.max(imageRect.top - frameRect.top, Math.min(imageRect.bottom - frameRect.bottom, dy));
        frameRect.offset(dx, dy);
    }
}
