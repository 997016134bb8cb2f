/*
 * Shows a grouped adapter in a GridView by wrapping it. WrapperAdapter flattens the groups into
 * grid positions of four kinds (header cell, header filler, item, item filler) and maps each
 * position back to its group and adapter index. The grid only sees the wrapper, and this class
 * translates clicks, long clicks and setSelection between wrapper and adapter positions. After the
 * children are drawn, dispatchDraw draws a detached header for the top group and records where it
 * is. dispatchTouchEvent uses that record to turn taps on it into header clicks. The column count
 * is taken when the adapter is set and rebuilt in onMeasure whenever measuring changes it.
 */
package com.priviren.xcloud.thirdparty.stickygridheaders;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.priviren.xcloud.R;

/**
 * 带分组头部的GridView<br>
 * With a StickyGridHeadersBaseAdapter each group starts on a new row with its header across the
 * whole width; the last row of a group is filled up with empty cells. While headers are sticky,
 * the header of the group at the top stays pinned there until the next header pushes it away.
 * Item click, long click and setSelection use the adapter's own item positions; a tap on a header
 * goes to the OnHeaderClickListener with the group index as id and the point inside the header.
 */
public class StickyGridHeadersGridView extends GridView {

	public interface OnHeaderClickListener {
		/**
		 * view: the header view; id: the group index; x, y: the tap inside the header view
		 */
		public void onHeaderClick(AdapterView<?> parent, View view, long id, float x, float y);
	}

	/**
	 * Kinds of wrapper positions, as stored in WrapperAdapter.types.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_HEADER_FILLER = 2;
	private static final int TYPE_ITEM_FILLER = 3;

	private WrapperAdapter wrapperAdapter;
	private boolean areHeadersSticky = true;
	private OnHeaderClickListener onHeaderClickListener;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;
	/**
	 * Pixels a finger may move before a touch on the pinned header stops counting as a tap.
	 */
	private int touchSlop;
	/** Last touch in grid coordinates, for the point passed with a header click. */
	private float lastTouchX, lastTouchY;

	/** Pinned header: its view, group, top offset and height; group -1 when none is drawn. */
	private View stickyHeaderView;
	private int stickyHeaderGroup = -1;
	private int stickyHeaderTop;
	/**
	 * True while the current touch began on the pinned header and has not moved beyond touchSlop.
	 */
	private boolean isStickyTouch = false;
	private float stickyDownX, stickyDownY;

