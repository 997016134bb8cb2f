/*
 * Displays a stream of bitmaps on a SurfaceView. Callers hand each new frame to updateImage, which
 * takes ownership of it, recycles the frame it replaces, and redraws at once. drawImage runs only
 * between surfaceCreated and surfaceDestroyed, and it uses the size recorded by surfaceChanged.
 * Each frame is scaled into a rectangle chosen by the display mode. An FPS badge, shown only when
 * PublicConstant.DEBUGABLE is set, and a timestamp can be drawn over the frame.
 */
package com.priviren.xcloud.dragoneye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.priviren.xcloud.constant.PublicConstant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DragonEyeVideoView extends SurfaceView implements SurfaceHolder.Callback {

	  /**
	   * Records the new surface size and redraws the current frame at that size; passing
	   * curDrawBmp back into updateImage does not recycle it because it is the same object.
	   */
	  @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	        dispWidth = width;
	        dispHeight = height;
	        updateImage(curDrawBmp);
	    }

	    @Override
	    public void surfaceCreated(SurfaceHolder holder) {
	        surfaceDone = true;
	    }

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	        surfaceDone = false;
	    }

    private SurfaceHolder mSurfaceHolder;

    private DisplayMode displayMode = DisplayMode.MODE_BEST_FIT;

    private boolean isShowFPS;
    private boolean isShowTime = false;
    /**
     * Set by the holder callbacks; drawImage returns early while it is false, because no canvas
     * can be locked before creation or after destruction.
     */
    private boolean surfaceDone;

    private Paint paint;
    private int dispWidth;
    private int dispHeight;
    /**
     * The frame now shown; this view owns it and recycles it when a different bitmap replaces it.
     */
    private Bitmap curDrawBmp;
    /**
     * Text offsets from the frame's top-right corner; zero means not yet measured, so they are
     * computed once from the first timestamp drawn and then kept.
     */
    private int drawTimeOffsetX = 0;
    private int drawTimeOffsetY = 0;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
    private String curTimeStr = "";
    /**
     * Passed straight to Date, which reads it as milliseconds since the epoch.
     */
    private long curTimeSecondsAbs = 0;
    private Rect timeStrRect = new Rect();
    private Rect destRect;
    private PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

    /**
     * Frames drawn since fpsTimeStart; turned into the FPS text once at least 1000 ms have passed.
     */
    private int frameCounter = 0;

    private long fpsTimeStart;
    private Bitmap ovl;
    private String fpsTxt;
    private Paint overlayPaint;
    private int ovlHeight;
    private int ovlWidth;

    /**
     * Bit flags: bit value 1 puts the overlay at the top (otherwise bottom), and bit value 8 puts
     * it at the left (otherwise right); e.g. 12 = 8|4 gives lower left.
     */
    private int ovlPos = OVL_POSITION_LOWER_LEFT;
    Canvas canvas = null;
	public DragonEyeVideoView(Context context) {
		super(context);
		init(context);
	}

	public DragonEyeVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public DragonEyeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);

		// Registers this view for surface lifecycle events, which drive surfaceDone, dispWidth and
		// dispHeight.
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);

		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Align.LEFT);
		overlayPaint.setTextSize(20);
		overlayPaint.setTypeface(Typeface.DEFAULT);
	}

    /**
     * A null bitmap is ignored and the old frame stays. Passing a new bitmap recycles the previous
     * one, so a caller must not reuse a bitmap after handing over its replacement.
     */
    public void updateImage(Bitmap bmp) {
        if (bmp != null) {
            if (curDrawBmp != null && curDrawBmp != bmp && !curDrawBmp.isRecycled()) {
                curDrawBmp.recycle();
            }
            curDrawBmp = bmp;
            drawImage();
        }
    }

    public void drawImage() {

        if (!surfaceDone || curDrawBmp == null) {
            return;
        }
        
        try {
        	// lockCanvas may return null, for example while the surface is not ready; in that case
        	// nothing is drawn or posted.
        	canvas = mSurfaceHolder.lockCanvas();
        	if( canvas != null){
        		synchronized (mSurfaceHolder) {
        			
        			// Recomputed every frame, so changes to the display mode or surface size take
        			// effect on the next draw.
        			destRect = destRect(curDrawBmp.getWidth(), curDrawBmp.getHeight(), dispWidth, dispHeight);
        			
        			if (curDrawBmp != null && (!curDrawBmp.isRecycled())){
        				canvas.drawBitmap(curDrawBmp, null, destRect, paint);
        			}
        			
        			if (PublicConstant.DEBUGABLE) {
        				if (isShowFPS) {
        					paint.setXfermode(porterDuffXfermode);
        					if (ovl != null) {
        						// Anchors the overlay to a corner of the scaled frame; e.g. for
        						// UPPER_RIGHT (3) with destRect (240,0,1680,1080) and a
        						// 60-pixel-wide overlay, it is drawn at x=1620, y=0.
        						ovlHeight = ((ovlPos & 1) == 1) ? destRect.top : destRect.bottom - ovl.getHeight();
        						ovlWidth = ((ovlPos & 8) == 8) ? destRect.left : destRect.right - ovl.getWidth();
        						canvas.drawBitmap(ovl, ovlWidth, ovlHeight, null);
        					}
        					paint.setXfermode(null);
        					frameCounter++;
        					// fpsTimeStart starts at 0, so the very first frame builds a "1fps"
        					// overlay; after that the badge shows the previous second's count and
        					// is rebuilt about once a second.
        					if ((System.currentTimeMillis() - fpsTimeStart) >= 1000) {
        						fpsTxt = String.valueOf(frameCounter) + "fps";
        						frameCounter = 0;
        						fpsTimeStart = System.currentTimeMillis();
        						ovl = makeFpsOverlay(overlayPaint, fpsTxt);
        					}
        				}
        			}
        			
        			if (isShowTime) {
        				curTimeStr = sdf.format(new Date(curTimeSecondsAbs));
        				paint.setColor(Color.WHITE);
        				paint.setTextAlign(Align.LEFT);
        				paint.setTextSize(25);
        				paint.setTypeface(Typeface.DEFAULT);
        				paint.getTextBounds(curTimeStr, 0, curTimeStr.length(), timeStrRect);
        				// With a text width of 200 pixels the offset becomes 220, so the time sits
        				// 20 pixels inside the right edge of the frame.
        				if (drawTimeOffsetX == 0) {
        					drawTimeOffsetX = timeStrRect.width() + 20;
        				}
        				if (drawTimeOffsetY == 0) {
        					drawTimeOffsetY = timeStrRect.height() + 10;
        				}
        				canvas.drawText(curTimeStr, destRect.right - drawTimeOffsetX, destRect.top + drawTimeOffsetY, paint);
        			}
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if( canvas != null ){
				// Posting in finally keeps the surface unlocked even if drawing throws; an
				// unreleased lock would block every later lockCanvas call.
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

    public enum DisplayMode {
        /**
         * 原始大小显示
         */
        MODE_STANDARD,

        /**
         * 最接近的大小
         */
        MODE_BEST_FIT,

        /**
         * 全屏显示
         */
        MODE_FULLSCREEN;
    };

    /**
     * MODE_STANDARD centres the bitmap at its own size, so it may be cropped. MODE_BEST_FIT keeps
     * the aspect ratio; for example, 640x480 on 1920x1080 first tries 1920x1440, which is too
     * tall, so it becomes 1440x1080 at (240,0,1680,1080). Fullscreen and any other mode stretch to
     * the whole canvas.
     */
    private Rect destRect(int bmw, int bmh, int canvasWidth, int canvasHeight) {
        int tempx;
        int tempy;
        Rect rect;
        switch (displayMode) {
            case MODE_STANDARD:
                tempx = (canvasWidth / 2) - (bmw / 2);
                tempy = (canvasHeight / 2) - (bmh / 2);
                rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
                break;
            case MODE_BEST_FIT:
                // The width is fitted first and falls back to fitting the height; e.g. 640x480 on
                // 1080x1920 gives 1080x810 centred at y=555.
                float bmasp = (float) bmw / (float) bmh;
                bmw = canvasWidth;
                bmh = (int) (canvasWidth / bmasp);
                if (bmh > canvasHeight) {
                    bmh = canvasHeight;
                    bmw = (int) (canvasHeight * bmasp);
                }
                tempx = (canvasWidth / 2) - (bmw / 2);
                tempy = (canvasHeight / 2) - (bmh / 2);
                rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
                break;
            case MODE_FULLSCREEN:
                rect = new Rect(0, 0, canvasWidth, canvasHeight);
                break;
            default:
                rect = new Rect(0, 0, canvasWidth, canvasHeight);
        }
        return rect;
    }

    /**
     * Builds a badge 2 pixels larger than the measured text bounds, with white text on a black
     * fill; it leaves the paint's colour set to white.
     */
    private Bitmap makeFpsOverlay(Paint p, String text) {
        Rect b = new Rect();
        p.getTextBounds(text, 0, text.length(), b);
        int bwidth = b.width() + 2;
        int bheight = b.height() + 2;
        Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        p.setColor(Color.BLACK);
        c.drawRect(0, 0, bwidth, bheight, p);
        p.setColor(Color.WHITE);
        // -b.left+1 moves the first glyph to x=1, and subtracting half of (ascent+descent) from
        // the centre line places the baseline so the text is vertically centred.
        c.drawText(text, -b.left + 1, (bheight / 2) - ((p.ascent() + p.descent()) / 2) + 1, p);
        return bm;
    }

    public boolean isShowFPS() {
        return isShowFPS;
    }

    public void setShowFPS(boolean isShowFPS) {
        this.isShowFPS = isShowFPS;
    }

    public boolean isShowTime() {
        return isShowTime;
    }

    public void setShowTime(boolean isShowTime) {
        this.isShowTime = isShowTime;
    }

    public long getCurTimeSecondsAbs() {
        return curTimeSecondsAbs;
    }

    public void setCurTimeSecondsAbs(long curTimeSecondsAbs) {
        this.curTimeSecondsAbs = curTimeSecondsAbs;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Not redrawn here; the new mode applies on the next drawImage call.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * 左上角
     */
    public final static int OVL_POSITION_UPPER_LEFT = 9;

    /**
     * 左下角
     */
    public final static int OVL_POSITION_LOWER_LEFT = 12;

    /**
     * 右下角
     */
    public final static int OVL_POSITION_LOWER_RIGHT = 6;

    /**
     * 右上角
     */
    public final static int OVL_POSITION_UPPER_RIGHT = 3;

}
