/*
 * An ImageView that shows a fitted image, zooms it between 1x and 4x around the point between two
 * fingers, and pans it with one finger while zoomed, keeping the transform in one Matrix. The
 * first touch copies the fitted matrix and switches to MATRIX scale type, and once zoom is back at
 * 1 the view returns to FIT_CENTER. It can also draw a Movie decoded by setInputStream in place of
 * the image. The Movie loops frame by frame until stopRendering or a null stream clears it, and
 * the image is drawn instead when the Movie has no size.
 */
package com.taltevia.sportmagazine.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * An ImageView for magazine pages: pinch to zoom, drag to pan a zoomed page. It can also play an
 * animated GIF (the loading image) until stopRendering() is called; where the GIF can't be decoded
 * it shows its bitmap.
 */
public class TouchImageView extends ImageView {

    /**
     * Zoom is relative to the fitted image: 1 means as fitted, 4 means four times that.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Product of all scale factors applied so far. It decides whether drags pan the page and
     * whether the pager may take the touch.
     */
    private float zoom = MIN_ZOOM;
    private Movie movie;
    /**
     * Zero means the movie has not been drawn yet; onDraw sets it to the time of the first frame.
     */
    private long movieStart;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so zoom stays in range. At zoom 3 a pinch factor of 2 is
                // cut to 4/3 and zoom becomes 4. At zoom 1.5 a factor of 0.5 is raised to 1/1.5
                // and zoom becomes 1.
                float factor = Math.max(MIN_ZOOM / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                // Scaling about the focus point keeps the spot between the fingers still on
                // screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // Zooming starts from the page as it is shown, fitted to the view.
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // The detector sees every event first, so isInProgress below reflects the current pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down: with two pointers, lifting
                // pointer 0 leaves pointer 1, and lifting any other leaves pointer 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch or at fitted size; last is still updated below, so the
                // next drag step starts from the current finger position.
                if (!scaleDetector.isInProgress() && zoom > MIN_ZOOM) {
                    // The matrix moves by the finger's change since the last event, so a 30-pixel
                    // drag to the right shifts the page 30 pixels.
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                last.set(event.getX(), event.getY());
                break;
        }
        // Back at fitted size, FIT_CENTER discards any pan, and the next touch copies the fitted
        // matrix again.
        if (zoom <= MIN_ZOOM) {
            setScaleType(ScaleType.FIT_CENTER);
        }
        // A zoomed page keeps the drag; an unzoomed one lets the pager turn the page.
        getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
        // Returning true keeps this view receiving the rest of the gesture, including moves and
        // pointer changes.
        return true;
    }

    public void setInputStream(InputStream stream) {
        // A null stream, or one Movie cannot decode, leaves movie null, so onDraw falls back to
        // the image.
        movie = stream == null ? null : Movie.decodeStream(stream);
        // Reset so the new movie starts from its first frame on the next draw.
        movieStart = 0;
        invalidate();
    }

    public void stopRendering() {
        movie = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A movie with zero width or height cannot be scaled to fit, so the plain image is drawn
        // instead.
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A movie that reports no duration is given one second, so the modulo below never divides
        // by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // Fits the movie inside the view and keeps its shape. A 200x100 movie in a 400x400 view
        // gets scale 2 and is drawn 400x200, centred with 100 pixels above and below.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, (getWidth() / scale - movie.width()) / 2, (getHeight() / scale - movie.height()) / 2);
        canvas.restore();
        // Invalidating from onDraw asks for the next frame at once, so the movie keeps animating
        // until it is cleared.
        invalidate();
    }
}
