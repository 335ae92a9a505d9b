/*
 * An AdapterView that shows adapter items in a horizontal strip and scrolls it. Gestures and the
 * Scroller only move the target position m_NextX. onLayout turns the gap to m_CurrentX into a
 * shift, drops children that leave the view into a recycle queue, takes views from the adapter to
 * fill gaps on either side, and lays the children out edge to edge. m_LeftViewIndex and
 * m_RightViewIndex bracket the adapter range held as children. Key presses and taps move
 * m_SelectedPos, which is a child index.
 */
package com.callalia.remotr.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter m_Adapter;
	/**
	 * Adapter position just before the first child, so the first child is item m_LeftViewIndex+1.
	 * The value is -1 while item 0 is the first child.
	 */
	private int m_LeftViewIndex = -1;
	/**
	 * Next adapter position to add on the right, one past the last child.
	 */
	private int m_RightViewIndex = 0;
	/**
	 * Scroll position applied by the last layout. m_NextX is the target, and their difference is
	 * how far onLayout shifts the children.
	 */
	private int m_CurrentX;
	private int m_NextX;
	/**
	 * Largest allowed scroll position. It stays Integer.MAX_VALUE until the last adapter item has
	 * been laid out.
	 */
	private int m_MaxX = Integer.MAX_VALUE;
	/**
	 * Left edge of the first child relative to the view, zero or negative.
	 */
	private int m_DisplayOffset = 0;
	private Scroller m_Scroller;
	private GestureDetector m_GestureDetector;
	/**
	 * Children removed during layout are offered here and later polled as the convertView for
	 * getView, which is null when the queue is empty.
	 */
	private final Queue<View> m_RemovedViewQueue = new LinkedList<View>();
	private volatile OnItemSelectedListener m_OnItemSelected;
	private volatile OnItemClickListener m_OnItemClicked;
	private volatile OnItemLongClickListener m_OnItemLongClicked;
	private boolean m_DataChanged = false;
	/**
	 * Index among the current children, not an adapter position. The adapter position is
	 * m_LeftViewIndex+1+m_SelectedPos.
	 */
	private int m_SelectedPos = 0;
	private View m_oldView = null;

	/**
	 * Posted while a fling is running so that onLayout runs again and reads the next Scroller
	 * position.
	 */
	private final Runnable requestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	private final DataSetObserver m_AdapterDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only flags the change under the view's lock. onLayout then rebuilds the children
			// while keeping the scroll position.
			synchronized (HorizontalListView.this) {
				m_DataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// An invalidated data set resets scrolling to the start and removes all children.
			reset();
			invalidate();
			requestLayout();
		}
	};

	@Override
	public void setSelection(int position) {
		// Always selects the child at the current selected position, if one is laid out there.
		View newSelectedChild = this.getChildAt(this.m_SelectedPos);

		if (this.m_oldView != null) {
			this.m_oldView.setSelected(false);
		}
		this.m_oldView = newSelectedChild;
		if (newSelectedChild != null) {
			newSelectedChild.setSelected(true);
		}

	}

	public HorizontalListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}

	/**
	 * Called from the constructor, from reset, and from the data-change path in onLayout. It
	 * replaces the Scroller and the GestureDetector with fresh ones.
	 */
	private synchronized void initView() {
		this.m_LeftViewIndex = -1;
		this.m_RightViewIndex = 0;
		this.m_DisplayOffset = 0;
		this.m_CurrentX = 0;
		this.m_NextX = 0;
		this.m_MaxX = Integer.MAX_VALUE;
		this.m_Scroller = new Scroller(this.getContext());
		this.m_GestureDetector = new GestureDetector(this.getContext(),
				this.gestureListener);
		this.setFocusable(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		View curView;
		if (isEnabled()) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_ENTER) {

				curView = getChildAt(m_SelectedPos);
				if (m_OnItemClicked != null) {
					// Reports the adapter position of the selected child, not its child index.
					this.m_OnItemClicked.onItemClick(this, curView,
							this.m_LeftViewIndex + 1 + this.m_SelectedPos,
							m_Adapter.getItemId(m_LeftViewIndex + 1
									+ m_SelectedPos));
				}
				playSoundEffect(SoundEffectConstants.CLICK);
				return true;

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				m_SelectedPos--;
				if (m_SelectedPos < 0) {
					// Wraps by the adapter count, not the child count. With 10 items and 4
					// children, moving left from 0 gives 9; getChildAt(9) is null, so setSelection
					// only clears the previous highlight.
					m_SelectedPos = m_Adapter.getCount() - 1;
				}

				playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
				setSelection(m_SelectedPos);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				m_SelectedPos++;
				if (m_SelectedPos > m_Adapter.getCount() - 1) {
					m_SelectedPos = 0;
				}

				playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				setSelection(m_SelectedPos);
				return true;
			}
		}
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * 重置
	 */
	private synchronized void reset() {
		this.initView();
		this.removeAllViewsInLayout();
		this.requestLayout();
	}

	/**
	 * 添加view
	 * 
	 * @param child
	 * @param viewPos
	 */
	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}

		// Adding with addViewInLayout and a true flag keeps the add from requesting another layout
		// while onLayout is running. A viewPos of -1 appends and 0 prepends.
		this.addViewInLayout(child, viewPos, params, true);
		// Children are measured with the view's own size as an upper bound.
		child.measure(
				MeasureSpec.makeMeasureSpec(this.getWidth(),
						MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(this.getHeight(),
						MeasureSpec.AT_MOST));
	}

	@Override
	protected synchronized void onLayout(final boolean changed, int left,
			int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (this.m_Adapter == null) {
			return;
		}

		if (this.m_DataChanged) {
			final int oldCurrentX = this.m_CurrentX;
			this.initView();
			this.removeAllViewsInLayout();
			// All children are rebuilt from item 0 while the old scroll position is kept as the
			// target. The first pass then shifts them left by the old m_CurrentX.
			this.m_NextX = oldCurrentX;
			this.m_DataChanged = false;
		}

		if (this.m_Scroller.computeScrollOffset()) {
			this.m_NextX = this.m_Scroller.getCurrX();
		}

		// Clamps the target to [0, m_MaxX] and stops any fling that reaches either end.
		if (this.m_NextX <= 0) {
			this.m_NextX = 0;
			this.m_Scroller.forceFinished(true);
		}
		if (this.m_NextX >= this.m_MaxX) {
			this.m_NextX = this.m_MaxX;
			this.m_Scroller.forceFinished(true);
		}

		// Negative when scrolling forward. For example, m_CurrentX 100 and m_NextX 130 give dx
		// -30, which moves every child 30 px left.
		int dx = this.m_CurrentX - this.m_NextX;

		View leftChild = this.getChildAt(0);
		// Leading children whose right edge would be at or left of 0 are recycled. Their width is
		// added to m_DisplayOffset so the remaining children keep their place.
		while (leftChild != null && leftChild.getRight() + dx <= 0) {
			this.m_DisplayOffset += leftChild.getMeasuredWidth();
			this.m_RemovedViewQueue.offer(leftChild);
			this.removeViewInLayout(leftChild);
			this.m_LeftViewIndex++;
			leftChild = this.getChildAt(0);

		}

		View child = this.getChildAt(this.getChildCount() - 1);
		// Trailing children that would start at or beyond the right edge are recycled, and
		// m_RightViewIndex steps back for each one.
		while (child != null && child.getLeft() + dx >= this.getWidth()) {
			this.m_RemovedViewQueue.offer(child);
			this.removeViewInLayout(child);
			this.m_RightViewIndex--;
			child = this.getChildAt(this.getChildCount() - 1);
		}

		// 得到最后一个子View
		int itemPos = this.m_RightViewIndex;
		child = this.getChildAt(this.getChildCount() - 1);
		int fillLeft = 0;
		if (child != null) {
			fillLeft = child.getRight();
		}

		// Appends items while the shifted right edge leaves a gap and items remain.
		while (fillLeft + dx < this.getWidth()
				&& this.m_RightViewIndex < this.m_Adapter.getCount()) {
			child = this.m_Adapter.getView(this.m_RightViewIndex++,
					this.m_RemovedViewQueue.poll(), this);
			this.addAndMeasureChild(child, -1);
			fillLeft += child.getMeasuredWidth();
			// When the last item is added, content end in scroll coordinates is m_CurrentX +
			// fillLeft. For example, three 200 px items in a 480 px view from position 0 give
			// m_MaxX 120. Content narrower than the view gives a negative value, which is clamped
			// to 0.
			if ((this.m_Adapter.getCount() - 1) == itemPos) {
				// 最后一个有可能不足一屏
				this.m_MaxX = this.m_CurrentX + fillLeft - this.getWidth();
			}

			if (this.m_MaxX < 0) {
				this.m_MaxX = 0;
			}
			++itemPos;
		}
		// add offLeft if any

		child = this.getChildAt(0);
		int fillRight = 0;
		if (child != null) {
			fillRight = child.getLeft();
		}

		// Prepends earlier items while a gap shows at the left. m_DisplayOffset moves left by each
		// added width.
		while ((fillRight + dx) > 0 && this.m_LeftViewIndex >= 0) {
			child = this.m_Adapter.getView(this.m_LeftViewIndex--,
					this.m_RemovedViewQueue.poll(), this);
			this.addAndMeasureChild(child, 0);
			fillRight -= child.getMeasuredWidth();
			this.m_DisplayOffset -= child.getMeasuredWidth();
		}

		// 设置位置
		if (this.getChildCount() > 0) {
			// Applies the shift once, then places the children side by side from the new offset,
			// top-aligned.
			this.m_DisplayOffset += dx;
			int offsetLeft = this.m_DisplayOffset;
			for (int i = 0; i < this.getChildCount(); i++) {
				child = this.getChildAt(i);
				final int childWidth = child.getMeasuredWidth();
				child.layout(offsetLeft, 0, offsetLeft + childWidth,
						child.getMeasuredHeight());
				offsetLeft += childWidth;
			}
		}

		this.m_CurrentX = this.m_NextX;

		if (!this.m_Scroller.isFinished()) {
			// Keeps re-running layout each frame until the fling finishes.
			this.post(this.requestLayoutRunnable);
		}

	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(final MotionEvent e) {
			// Stops a running fling on touch. Returning true lets the detector go on to report
			// scrolls and flings.
			HorizontalListView.this.m_Scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {
			synchronized (HorizontalListView.this) {
				// Velocity is negated because a finger moving right scrolls back toward position
				// 0. The fling is bounded by [0, m_MaxX].
				HorizontalListView.this.m_Scroller.fling(
						HorizontalListView.this.m_NextX, 0, (int) -velocityX, 0,
						0, HorizontalListView.this.m_MaxX, 0, 0);
			}
			HorizontalListView.this.requestLayout();
			if (e1 != null && e2 != null) {
				float flingDistanceX = e2.getX() - e1.getX();
				float density = Resources.getSystem().getDisplayMetrics().density;
				// A fling that moves less than 20 dp horizontally is also handled as a tap at its
				// end. For example, 30 px at density 2 is 15 dp.
				if (Math.abs(flingDistanceX) / density < 20) {
					this.onSingleTapUp(e2);
				}
			}

			return false;
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			synchronized (HorizontalListView.this) {
				// distanceX is positive when the finger moves left, which advances the scroll
				// position.
				HorizontalListView.this.m_NextX += (int) distanceX;
			}
			HorizontalListView.this.requestLayout();

			return false;
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {

			// Hit-tests in screen coordinates against the raw touch point, and the first child
			// that contains it wins. m_SelectedPos is updated without calling setSelection, so the
			// highlight is not moved here.
			for (int i = 0; i < HorizontalListView.this.getChildCount(); i++) {
				View child = getChildAt(i);

				boolean hitRect = false;// 是否在可见区域
				Rect rect = new Rect();
				int[] absPos = new int[2];
				child.getLocationOnScreen(absPos);// 获取Data在屏幕中的绝对坐标
				rect.set(absPos[0], absPos[1], absPos[0] + child.getWidth(),
						absPos[1] + child.getHeight());// 设置有效焦点矩形
				hitRect = rect.contains((int) e.getRawX(), (int) e.getRawY());// 是否在Data可见焦点区域内
				if (hitRect) {
					m_SelectedPos = i;
					if (HorizontalListView.this.m_OnItemClicked != null) {
						HorizontalListView.this.m_OnItemClicked.onItemClick(
								HorizontalListView.this, child,
								HorizontalListView.this.m_LeftViewIndex + 1
										+ i,
								HorizontalListView.this.m_Adapter.getItemId(
										HorizontalListView.this.m_LeftViewIndex
												+ 1 + i));
					}
					if (HorizontalListView.this.m_OnItemSelected != null) {
						HorizontalListView.this.m_OnItemSelected
								.onItemSelected(HorizontalListView.this, child,
										HorizontalListView.this.m_LeftViewIndex
												+ 1 + i,
										HorizontalListView.this.m_Adapter
												.getItemId(HorizontalListView.this.m_LeftViewIndex
														+ 1 + i));
					}

					playSoundEffect(SoundEffectConstants.CLICK);
					break;
				}

			}
			return true;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			int childcount = getChildCount();
			for (int i = 0; i < childcount; i++) {
				View child = getChildAt(i);

				boolean hitRect = false;// 是否在可见区域
				Rect rect = new Rect();
				int[] absPos = new int[2];
				child.getLocationOnScreen(absPos);// 获取Data在屏幕中的绝对坐标
				rect.set(absPos[0], absPos[1], absPos[0] + child.getWidth(),
						absPos[1] + child.getHeight());// 设置有效焦点矩形
				hitRect = rect.contains((int) e.getRawX(), (int) e.getRawY());// 是否在Data可见焦点区域内
				if (hitRect) {
					m_SelectedPos = i;
					if (HorizontalListView.this.m_OnItemLongClicked != null) {
						HorizontalListView.this.m_OnItemLongClicked
								.onItemLongClick(HorizontalListView.this,
										child, HorizontalListView.this.m_LeftViewIndex
												+ 1 + i, HorizontalListView.this.m_Adapter
												.getItemId(i
														+ HorizontalListView.this.m_LeftViewIndex
														+ 1));
					}
					playSoundEffect(SoundEffectConstants.CLICK);
					break;
				}

			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Children see the event first. The gesture detector gets every event whatever the
		// children return.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= this.m_GestureDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	public void setOnItemSelectedListener(
			final android.widget.AdapterView.OnItemSelectedListener listener) {
		this.m_OnItemSelected = listener;
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		this.m_OnItemClicked = listener;
	}

	@Override
	public void setOnItemLongClickListener(
			final OnItemLongClickListener listener) {
		this.m_OnItemLongClicked = listener;
	}

	/**
	 * @return the Adapter attached with this view
	 */
	@Override
	public ListAdapter getAdapter() {
		return m_Adapter;
	}

	@Override
	public View getSelectedView() {
		// Uses the child index, so it returns null when that child is not laid out.
		return getChildAt(m_SelectedPos);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		if (this.m_Adapter != null) {
			// Detaches the observer from any previous adapter. The new adapter must be non-null
			// because the observer is registered on it.
			this.m_Adapter.unregisterDataSetObserver(this.m_AdapterDataObserver);
		}
		this.m_Adapter = adapter;
		this.m_Adapter.registerDataSetObserver(this.m_AdapterDataObserver);
		this.reset();
	}

	/**
	 * @return true如果 views可见
	 */
	public final boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * 显示列表
	 */
	public final void show() {
		// Does nothing while a view animation is attached. Otherwise the strip becomes visible,
		// takes focus and slides down from its own height above over 500 ms.
		if (getAnimation() == null) {
			setVisibility(View.VISIBLE);
			requestFocus();
			TranslateAnimation anim = new TranslateAnimation(0, 0, -getHeight(), 0);
			anim.setDuration(500);
			startAnimation(anim);
		}
	}

	/**
	 * 隐藏视图
	 */
	public final void hide() {
		if (getAnimation() == null) {
			// Slides up by its own height. The view becomes GONE only when the animation ends.
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -getHeight());
			anim.setDuration(500);
			anim.setAnimationListener(new TranslateAnimation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					setVisibility(View.GONE);
				}

			});
			startAnimation(anim);
		}
	}
}
