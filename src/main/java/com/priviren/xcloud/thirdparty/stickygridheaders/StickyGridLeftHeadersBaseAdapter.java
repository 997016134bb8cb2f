package com.priviren.xcloud.thirdparty.stickygridheaders;

/**
 * Adapter of a StickyGridHeadersLeftTitleGridView: besides the header views it gives the two
 * lines of the title that stays at the left while its group is on screen.
 */
public interface StickyGridLeftHeadersBaseAdapter extends StickyGridHeadersBaseAdapter {
	/** 第position组左侧标题的日期文字 */
	public String getHeaderDateText(int position);

	/** 第position组左侧标题的数量文字 */
	public String getHeaderNumText(int position);
}