	public StickyGridHeadersGridView(Context context) {
		super(context);
		init(context, null);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StickyGridHeadersGridView);
			areHeadersSticky = array.getBoolean(R.styleable.StickyGridHeadersGridView_areHeadersSticky, true);
			array.recycle();
		}
		// Header cells sit in the first column and draw across the whole row.
		setClipChildren(false);
		// The grid's own listener always points here; the public setter only stores the caller's
		// listener, which receives adapter positions.
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onWrappedItemClick(view, position, id);
			}
		});
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (wrapperAdapter == null) {
					// Without the wrapper, positions pass through unchanged.
					return onItemLongClickListener != null
							&& onItemLongClickListener.onItemLongClick(parent, view, position, id);
				}
				// Header and filler positions return false, so no long click is reported for them.
				if (onItemLongClickListener != null && wrapperAdapter.getType(position) == TYPE_ITEM) {
					return onItemLongClickListener.onItemLongClick(parent, view,
							wrapperAdapter.getIndex(position), id);
				}
				return false;
			}
		});
	}

	public void setAreHeadersSticky(boolean areHeadersSticky) {
		this.areHeadersSticky = areHeadersSticky;
		invalidate();
	}

	public boolean areHeadersSticky() {
		return areHeadersSticky;
	}

	public void setOnHeaderClickListener(OnHeaderClickListener onHeaderClickListener) {
		this.onHeaderClickListener = onHeaderClickListener;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.onItemLongClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (wrapperAdapter != null) {
			wrapperAdapter.detach();
			wrapperAdapter = null;
		}
		// The pinned header came from the old adapter, so it is not offered again as a convert
		// view.
		stickyHeaderView = null;
		if (adapter instanceof StickyGridHeadersBaseAdapter) {
			wrapperAdapter = new WrapperAdapter((StickyGridHeadersBaseAdapter) adapter,
					Math.max(1, getNumColumns()));
			super.setAdapter(wrapperAdapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	/**
	 * 选中(滚动到)条目: position is the adapter's item position.
	 */
	@Override
	public void setSelection(int position) {
		if (wrapperAdapter != null) {
			// Maps an adapter item position to its wrapper position, e.g. item 5 to position 13 in
			// the build example; a position with no item is passed on unchanged.
			position = wrapperAdapter.getWrappedPosition(position);
		}
		super.setSelection(position);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The rows depend on the column count, which is final only after measuring.
		if (wrapperAdapter != null && getNumColumns() > 0
				&& getNumColumns() != wrapperAdapter.numColumns) {
			wrapperAdapter.setNumColumns(getNumColumns());
			// Measured again, so the rows are laid out with the rebuilt table.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private int getRowWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private void onWrappedItemClick(View view, int position, long id) {
		if (wrapperAdapter == null) {
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(this, view, position, id);
			}
			return;
		}
		switch (wrapperAdapter.getType(position)) {
		case TYPE_ITEM:
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(this, view, wrapperAdapter.getIndex(position), id);
			}
			break;
		case TYPE_HEADER:
		case TYPE_HEADER_FILLER:
			// The header cell is the first cell of the row.
			int rowStart = position - position % wrapperAdapter.numColumns;
			View cell = getChildAt(rowStart - getFirstVisiblePosition());
			if (cell instanceof HeaderCell && ((HeaderCell) cell).getChildCount() > 0) {
				performHeaderClick(((HeaderCell) cell).getChildAt(0), wrapperAdapter.getIndex(position),
						lastTouchX - cell.getLeft(), lastTouchY - cell.getTop());
			}
			break;
		default:
			break;
		}
	}

	private void performHeaderClick(View headerView, int group, float x, float y) {
		if (onHeaderClickListener != null) {
			onHeaderClickListener.onHeaderClick(this, headerView, group, x, y);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded before dispatching, so a later click on a header row uses the position of the
		// release.
		lastTouchX = ev.getX();
		lastTouchY = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The down counts only when the last draw pinned a header and the touch falls inside
			// its band.
			isStickyTouch = stickyHeaderGroup >= 0 && stickyHeaderView != null
					&& ev.getY() >= stickyHeaderTop
					&& ev.getY() < stickyHeaderTop + stickyHeaderView.getHeight();
			stickyDownX = ev.getX();
			stickyDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isStickyTouch && (Math.abs(ev.getX() - stickyDownX) > touchSlop
					|| Math.abs(ev.getY() - stickyDownY) > touchSlop)) {
				isStickyTouch = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isStickyTouch) {
				// A tap on the pinned header is a header click, not a click on the row below it.
				isStickyTouch = false;
				// The grid gets a cancel instead of the up, so the cell under the header is
				// neither pressed nor clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				performHeaderClick(stickyHeaderView, stickyHeaderGroup,
						ev.getX() - getPaddingLeft(), ev.getY() - stickyHeaderTop);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isStickyTouch = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Reset on every draw, so a touch can only hit a header that the latest draw actually
		// pinned.
		stickyHeaderGroup = -1;
		if (!areHeadersSticky || wrapperAdapter == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		// Group of the first visible cell; -1 when that position is outside the built table.
		int group = wrapperAdapter.getGroup(first);
		if (group < 0) {
			return;
		}
		// Where the next group's header row starts, if it is on screen.
		int nextHeaderTop = Integer.MAX_VALUE;
		// Steps one row at a time through the visible children, which start on a row boundary,
		// checking each row's first cell.
		for (int i = 0; i < getChildCount(); i += wrapperAdapter.numColumns) {
			int position = first + i;
			if (position > first && wrapperAdapter.getType(position) == TYPE_HEADER) {
				nextHeaderTop = getChildAt(i).getTop();
				break;
			}
		}
		View firstChild = getChildAt(0);
		// The group's own header row is fully visible: nothing to pin.
		if (wrapperAdapter.getType(first) == TYPE_HEADER && firstChild.getTop() >= getPaddingTop()) {
			return;
		}
		drawStickyHeader(canvas, group, nextHeaderTop);
	}

	/**
	 * Draws the pinned header of group at the top, moved up when the next header row (top at
	 * nextHeaderTop) reaches it.
	 */
	protected void drawStickyHeader(Canvas canvas, int group, int nextHeaderTop) {
		// Reuses the previous pinned view as the convert view for the adapter's header.
		StickyGridHeadersBaseAdapter adapter = wrapperAdapter.delegate;
		stickyHeaderView = adapter.getHeaderView(group, stickyHeaderView, this);
		int width = getRowWidth();
		ViewGroup.LayoutParams params = stickyHeaderView.getLayoutParams();
		// A fixed layout height is used exactly; otherwise the header takes its natural height.
		int heightSpec = params != null && params.height > 0
				? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		stickyHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		int height = stickyHeaderView.getMeasuredHeight();
		stickyHeaderView.layout(0, 0, width, height);
		// Pinned at the top padding until the next header row comes within one header height. For
		// example, height 60 with the next header at 30 gives top -30, pushing it 30 px up.
		stickyHeaderTop = Math.min(getPaddingTop(), nextHeaderTop - height);
		stickyHeaderGroup = group;
		canvas.save();
		canvas.translate(getPaddingLeft(), stickyHeaderTop);
		// Clipped to the header's own size, so its drawing does not spill onto the rows.
		canvas.clipRect(0, 0, width, height);
		stickyHeaderView.draw(canvas);
		canvas.restore();
	}

	/** The wrapped adapter, for subclasses. */
	protected StickyGridHeadersBaseAdapter getStickyAdapter() {
		return wrapperAdapter == null ? null : wrapperAdapter.delegate;
	}

	/**
	 * First cell of a header row. It is one column wide for the grid but measures and lays out the
	 * header view across the whole row, and keeps touches from the header's children so a tap is a
	 * header click.
	 */
	private class HeaderCell extends FrameLayout {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View header = getChildCount() > 0 ? getChildAt(0) : null;
			int height = 0;
			if (header != null) {
				ViewGroup.LayoutParams params = header.getLayoutParams();
				int heightSpec = params != null && params.height > 0
						? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				// Measured across the whole row width, not the column width this cell is given.
				header.measure(MeasureSpec.makeMeasureSpec(getRowWidth(), MeasureSpec.EXACTLY), heightSpec);
				height = header.getMeasuredHeight();
			}
			// The cell keeps the column width for the grid but takes the header's height.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if (getChildCount() > 0) {
				View header = getChildAt(0);
				header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Every touch in the cell stops here, so the header's children never get it and the
			// grid handles it as a cell click.
			return true;
		}
	}

	/**
	 * Empty cell that takes the height of another cell of its row, so the row lines up.
	 */
	private static class FillerView extends View {
		private View reference;

		FillerView(Context context) {
			super(context);
		}

		void setReference(View reference) {
			this.reference = reference;
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Uses the reference's last measured height, or 0 when there is none.
			int height = reference == null ? 0 : reference.getMeasuredHeight();
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/**
	 * Lays the groups out in rows: per group one header row (header cell plus header fillers),
	 * then its items, then item fillers up to the end of the row.
	 */
	private class WrapperAdapter extends BaseAdapter {
		final StickyGridHeadersBaseAdapter delegate;
		int numColumns;
		/**
		 * Parallel tables indexed by wrapper position, rebuilt as a whole by build.
		 */
		private int[] types = new int[0];
		/** Item: the adapter position; header and fillers: the group index. */
		private int[] indexes = new int[0];
		private int[] groups = new int[0];
		/** Views handed out for the row being built, by column. */
		private View[] rowViews;

		private DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				// Any change in the wrapped adapter rebuilds the tables before the grid is told.
				build();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				build();
				notifyDataSetInvalidated();
			}
		};

		WrapperAdapter(StickyGridHeadersBaseAdapter delegate, int numColumns) {
			this.delegate = delegate;
			this.numColumns = numColumns;
			delegate.registerDataSetObserver(observer);
			build();
		}

		void detach() {
			// Called when the grid switches adapters, so the old delegate stops driving this
			// wrapper.
			delegate.unregisterDataSetObserver(observer);
		}

		void setNumColumns(int numColumns) {
			this.numColumns = numColumns;
			build();
			notifyDataSetChanged();
		}

		private void build() {
			int groupCount = delegate.getNumHeaders();
			int total = 0;
			for (int g = 0; g < groupCount; g++) {
				int count = delegate.getCountForHeader(g);
				// Each group takes a full header row, its items, and fillers to complete the last
				// row. For example, 3 columns and 4 items give 3 + 4 + 2 = 9 positions; a group
				// with 0 items gets only its header row.
				total += numColumns + count + (numColumns - count % numColumns) % numColumns;
			}
			types = new int[total];
			indexes = new int[total];
			groups = new int[total];
			// One slot per column, reused for every row.
			rowViews = new View[numColumns];
			int position = 0;
			int itemPosition = 0;
			// Example with 3 columns and groups of 4 and 3 items: header 0-2, items 0-3 at 3-6,
			// fillers 7-8; then header 9-11 and items 4-6 at 12-14, 15 positions in all.
			for (int g = 0; g < groupCount; g++) {
				for (int c = 0; c < numColumns; c++) {
					types[position] = c == 0 ? TYPE_HEADER : TYPE_HEADER_FILLER;
					indexes[position] = g;
					groups[position++] = g;
				}
				int count = delegate.getCountForHeader(g);
				for (int i = 0; i < count; i++) {
					types[position] = TYPE_ITEM;
					// Items are numbered across all groups, matching the adapter's flat positions.
					indexes[position] = itemPosition++;
					groups[position++] = g;
				}
				int fill = (numColumns - count % numColumns) % numColumns;
				for (int i = 0; i < fill; i++) {
					types[position] = TYPE_ITEM_FILLER;
					indexes[position] = g;
					groups[position++] = g;
				}
			}
		}

		int getType(int position) {
			// Out-of-range positions read as an item filler, which callers treat as inert.
			return position >= 0 && position < types.length ? types[position] : TYPE_ITEM_FILLER;
		}

		int getIndex(int position) {
			// No range check: the position must be below getCount.
			return indexes[position];
		}

		int getGroup(int position) {
			return position >= 0 && position < groups.length ? groups[position] : -1;
		}

		int getWrappedPosition(int itemPosition) {
			// Linear search of the whole table on every call.
			for (int i = 0; i < types.length; i++) {
				if (types[i] == TYPE_ITEM && indexes[i] == itemPosition) {
					return i;
				}
			}
			return itemPosition;
		}

		@Override
		public int getCount() {
			return types.length;
		}

		@Override
		public Object getItem(int position) {
			return types[position] == TYPE_ITEM ? delegate.getItem(indexes[position]) : null;
		}

		@Override
		public long getItemId(int position) {
			// Non-item positions use their group index as the id.
			return types[position] == TYPE_ITEM ? delegate.getItemId(indexes[position]) : indexes[position];
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers and header fillers stay enabled, so a tap anywhere on the header row reaches
			// onWrappedItemClick; item fillers cannot be clicked.
			switch (types[position]) {
			case TYPE_ITEM:
				return delegate.isEnabled(indexes[position]);
			case TYPE_ITEM_FILLER:
				return false;
			default:
				return true;
			}
		}

		@Override
		public int getViewTypeCount() {
			// The delegate's types come first, then one for header cells and one shared by both
			// filler kinds.
			return delegate.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			switch (types[position]) {
			case TYPE_ITEM:
				return delegate.getItemViewType(indexes[position]);
			case TYPE_HEADER:
				return delegate.getViewTypeCount();
			default:
				return delegate.getViewTypeCount() + 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Column within the row, since every group starts on a row boundary.
			int column = position % numColumns;
			View view;
			switch (types[position]) {
			case TYPE_ITEM:
				view = delegate.getView(indexes[position], convertView, parent);
				break;
			case TYPE_HEADER:
				HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView
						: new HeaderCell(getContext());
				View oldHeader = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				View header = delegate.getHeaderView(indexes[position], oldHeader, cell);
				// A new header view replaces the old one; a reused one stays attached.
				if (header != oldHeader) {
					cell.removeAllViews();
					cell.addView(header);
				}
				// Requested because the header may change size with the new group.
				cell.requestLayout();
				view = cell;
				break;
			default:
				// A filler refers to the view last handed out for that column, so it matches its
				// row when a row's cells are requested in column order.
				FillerView filler = convertView instanceof FillerView ? (FillerView) convertView
						: new FillerView(getContext());
				// Header fillers match the header cell, item fillers the cell before them.
				filler.setReference(types[position] == TYPE_HEADER_FILLER ? rowViews[0]
						: (column > 0 ? rowViews[column - 1] : null));
				view = filler;
				break;
			}
			// Recorded so the fillers later in the same row can size themselves to it.
			rowViews[column] = view;
			return view;
		}
	}
}
