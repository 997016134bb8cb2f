/*
 * Draws a circular speed meter: a background bitmap, a progress bitmap clipped to a pie sector
 * running from 135° to the current angle, a pointer bitmap rotated to that angle, and the speed
 * number with its unit text below it. setSpeed maps a byte count through a piecewise-linear scale
 * (getDegreeBySpeed) onto 135°–405°, then setDegree either stores the angle and invalidates at
 * once, or starts a background thread. That thread moves animDegree toward the target every 20 ms
 * and calls postInvalidate. onDraw reads animDegree while isPlaying is true and degree otherwise,
 * so degree, animDegree and isPlaying are shared between the UI thread and the animation thread.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.util.FileUtil;

import java.lang.reflect.Method;

/**
 * 自定义实时速度仪表盘<br>
 */
public class XCircleNetSpeedMeterView extends ImageView {
	// 绘制文字属性
	private int textSpeedColor = Color.rgb(0xff, 0x5c, 0x2e);// 默认橙色
	/**
	 * Used directly as the Paint text size in pixels; the constructor replaces it with the styled
	 * attribute's dimension when that attribute is set.
	 */
	private int textSpeedSize = 50;// 默认50号字体
	private int textUnitColor = Color.rgb(0x66, 0x66, 0x66);// 默认灰色
	private int textUnitSize = 20;// 默认20号字体
	private int textPadding = 10;// 文字间距

