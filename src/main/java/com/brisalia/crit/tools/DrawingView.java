/*
 * Records finger strokes as paths, each paired with the stroke width that was current when it
 * began. It paints them in black on white, both on screen and into a JPEG export. Touch events
 * grow the latest path, and onDraw and getOutputStreamBytes share drawStrokes, so the screen and
 * the export match. init sets the stroke style, the round joins and caps and the white background;
 * without it the paint keeps its default fill style.
 */
package com.brisalia.crit.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A pad that draws the finger's strokes, each with the brush size it was drawn with.
 */
public class DrawingView extends View {

    private static final float SMALL_STROKE = 4f;
    private static final float BIG_STROKE = 12f;

    /**
     * paths and sizes are parallel lists: entry i of sizes is the width for path i, so both are
     * added to and cleared together.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Float> sizes = new ArrayList<>();
    private final Paint paint = new Paint();
    private Path currentPath;
    private float strokeWidth = BIG_STROKE;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundColor(Color.WHITE);
    }

    public void reset() {
        paths.clear();
        sizes.clear();
        // Dropping currentPath stops a MOVE or UP that arrives after reset from extending a path
        // that is no longer drawn.
        currentPath = null;
        invalidate();
    }

    public void togglePathSize() {
        strokeWidth = (strokeWidth == SMALL_STROKE) ? BIG_STROKE : SMALL_STROKE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            // The single Paint is shared by all paths, so its width is set again for each path
            // from the parallel list.
            paint.setStrokeWidth(sizes.get(i));
            canvas.drawPath(paths.get(i), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN records the width in force at that moment, so a later toggle leaves earlier
                // strokes unchanged.
                currentPath = new Path();
                currentPath.moveTo(x, y);
                paths.add(currentPath);
                sizes.add(strokeWidth);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                }
                break;
            // Other actions, such as CANCEL, are declined and cause no redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * The drawing as a JPEG on a white background.
     */
    public byte[] getOutputStreamBytes() {
        // Max with 1 keeps createBitmap from getting a zero size when the view has not been laid
        // out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawStrokes(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is 90 of 100; the bitmap is recycled once its bytes are in the stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        bitmap.recycle();
        return stream.toByteArray();
    }
}
