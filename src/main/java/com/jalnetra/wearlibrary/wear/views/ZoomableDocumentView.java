/*
 * A watch view that shows a document bitmap and lets the user pan with one finger, pinch with two,
 * and tap to step through fixed zoom levels. Document coordinates run from 0 to 1 on each axis.
 * The camera is docCenter in those coordinates plus a docZoom factor, and refreshMatrix rebuilds
 * the image, view and document transforms from them before every draw or coordinate conversion.
 * Content arrives through DocumentContentCallback: setting a callback or calling reload asks for a
 * full image. Once zooming or panning settles, a delayed request asks for a sharper image of just
 * the visible document rect, which is drawn over the full image while zoomed in.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class ZoomableDocumentView extends View {

    /**
     * Touch states. ANIMATE_DRAG is the fling that continues after a drag is released, and it is
     * advanced frame by frame in onDraw.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ANIMATE_DRAG = 2;
    private static final int PINCH = 3;

    private OnZoomListener onZoomListener;
    private DocumentContentCallback callback;
    private Bitmap fullDocumentImage;
    private Bitmap zoomedDocumentImage;
    /**
     * Document-space rect that zoomedDocumentImage covers. onDraw maps it into view space to place
     * the overlay.
     */
    private RectF zoomedDocumentImageDocRect;
    /**
     * Rect of the latest partial request. A partial image for any other rect is discarded.
     */
    private RectF requestedZoomedDocumentImageDocRect;
    /**
     * True once a zoomed image of the whole document (0..1) has arrived. From then on,
     * requestZoomedDocumentImage posts nothing until resetCamera clears the flag.
     */
    private boolean zoomedDocumentCompletelyLoaded;

    // Space between slop and watch edge
    private int scaledEdgeSlop;
    /**
     * The bottom band is wider than the side and top bands, 40dp against 30dp.
     */
    private int scaledBottomEdgeSlop;
    private int scaledTouchSlop;

    @SuppressWarnings("CanBeFinal")
    float[] zoomLevels;
    /**
     * Direction in which the next tap steps through zoomLevels. It flips at either end.
     */
    boolean isZoomingIn;
    private float docZoom;
    /**
     * Always clamped to [0,1] by moveCameraTo, so the camera center never leaves the document.
     */
    private PointF docCenter;

    private int touchMode;
    private boolean isDocumentMoveTouchDown;
    private float downX;
    private float downY;
    /**
     * Zoom and finger distance captured when the second finger lands. Pinch zoom is downDocZoom
     * scaled by current distance / downDistance.
     */
    private float downDocZoom;
    private float downDistance;

    private long lastDragTime;
    private float lastDeltaX;
    private float lastDeltaY;
    private float lastX;
    private float lastY;
    /**
     * Moves per millisecond of the latest drag step, 1 / dt. onDraw multiplies it by the last move
     * delta to continue the fling.
     */
    private float velocity;

    /**
     * Rebuilt from scratch by refreshMatrix, so they reflect only the current camera and image
     * size.
     */
    private Matrix imageToViewTransform;
    private Matrix viewToImageTransform;
    private Matrix viewToDocTransform;
    private Matrix docToViewTransform;

	private Runnable requestZoomedDocumentImageRunnable;

    public ZoomableDocumentView(Context context) {
        super(context);
        init();
    }

    public ZoomableDocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableDocumentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Round screens get an extra 0.7 level so the whole document can shrink inside the circle.
        if (WatchLayout.isRoundWatch) {
            zoomLevels = new float[] {0.7f, 1.0f, 1.4f, 2.0f, 3.0f, 4.0f};
        } else {
            zoomLevels = new float[] {1.0f, 1.4f, 2.0f, 3.0f, 4.0f};
        }

        scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        scaledEdgeSlop = (int) (30 * getResources().getDisplayMetrics().density);
        scaledBottomEdgeSlop = (int) (40 * getResources().getDisplayMetrics().density);

        // Sets docCenter and docZoom before any touch or draw can read them. With no listener yet,
        // the zoom change notifies no one.
        resetCamera();

		requestZoomedDocumentImageRunnable = new Runnable() {
			@Override
			public void run() {
				// Takes the visible view area in document space and clamps it to the document. It
				// records that rect as the pending request, then maps it back to view pixels for
				// its on-screen size. Near an edge the clamped rect is smaller than the view.
				RectF rect = viewRectToDocRect(0, 0, getWidth(), getHeight());
                rect = truncate(rect);
                requestedZoomedDocumentImageDocRect = rect;
				RectF viewRect = docRectToViewRect(rect);
                int dim = getPreferredZoomImageSize();
				callback.loadZoomedDocumentImage(requestedZoomedDocumentImageDocRect,
						(int) viewRect.width(), (int) viewRect.height(),
                        dim, dim);
			}
		};
    }

    public void setOnZoomListener(OnZoomListener onZoomListener) {
        this.onZoomListener = onZoomListener;
    }

	/**
	 * Switching sources drops the old full image, so nothing is drawn or touchable until the new
	 * one arrives.
	 */
	public void setDocumentCallback(DocumentContentCallback callback) {
		this.callback = callback;
		this.fullDocumentImage = null;
        reload();
	}

    /**
     * Recentres at zoom 1 and asks for a square full image the width of the screen minus padding.
     */
    public void reload() {
        // Call callback for content if there is one. Otherwise, wait until one is set.
        resetCamera();
        if (callback != null) {
            int dim = getPreferredFullImageSize();
            callback.loadFullDocumentImage(dim, dim);
        }
    }

    /**
     * Ignored while no callback is set.
     */
    public void setFullDocumentImage(Bitmap image) {
		if (callback != null) {
			this.fullDocumentImage = image;
			invalidate();
		}
	}

	public Bitmap getFullDocumentImage() {
		return fullDocumentImage;
	}

    /**
     * A zoomed image of the whole document. Once it is set, further delayed partial requests stop.
     */
    public void setZoomedDocumentImage(Bitmap zoomedDocumentImage) {
        if (callback != null) {
            zoomedDocumentCompletelyLoaded = true;
            this.zoomedDocumentImage = zoomedDocumentImage;
            zoomedDocumentImageDocRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
            invalidate();
        }
    }

	/**
	 * Partial images must match the pending rect exactly via RectF.equals. A reply to an older
	 * request, made before the user moved on, is dropped.
	 */
	public void setZoomedDocumentImage(Bitmap zoomedDocumentImage,
	                                          RectF zoomedDocumentImageDocRect) {
		if (callback != null) {
			if (!zoomedDocumentImageDocRect.equals(requestedZoomedDocumentImageDocRect)) {
				return;
			}
			zoomedDocumentCompletelyLoaded = false;
			this.zoomedDocumentImage = zoomedDocumentImage;
			this.zoomedDocumentImageDocRect = zoomedDocumentImageDocRect;
			invalidate();
		}
	}

    /**
     * Debounce. Each call cancels any pending request and reposts it 500 ms later, so only the
     * final camera position after 500 ms of quiet is requested.
     */
    private void requestZoomedDocumentImage() {
        if (callback != null) {
	        if (zoomedDocumentCompletelyLoaded) {
		        return;
	        }
	        getHandler().removeCallbacks(requestZoomedDocumentImageRunnable);
            getHandler().postDelayed(requestZoomedDocumentImageRunnable, 500);
        }
    }

    /**
     * Enough pixels to stay sharp at maximum zoom. For example, a 320 px full size with a top
     * level of 4.0 gives 1280.
     */
    private int getPreferredZoomImageSize() {
        return (int) (getPreferredFullImageSize() * zoomLevels[zoomLevels.length - 1]);
    }

    /**
     * Based on the display width rather than the view's own width.
     */
    private int getPreferredFullImageSize() {
        return getResources().getDisplayMetrics().widthPixels - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
	    // Nothing is drawn until a full image exists.
	    if (fullDocumentImage != null) {
            refreshMatrix();

            // The full image is always drawn first. The sharper zoomed image is overlaid only
            // above zoom 1, where the full image would look blurry.
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAntiAlias(true);
		    canvas.drawBitmap(fullDocumentImage, imageToViewTransform, p);
            if (zoomedDocumentImage != null && docZoom > 1) {
                // Copies the rect so mapRect does not overwrite the stored document rect.
                RectF viewRect = new RectF(zoomedDocumentImageDocRect);
                docToViewTransform.mapRect(viewRect);
                canvas.drawBitmap(zoomedDocumentImage,
		                new Rect(0, 0, zoomedDocumentImage.getWidth(), zoomedDocumentImage.getHeight()),
		                viewRect, p);
            }

            // Fling step. Distance is elapsed ms × velocity × the last move delta, then friction
            // decays velocity by 0.9 per 10 ms. Example: delta 10 px, velocity 0.1, 16 ms later
            // gives a 16 px move and velocity ≈ 0.0845. moveCameraByViewDelta invalidates, which
            // schedules the next frame. The loop ends once velocity drops to 0.001, and then a
            // sharper image is requested.
            if (touchMode == ANIMATE_DRAG) {
                // Update velocity
                long now = System.currentTimeMillis();
                float delta = (now - lastDragTime) * velocity;

                // Apply friction
                velocity *= Math.pow(0.9, (now - lastDragTime) / 10.0);

                lastDragTime = now;
                if (velocity > 0.001f) {
                    moveCameraByViewDelta(lastDeltaX * delta, lastDeltaY * delta);
                } else {
                    touchMode = NONE;
                    requestZoomedDocumentImage();
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored until there is something to show.
        if (fullDocumentImage == null) {
            return true;
        }
        switch (event.getPointerCount()) {
            case 1:
                // ACTION_MASK strips the pointer index bits so the bare action can be compared.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchMode = NONE;
                        downX = event.getX();
                        downY = event.getY();
                        lastX = event.getX();
                        lastY = event.getY();
                        // A drag starts only when zoomed in and the finger lands inside the
                        // document, away from the edge bands. Claiming the gesture stops the
                        // parent from taking it, so other touches still reach the parent.
                        isDocumentMoveTouchDown = docZoom > 1.0f && isDocumentMoveTouch(downX, downY);
                        if (isDocumentMoveTouchDown && getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Lifting the last finger after a pinch only ends it and requests a
                        // sharper image. It is never treated as a tap.
                        if (touchMode == PINCH) {
                            touchMode = NONE;
                            requestZoomedDocumentImage();
                            break;
                        }

                        // A release within touch slop of the down point counts as a tap and steps
                        // the zoom.
                        if (Math.abs(event.getX() - downX) <= scaledTouchSlop &&
                                Math.abs(event.getY() - downY) <= scaledTouchSlop) {
                            touchMode = NONE;
                            float nextZoom = getNextTapZoom();
                            // At or below zoom 1 the document is recentred. Above it, the zoom
                            // keeps the tapped point under the finger.
                            if (nextZoom <= 1.0f) {
                                moveCameraTo(new PointF(0.5f, 0.5f), nextZoom);
                            } else {
                                zoomCameraAtViewCenter(nextZoom, downX, downY);
	                            requestZoomedDocumentImage();
                            }
                            break;
                        }

                        // Releasing a drag hands the remaining motion to the fling loop in onDraw.
                        if (touchMode == DRAG) {
                            touchMode = ANIMATE_DRAG;
                            invalidate();
                            break;
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchMode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves are ignored during a pinch and when the down event was not a
                        // document move touch.
                        if (touchMode != PINCH && isDocumentMoveTouchDown) {
                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            touchMode = DRAG;
                            lastDeltaX = event.getX() - lastX;
                            lastDeltaY = event.getY() - lastY;
                            lastX = event.getX();
                            lastY = event.getY();
                            long time = System.currentTimeMillis();
                            long dt = time - lastDragTime;
                            lastDragTime = time;
                            // Velocity is one move per dt ms. If two moves land in the same
                            // millisecond, dt is counted as 1 so velocity stays finite.
                            velocity = 1.0f / Math.max(1, dt);
                            moveCameraByViewDelta(lastDeltaX, lastDeltaY);
                        }
                        break;
                }
                break;
            case 2:
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchMode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // Zoom follows the ratio of finger spread, keeping the centre fixed.
                        // Example: downDocZoom 2, downDistance 100, current distance 150 gives
                        // zoom 3, before clamping.
                        float distance = (float) Math.sqrt(
                                Math.pow(event.getX(0) - event.getX(1), 2) +
                                Math.pow(event.getY(0) - event.getY(1), 2));
                        moveCameraTo(docCenter, downDocZoom * distance / downDistance);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Measured from the first finger's down position to the new finger. A
                        // pinch is entered only for a positive distance.
                        downDistance = (float) Math.sqrt(
                                Math.pow(downX - event.getX(1), 2) +
                                        Math.pow(downY - event.getY(1), 2));
                        if (downDistance > 0) {
                            touchMode = PINCH;
                            downDocZoom = docZoom;
                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // If the pinch ends at or below zoom 1, the document is recentred.
                        if (docZoom <= 1.0f) {
                            moveCameraTo(new PointF(0.5f, 0.5f), docZoom);
                        }
	                    requestZoomedDocumentImage();
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Rejects points in the edge bands (30dp on the sides and top, 40dp at the bottom) and points
     * that map outside the 0..1 document.
     */
    private boolean isDocumentMoveTouch(float x, float y) {
        if (x < scaledEdgeSlop || x > getWidth() - scaledEdgeSlop) return false;
        if (y < scaledEdgeSlop || y > getHeight() - scaledBottomEdgeSlop) return false;
        PointF docPoint = viewPointToDocPoint(x, y);
        return docPoint.y >= 0.0f && docPoint.y <= 1.0f && docPoint.x >= 0.0f && docPoint.x <= 1.0f;
    }

    /**
     * Rounds docZoom up to the first level at or above it, or to the last level, then steps one
     * level in the current direction, reversing at either end. Example with {1, 1.4, 2, 3, 4}:
     * docZoom 1.7 zooming in gives 2 then 3. At 4 zooming in, it flips and returns 3.
     */
    private float getNextTapZoom() {
        int closestZoom = zoomLevels.length;

        for (int i = 0; i < zoomLevels.length; i++) {
            if (docZoom <= zoomLevels[i]) {
                closestZoom = i;
                break;
            }
        }

        if (closestZoom == zoomLevels.length) {
            closestZoom = zoomLevels.length - 1;
        }

        if (isZoomingIn) {
            if (closestZoom == zoomLevels.length - 1) {
                isZoomingIn = false;
                closestZoom--;
            } else
                closestZoom++;
        } else {
            if (closestZoom == 0) {
                isZoomingIn = true;
                closestZoom++;
            } else
                closestZoom--;
        }

        return zoomLevels[closestZoom];
    }

    /**
     * Fits the image inside the padded view, multiplies by docZoom, and translates so docCenter
     * lands at the view centre. Example: a 320×320 view, 320×400 image and zoom 2 give scale
     * min(1, 0.8)×2 = 1.6 and translation (−96, −160). Without an image, all four matrices stay
     * identity.
     */
    private void refreshMatrix() {
        imageToViewTransform = new Matrix();
        viewToImageTransform = new Matrix();
        viewToDocTransform = new Matrix();
        docToViewTransform = new Matrix();
        if (fullDocumentImage == null) {
            return;
        }

        float viewWidth = getWidth();
        float viewHeight = getHeight();
	    float docWidth = fullDocumentImage.getWidth();
	    float docHeight = fullDocumentImage.getHeight();

        // Calculate the camera center in the image's coordinate system. We want this at
        // the center of the view.
        float centerX = docCenter.x * docWidth;
        float centerY = docCenter.y * docHeight;

        // Scale the image to fit inside the padded view, then apply the zoom level.
        float rtoFactor = (viewWidth - getPaddingLeft() - getPaddingRight()) / docWidth;
        float btoFactor = (viewHeight - getPaddingTop() - getPaddingBottom()) / docHeight;
        float sFactor = Math.min(rtoFactor, btoFactor) * docZoom;

        imageToViewTransform.postScale(sFactor, sFactor);
        imageToViewTransform.postTranslate(viewWidth / 2.0f - centerX * sFactor,
                viewHeight / 2.0f - centerY * sFactor);
        imageToViewTransform.invert(viewToImageTransform);
        // View→document is view→image followed by division by the image size, which gives the 0..1
        // range.
        viewToDocTransform = new Matrix(viewToImageTransform);
        viewToDocTransform.postScale(1.0f / docWidth, 1.0f / docHeight);
        viewToDocTransform.invert(docToViewTransform);
    }

    /**
     * Each converter rebuilds the matrices first, so results match the current camera even between
     * draws.
     */
    private RectF docRectToViewRect(RectF docRect) {
        refreshMatrix();
        RectF rect = new RectF(docRect);
        docToViewTransform.mapRect(rect);
        return rect;
    }

    private PointF viewPointToDocPoint(float x, float y) {
        refreshMatrix();
        float[] pts = new float[2];
        pts[0] = x;
        pts[1] = y;
        viewToDocTransform.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    private RectF viewRectToDocRect(int left, int top, int right, int bottom) {
        refreshMatrix();
        RectF rect = new RectF(left, top, right, bottom);
        viewToDocTransform.mapRect(rect);
        return rect;
    }

    /**
     * Drops the zoomed overlay and its loaded flag, restarts tap cycling upward, and centres the
     * document at zoom 1.
     */
    public void resetCamera() {
        zoomedDocumentImage = null;
	    zoomedDocumentCompletelyLoaded = false;
        isZoomingIn = true;
        moveCameraTo(new PointF(0.5f, 0.5f), 1.0f);
    }

    /**
     * Keeps the document point under (viewX, viewY) fixed. It maps that point before and after the
     * zoom change and shifts the centre by the difference. Centre clamping can still move it near
     * the edges.
     */
    private void zoomCameraAtViewCenter(float newZoom, float viewX, float viewY) {
        PointF docP0 = viewPointToDocPoint(viewX, viewY);
        setDocZoom(newZoom);
        PointF docP1 = viewPointToDocPoint(viewX, viewY);
        PointF newCenter = new PointF(docCenter.x + docP0.x - docP1.x, docCenter.y + docP0.y - docP1.y);
        moveCameraTo(newCenter, newZoom);
    }

    /**
     * The listener fires only when the clamped zoom actually changes.
     */
    private void setDocZoom(float newZoom) {
        // Clamp the zoom between the maximum and minimum allowed.
        newZoom = Math.min(zoomLevels[zoomLevels.length - 1], Math.max(zoomLevels[0], newZoom));
        if (docZoom != newZoom) {
            docZoom = newZoom;
            if (onZoomListener != null) {
                onZoomListener.onZoomChange(docZoom);
            }
        }
    }

    /**
     * Converts a view-pixel delta to document units by mapping two points. The camera moves the
     * opposite way, so the content follows the finger.
     */
    private void moveCameraByViewDelta(float dx, float dy) {
        PointF p0 = viewPointToDocPoint(0, 0);
        PointF p1 = viewPointToDocPoint(dx, dy);
        PointF docDelta = new PointF(p1.x - p0.x, p1.y - p0.y);
        moveCameraTo(new PointF(docCenter.x - docDelta.x, docCenter.y - docDelta.y), docZoom);
    }

    /**
     * Zoom is set first so later conversions use the new scale. The redraw is queued after both
     * are updated.
     */
    private void moveCameraTo(PointF newCenter, float newZoom) {
        setDocZoom(newZoom);
        docCenter = truncate(newCenter);
        invalidate();
    }

	/**
	 * Clamps each coordinate to the document bounds 0..1.
	 */
	private PointF truncate(PointF point) {
		return new PointF(Math.min(1.0f, Math.max(0.0f, point.x)),
				Math.min(1.0f, Math.max(0.0f, point.y)));
	}

	private RectF truncate(RectF rect) {
		return new RectF(Math.min(1.0f, Math.max(0.0f, rect.left)),
				Math.min(1.0f, Math.max(0.0f, rect.top)),
				Math.min(1.0f, Math.max(0.0f, rect.right)),
				Math.min(1.0f, Math.max(0.0f, rect.bottom)));
	}

    /**
     * Receives the clamped zoom after every change.
     */
    public interface OnZoomListener {
        void onZoomChange(float zoom);
    }

	public interface DocumentContentCallback {
		/**
		 * Requests the full document image. The image is handed back by calling
		 * setFullDocumentImage in this view.
		 * @param pixelWidth The requested width of the full image
		 * @param pixelHeight The requested height of the full image
		 */
		void loadFullDocumentImage(int pixelWidth, int pixelHeight);

		/**
		 * Requests a zoomed image of part of the document. The image is handed back by calling
		 * setZoomedDocumentImage in this view.
		 * @param docRect The document coordinate rect being requested. Top left region of the doc
		 *                is (0.0f, 0.0f) and bottom right is (1.0f, 1.0f).
		 * @param viewPixelWidth The display width of the requested document rect when it is rendered
		 * @param viewPixelHeight The display height of the requested document rect when it is rendered
		 * @param pixelWidth The requested width of the image
		 * @param pixelHeight The requested height of the image
		 */
		void loadZoomedDocumentImage(RectF docRect, int viewPixelWidth, int viewPixelHeight,
		                             int pixelWidth, int pixelHeight);
	}

}