	/**
	 * 背景图片
	 */
	private Bitmap bmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.meter_background);
	/**
	 * 前景当前进度图
	 */
	private Bitmap bmpProgress = BitmapFactory.decodeResource(getResources(), R.drawable.meter_progress);
	/**
	 * 指示针图
	 */
	private Bitmap bmpPointer = BitmapFactory.decodeResource(getResources(), R.drawable.meter_pointer);
	/**
	 * 当前网速
	 */
	private long speed = 0;

	// 绘制成员
	private Matrix matrix = new Matrix();// 绘制矩阵

	/**
	 * Square from the origin with side min(width, height); both the background and progress
	 * bitmaps are stretched into it.
	 */
	private Rect dstRect = new Rect();// 绘制区域矩阵
	private Rect bounds = new Rect();// 测量文字矩阵
	private Paint paint = new Paint();// 笔刷
	private PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);// 抗锯齿标签
	/**
	 * Rebuilt by getSector on every draw and used as the clip for the progress bitmap.
	 */
	private Path sectorPath = new Path();

	// 刻度区间，单位byte
	private static final long CONVERT_SPEED_0 = 0;
	/**
	 * Scale thresholds in bytes; getDegreeBySpeed maps each band between neighbouring thresholds
	 * linearly onto its own slice of the dial.
	 */
	private static final long CONVERT_SPEED_128KB = 128 * 1024;
	private static final long CONVERT_SPEED_512KB = 512 * 1024;
	private static final long CONVERT_SPEED_1M = 1024 * 1024;
	private static final long CONVERT_SPEED_4M = 4 * 1024 * 1024;
	private static final long CONVERT_SPEED_8M = 8 * 1024 * 1024;
	private static final long CONVERT_SPEED_10M = 10 * 1024 * 1024;
	private static final long CONVERT_SPEED_20M = 20 * 1024 * 1024;
	/**
	 * Canvas angles run clockwise from the positive x axis with y pointing down, so the dial
	 * sweeps 270° from lower-left (135°) to lower-right (405°, the same direction as 45°).
	 */
	private static final int DEGREE_START = 135; // 起始刻度
	private static final int DEGREE_END = 405; // 结束刻度
	// 动画成员
	/**
	 * 动画执行时长<br />
	 * 此时长为限定时长，实际执行时间并非固定
	 */
	private int animDuration = ANIM_TIME_DEFAULT;
	/**
	 * The animation thread sleeps this long per step, so the default 500 ms gives 25 steps.
	 */
	private static final int ANIM_INTERVAL = 20;// 动画间隔
	/**
	 * 动画默认时长为500ms
	 */
	private static final int ANIM_TIME_DEFAULT = 500;

	/**
	 * Set by palyAnim before the thread starts and cleared by the thread on exit or by stopAnim;
	 * onDraw switches between animDegree and degree on it.
	 */
	private boolean isPlaying = false;// 动画状态
	private Thread animThread;// 动画处理线程

	/**
	 * Read by the animation thread when it starts; setDegree writes it after resetAnim and before
	 * palyAnim.
	 */
	private int animTime = ANIM_TIME_DEFAULT;// 动画时长
	/**
	 * Starts at a value other than 135 so the constructor's setDegree(135, false, 0) passes the
	 * inequality check and sets the starting angle.
	 */
	private int degree = 10;// 对应实时角度
	/**
	 * Float so that fractional steps such as 2.4° accumulate; onDraw truncates it to int.
	 */
	private float animDegree;// 动画角度

	public XCircleNetSpeedMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Asks for software layer rendering so the clipPath in onDraw is drawn by the software
		// renderer; getMethod throws when the method is absent, and the catch lets the view still
		// build.
		try {
			//抗锯齿
			Method setLayerTypeMethod = View.class.getMethod("setLayerType", int.class, Paint.class);
			if (setLayerTypeMethod != null) {
				// Same value as View.LAYER_TYPE_SOFTWARE.
				int LAYER_TYPE_SOFTWARE = 1;
				setLayerTypeMethod.invoke(this, LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No animation is requested, so no thread is started while the view is being built.
		try {
			// 设置初始角度
			this.setDegree(135, false, 0);
			
			// 取出文字属性
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.XCircleNetSpeedMeterView);

			// Each read falls back to the current field value when the attribute is absent from
			// the XML.
			int nTextSpeedColor = ta.getColor(R.styleable.XCircleNetSpeedMeterView_textSpeedColor,
					this.textSpeedColor);
			// getDimension returns pixels already converted from dp/sp; the cast drops the
			// fraction.
			int nTextSpeedSize = (int) ta.getDimension(R.styleable.XCircleNetSpeedMeterView_textSpeedSize,
					this.textSpeedSize);

			int nTextUnitColor = ta.getColor(R.styleable.XCircleNetSpeedMeterView_textUnitColor, this.textUnitColor);
			int nTextUnitSize = (int) ta.getDimension(R.styleable.XCircleNetSpeedMeterView_textUnitSize,
					this.textUnitSize);

			int nTextPadding = (int) ta.getDimension(R.styleable.XCircleNetSpeedMeterView_textSpeedUnitPadding,
					this.textPadding);

			// Fields are assigned only after every read has succeeded, so a failing read leaves
			// all text settings at their defaults.
			this.textSpeedColor = nTextSpeedColor;
			this.textSpeedSize = nTextSpeedSize;

			this.textUnitColor = nTextUnitColor;
			this.textUnitSize = nTextUnitSize;

			this.textPadding = nTextPadding;

			ta.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawing is anchored at the top-left: a 300×400 view draws into a 300×300 square, leaving
		// the bottom 100 px empty.
		int contentWidth = this.getWidth();
		int contentHeight = this.getHeight();
		int contentLength = 0;

		// 修正宽高比
		if (contentWidth != contentHeight) {
			contentLength = Math.min(contentWidth, contentHeight);
			contentWidth = contentLength;
			contentHeight = contentLength;
		}

		// 定义需绘制区域
		dstRect.left = 0;
		dstRect.top = 0;
		dstRect.right = contentWidth;
		dstRect.bottom = contentHeight;

		// 打开抗锯齿
		paint.setAntiAlias(true);

		// 清空画布
		canvas.drawColor(Color.TRANSPARENT);

		// 抗锯齿
		canvas.setDrawFilter(paintFlagsDrawFilter);

		// 绘制背景，拉伸背景到指定区域
		canvas.drawBitmap(bmpBackground, null, dstRect, paint);

		// 绘制扇形进度图
		// 扇形路径
		canvas.save();
		// This local shadows the field so that the sector and the pointer in this frame use the
		// same angle.
		int degree = isPlaying ? (int) animDegree : this.degree;
		// The radius is half the square side, so the sector covers the whole stretched progress
		// bitmap up to the current angle.
		this.getSector(contentWidth * 0.5f, contentHeight * 0.5f, contentWidth * 0.5f, DEGREE_START, degree,
				sectorPath);
		canvas.clipPath(sectorPath);
		canvas.drawBitmap(bmpProgress, null, dstRect, paint);
		canvas.restore();

		// 绘制指针
		canvas.save();
		// The pointer is scaled first, with its top-left at the origin, then rotated about the
		// square's centre by the same angle the sector ends at.
		matrix.reset();
		// For example, a 300 px view and a 600 px wide pointer bitmap give a ratio of 0.5.
		float ratio = contentWidth / (float) bmpPointer.getWidth();// 根据当前控件和Bitmap尺寸计算缩放比率
		matrix.postScale(ratio, ratio);
		matrix.postRotate(degree, contentWidth * 0.5f, contentHeight * 0.5f);
		canvas.drawBitmap(bmpPointer, matrix, paint);
		canvas.restore();

		paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));// 设置白色

		// Index 0 is drawn as the number and index 1 as the unit.
		String[] unitArray = FileUtil.formateFileSizeUnitForResult(this.speed);

		// 网速
		String speed = unitArray[0];
		// 单位
		String unit = unitArray[1] + "/S";

		// 绘制网速文字
		paint.setColor(this.textSpeedColor);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(this.textSpeedSize);

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// 测量字体Bounds
		paint.getTextBounds(speed, 0, speed.length(), bounds);
		float speedWidth = bounds.width();
		// Horizontally centred using the measured ink width of the text.
		float speedX = (contentWidth - speedWidth) * 0.5f;
		// The baseline sits 24.88% of the height above the bottom, lifted by the font's bottom
		// extent; a 300 px square puts it at 225.36 − bottom.
		float speedY = contentHeight - contentHeight * 0.2488f - fontMetrics.bottom;
		// 绘制网速
		canvas.drawText(speed, speedX, speedY, paint);

		// Clears the bold typeface and the anti-alias flag, which is why onDraw sets anti-aliasing
		// again at the start of every frame.
		paint.reset();// 重置

		// 绘制单位文字
		paint.setColor(this.textUnitColor);
		paint.setTextSize(this.textUnitSize);

		fontMetrics = paint.getFontMetrics();
		float fontHeight = fontMetrics.descent - fontMetrics.ascent;// 字体高度

		// 测量字体Bounds
		paint.getTextBounds(unit, 0, unit.length(), bounds);
		float unitWidth = bounds.width();
		float unitX = (contentWidth - unitWidth) * 0.5f;
		// The unit baseline sits one unit-font line height plus textPadding below the speed
		// baseline.
		float unitY = speedY + fontHeight + this.textPadding;
		// 绘制单位
		canvas.drawText(unit, unitX, unitY, paint);
	}

	/**
	 * 绘制扇形
	 * 
	 * @param center_X
	 *            圆心点x
	 * @param center_Y
	 *            圆心点y
	 * @param r
	 *            半径
	 * @param startAngle
	 *            起始角度
	 * @param endAngle
	 *            结束角度
	 * @param out
	 *            输出路径
	 */
	private void getSector(float center_X, float center_Y, float r, int startAngle, int endAngle, Path out) {
		// 重置扇形
		out.reset();
		// 绘制扇形，作为蒙版
		// 添加圆心点
		out.moveTo(center_X, center_Y);
		// 添加起始半径
		out.lineTo((float) (center_X + r * Math.cos(startAngle * Math.PI / 180)),
				(float) (center_Y + r * Math.sin(startAngle * Math.PI / 180)));
		// 添加结束半径
		out.lineTo((float) (center_X + r * Math.cos(endAngle * Math.PI / 180)),
				(float) (center_Y + r * Math.sin(endAngle * Math.PI / 180)));
		// 关闭区域
		out.close();

		// 生成扇形绘制区域
		RectF oval = new RectF(center_X - r, center_Y - r, center_X + r, center_Y + r);
		// 添加扇形区域
		out.addArc(oval, startAngle, endAngle - startAngle);
	}

	/**
	 * 设置当前动画网速值
	 * 
	 * @param speed
	 */
	public void setSpeed(long speed) {
		// The speed is stored before the angle changes, so the next draw shows the new number.
		if (this.speed != speed) {
			this.speed = speed;
			// For example, 262144 bytes falls in the 128 KB–512 KB band: percent = 131072 / 393216
			// ≈ 0.333, giving 180 + 45 × 0.333 → 195.
			int degree = this.getDegreeBySpeed(speed);
			this.setDegree(degree, true, this.animDuration);
		}
	}

	/**
	 * 设置动画执行时间
	 * 
	 * @param duration
	 *            动画时长
	 * 
	 */
	public void setAnimDuration(int duration) {
		// Only setSpeed uses this value; both setProgress overloads use the 500 ms default.
		this.animDuration = duration;
	}

	/**
	 * 设置角度带动画
	 * 
	 * @param degree
	 *            角度
	 */
	public void setProgress(int degree) {
		// The value is used as an angle as-is; getDegreeBySpeed's 135–405 clamp does not apply
		// here.
		this.setDegree(degree, true, ANIM_TIME_DEFAULT);
	}

	/**
	 * 设置角度值
	 * 
	 * @param degree
	 *            角度
	 * @param anim
	 *            设置是否播放动画
	 */
	public void setProgress(int degree, boolean anim) {
		this.setDegree(degree, anim, ANIM_TIME_DEFAULT);

	}

	/**
	 * 设置角度值
	 * 
	 * @param degree
	 *            角度
	 * @param anim
	 *            设置是否播放动画
	 * @param animDuration
	 *            设置动画播放时长
	 */
	public void setDegree(int degree, boolean anim, int animDuration) {
		// An unchanged angle returns without redrawing or touching any running animation.
		if (degree != this.degree) {// 仅改变了当前角度
			if (anim) {
				if (isPlaying()) {
					// stopAnim interrupts and joins the old thread, so two threads never write
					// animDegree at once.
					this.stopAnim();
				}
				this.resetAnim();

				// 设置动画时长，非正值时使用默认的500ms
				this.animTime = animDuration <= 0 ? ANIM_TIME_DEFAULT : animDuration;
				// Must run before degree is updated: palyAnim captures the current degree as the
				// animation's starting angle.
				this.palyAnim(degree);

				this.degree = degree;
			} else {
				if (isPlaying()) {
					this.stopAnim();
				}
				this.degree = degree;
				// invalidate needs the UI thread, so non-animated calls must come from it.
				this.invalidate();
			}
		}
	}

	/**
	 * 当前动画是否处于播放状态
	 * 
	 * @return
	 */
	private boolean isPlaying() {
		return this.isPlaying;
	}

	/**
	 * 播放动画
	 * 
	 * @param targetDegree
	 *            当前实际进度角度
	 */
	private synchronized void palyAnim(final int targetDegree) {
		// Set before the thread starts so that a draw happening before its first step already
		// reads animDegree.
		isPlaying = true;
		final int preProgress = this.degree;
		animThread = new Thread() {

			@Override
			public void run() {
				int curDegree = preProgress;
				int diff = targetDegree - curDegree;
				// Rounds up: a 500 ms animation gives 25 steps and 510 ms gives 26.
				int times = (animTime / ANIM_INTERVAL) + (animTime % ANIM_INTERVAL != 0 ? 1 : 0);
				// Signed step; for example, 135→195 over 25 steps gives 2.4° per step.
				float step = (float) diff / ((float) times);

				if (step == 0) {
					step = diff / Math.abs(diff) * 1;
				}
				animDegree = curDegree;// 设置初始动画角度

				// The sleep budget; once it runs out, each further loop sleeps 0 ms until all the
				// angle has been covered.
				int pendingSleepTime = animTime;

				// Remaining angle magnitude; when less than one step is left, only that remainder
				// is added, so animDegree lands on the target rather than overshooting.
				float pendingDegree = Math.abs(diff);
				while (true) {
					try {
						if (pendingSleepTime < ANIM_INTERVAL) {
							sleep(pendingSleepTime);
							pendingSleepTime = 0;
						} else {
							sleep(ANIM_INTERVAL);
							pendingSleepTime -= ANIM_INTERVAL;
						}
					} catch (InterruptedException e) {
						// An interrupt comes from stopAnim, which has already cleared isPlaying,
						// so this redraw shows the stored degree.
						postInvalidate();// 刷新界面
						break;
					}
					// 判断是否还有未绘制进度
					if (pendingDegree < Math.abs(step)) {
						animDegree += ((step / Math.abs(step)) * pendingDegree);// step包含正负号
						break;
					} else {
						animDegree += step;
						pendingDegree -= Math.abs(step);
						// 刷新进度条
						postInvalidate();
					}
				}
				// After this, onDraw falls back to the degree field, which setDegree already set
				// to the target.
				isPlaying = false;
			};
		};
		animThread.start();
	}

	/**
	 * 停止动画
	 */
	private void stopAnim() {
		// Cleared first so that draws made while waiting show degree; join blocks the caller until
		// the thread has exited.
		isPlaying = false;
		if (animThread != null && animThread.isAlive()) {
			animThread.interrupt();
			try {
				animThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 重置动画
	 */
	private void resetAnim() {
		// 初始化默认时间
		this.animDegree = this.degree;
		this.animTime = ANIM_TIME_DEFAULT;
	}

	/**
	 * Piecewise-linear bands: 0–128 KB → 135–180, to 512 KB → 225, to 1 MB → 270, to 4 MB → 315,
	 * to 8 MB → 360, to 10 MB → 385, then 385–405, reaching 405 at 20 MB. A negative speed matches
	 * no band and leaves startDegree at 0, so the clamp returns 135.
	 */
	private int getDegreeBySpeed(long speed) {
		int degree;
		int startDegree = 0;
		int sizeDegree = 0;
		float percent = 0.0f;
		int result;
		float size = (float) speed;
		if (size >= CONVERT_SPEED_0 && size <= CONVERT_SPEED_128KB) {
			startDegree = 135;
			degree = 180;
			sizeDegree = degree - startDegree;
			percent = ((size - CONVERT_SPEED_0) / CONVERT_SPEED_128KB);
		} else if (size >= CONVERT_SPEED_128KB && size <= CONVERT_SPEED_512KB) {
			startDegree = 180;
			degree = 225;
			sizeDegree = degree - startDegree;
			percent = ((size - CONVERT_SPEED_128KB) / (CONVERT_SPEED_512KB - CONVERT_SPEED_128KB));
		} else if (size > CONVERT_SPEED_512KB && size <= CONVERT_SPEED_1M) {
			startDegree = 225;
			degree = 270;
			sizeDegree = degree - startDegree;
			percent = ((size - CONVERT_SPEED_512KB) / (CONVERT_SPEED_1M - CONVERT_SPEED_512KB));
		} else if (size > CONVERT_SPEED_1M && size <= CONVERT_SPEED_4M) {
			startDegree = 270;
			degree = 315;
			sizeDegree = degree - startDegree;
			percent = ((size - CONVERT_SPEED_1M) / (CONVERT_SPEED_4M - CONVERT_SPEED_1M));
		} else if (size > CONVERT_SPEED_4M && size <= CONVERT_SPEED_8M) {
			startDegree = 315;
			degree = 360;
			sizeDegree = degree - startDegree;
			percent = ((size - CONVERT_SPEED_4M) / (CONVERT_SPEED_8M - CONVERT_SPEED_4M));
		} else if (size > CONVERT_SPEED_8M && size <= CONVERT_SPEED_10M) {
			startDegree = 360;
			degree = 385;
			sizeDegree = degree - startDegree;
			percent = ((size - CONVERT_SPEED_8M) / (CONVERT_SPEED_10M - CONVERT_SPEED_8M));
		} else if (size > CONVERT_SPEED_10M) {
			startDegree = 385;
			degree = 405;
			sizeDegree = degree - startDegree;
			percent = ((size - CONVERT_SPEED_10M) / (CONVERT_SPEED_10M));
		}
		// The cast truncates; results outside 135–405 are clamped below.
		result = (int) (startDegree + (sizeDegree * percent));
		if (result < DEGREE_START) {
			result = DEGREE_START;
		}
		if (result > DEGREE_END) {
			result = DEGREE_END;
		}
		return result;
	}

}
