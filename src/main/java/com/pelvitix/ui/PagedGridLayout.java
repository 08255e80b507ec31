/*
 * Shows a paged grid of icon tiles that the user can swipe between pages and long-press to drag
 * into a new order. Every tile lives in one inner container that is pageCount view-widths wide and
 * is shifted left by currentPage widths, so a page change just moves that container. relayout
 * derives columns, rows and pageCount from the measured size and places tiles row by row, page by
 * page, with the optional "more" tile after the last item; updateDots then draws one indicator
 * button per page. dispatchTouchEvent takes every touch and decides between page scrolling,
 * dragging a tile through reorderDragged, and passing the event to the tiles. Clicks, long presses
 * and order changes go to a script callback, and nothing is laid out until addMoreItem has set
 * ready.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitix.ActivityCreator;

import java.util.ArrayList;

/**
 * 位置算法简述：
 * 从上到下，从左到右，分页
 * 每页多应用
 * 最后一页的左后一个是 “更多”按钮
 *
 */


public final class PagedGridLayout  extends AbsoluteLayout {

	/**
	 * Script target that sendItemEvent reports to; events are dropped while it is null.
	 */
	public com.pelvitix.script.EventTarget callback = null;
	/**
	 * Multiplier that applyScale applies to the size fields, and that updateDots applies to the
	 * dot buttons.
	 */
	public float scale = 1;

	String moreIconKey = "";
	Drawable badgeDrawable = null;
	Drawable deleteDrawable = null;
	/**
	 * Gap above and below the dot row, clamped to at least 0 by setDotStyle.
	 */
	int paddingTop = 6;
	/**
	 * Horizontal gap between dots, clamped to at least 3 by setDotStyle.
	 */
	int itemSpacing = 10;
	String buttonIconKey = "";

	boolean dockVisible = true;
	int dockGravity = Gravity.BOTTOM;
	/**
	 * Dot buttons, created as pages appear and kept for reuse; the button at index i marks page i.
	 */
	ArrayList dotButtons = new ArrayList();

	int currentPage = 0;
	boolean pagingEnabled = true;
	int pageCount = 1; // 总页数
	int columns = 4; // 每页列数
	int rows = 3; // 每页行数
	int itemWidth = 80;
	int itemHeight = 100;
	int textColor = 0xff404040;
	int textSize = 16; // 标题大小
	int badgeTextColor = Color.WHITE;
	int badgeTextSize = 12;
	public int iconWidth = 0;
	public int iconHeight = 0;
	/**
	 * All four entries are set to 6*scale by applyScale; index 1 is the icon's top margin and
	 * index 3 is the title's bottom margin.
	 */
	public int[] margins = new int[4];
	int badgeWidth = 22;
	int badgeHeight = 22;
	int dotWidth = 0;
	int dotHeight = 0;
	int sidePadding = 0; // 左右的填充
	int leftMargin = 8;
	int rightMargin = 8;
	int topMargin = 8;
	int bottomMargin = 4;
	int labelPadding = 4;
	int deleteWidth = 22;
	int deleteHeight = 22;

	String moreText = "添加更多";
	/**
	 * Set by addMoreItem; relayout and updateDots do nothing until it is true.
	 */
	boolean ready = false; // 初始化是否完成
	ArrayList items = new ArrayList();
	boolean moreShown = false;
	AppIconItem moreItem = null;

	/**
	 * While true, adding, removing and toggling items skip the layout pass until
	 * setSuspendLayout(false).
	 */
	boolean suspendLayout = false;

	boolean editMode = false; // 编辑模式
	boolean clickEnabled = true;
	boolean dragging = false;
	/**
	 * While true, onLayout skips relayout; ResultHandler and clearItems set it back to false.
	 */
	boolean refreshPending = false;

	public Drawable blankBackground = new ColorDrawable(Color.TRANSPARENT); // 透明

	/**
	 * Value that a handler message's "result" must equal before refreshPending is cleared.
	 */
	int resultCode = 1;
	Handler handler = new ResultHandler(this);

	public ActivityCreator activityCreator;

	/**
	 * Holds every tile, including the "more" tile, and is moved as a whole to show a page.
	 */
	AbsoluteLayout pageContainer;



	/**
	 * Finds the dragged tile's list index and the grid slot under it, moves it there in the list,
	 * and slides every other tile to its new slot. Pushing the tile past a side edge flips one
	 * page and shifts the target by one page of slots.
	 */
	private void reorderDragged(){
		if(draggedItem != null){
			int fromIndex = -1;
			for (int i = 0; i < items.size(); i++) {
				AppIconItem item = (AppIconItem) items.get(i);
				if(draggedItem.equals(item)){
					fromIndex = i;
					break;
				}
			}

			if(fromIndex != -1){
				int toPage = currentPage;
				int toIndex = 0;
				// Extra width each column gets beyond itemWidth; with width 500, no side padding,
				// 6 columns and itemWidth 80 it is 500/6-80 = 3.
				int offset = ((getMeasuredWidth() - (sidePadding*2))/columns) - itemWidth;
				if(offset < 0) offset = 0;
				int startX = sidePadding + offset/2;
				int itemTop = draggedItem.root.getTop() + topMargin;
				if(itemTop < 0) itemTop = 0;
				// Tile positions are in container coordinates, which span all pages, so
				// currentPage widths are subtracted to get page-local positions.
				int itemLeft = draggedItem.root.getLeft()+leftMargin - currentPage * getMeasuredWidth();
				int itemRight = draggedItem.root.getRight() - currentPage * getMeasuredWidth();

				// A tile dragged into the left margin of a page after the first flips back one
				// page and targets the same slot there.
				if(currentPage > 0 && itemLeft < leftMargin+startX){
					toIndex = fromIndex - (columns * rows);
					currentPage--;
					AbsoluteLayout.LayoutParams lpFrame = (LayoutParams) pageContainer.getLayoutParams();
					lpFrame.x = - currentPage * getMeasuredWidth();
					lpFrame.y = getContentTop();
					lpFrame.width = pageCount * getMeasuredWidth();
					lpFrame.height = getContentHeight();
					pageContainer.layout(lpFrame.x , lpFrame.y, lpFrame.x + lpFrame.width, lpFrame.y + lpFrame.height);
					// Sets the tile just inside the left edge of the new page, so the next move
					// does not flip straight back.
					draggedItem.moveTo(startX + currentPage * getMeasuredWidth() + 5, draggedItem.root.getTop(), false);
					updateDots();
				}else if(currentPage < pageCount - 1 && itemRight > getMeasuredWidth() - startX){
					toIndex = fromIndex + (columns * rows);
					currentPage++;
					AbsoluteLayout.LayoutParams lpFrame = (LayoutParams) pageContainer.getLayoutParams();
					lpFrame.x = -currentPage * getMeasuredWidth();
					lpFrame.y = getContentTop();
					lpFrame.width = pageCount * getMeasuredWidth();
					lpFrame.height = getContentHeight();
					pageContainer.layout(lpFrame.x , lpFrame.y, lpFrame.x + lpFrame.width, lpFrame.y + lpFrame.height);
					draggedItem.moveTo((currentPage + 1) * getMeasuredWidth() - itemWidth - startX- 5, draggedItem.root.getTop(), false);
					updateDots();
				}else{
					// Slot under the tile, e.g. itemTop 150 and itemHeight 100 give row 1,
					// itemLeft 170 and step 83 give column 2, so on page 0 with 6 columns toIndex
					// = 6 + 2 = 8.
					if(itemLeft < 0) itemLeft = 0;
					toIndex = toPage * (columns * rows);
					toIndex += (itemTop/itemHeight) * columns;
					toIndex += itemLeft/(itemWidth+offset);
				}

				// A slot beyond the last item means the last position.
				if(toIndex >= items.size()) toIndex = items.size() - 1;

				// A negative index, from flipping back near the start of the list, leaves the
				// order unchanged.
				if(toIndex != fromIndex && toIndex >= 0){
					orderChanged = true;
					items.remove(fromIndex);
					items.add(toIndex, draggedItem);

					// Same row and page wrapping as relayout, but the dragged tile is skipped so
					// it stays under the finger.
					int nextLeft = sidePadding + offset/2, nextTop = 0;
					int pageIndex = 0;
					if(pagingEnabled){
						for (int i = 0; i < items.size(); i++) {
							AppIconItem	item = (AppIconItem) items.get(i);
							if(!item.equals(draggedItem))
								item.moveTo(nextLeft, nextTop, true);
							nextLeft += itemWidth + offset;
							if((i+1) % (columns*rows) == 0){
								pageIndex++;
								nextLeft = getMeasuredWidth() * pageIndex + sidePadding + offset/2;
								nextTop = 0;
							}else if((i+1) % columns == 0){
								nextLeft = getMeasuredWidth() * pageIndex + sidePadding + offset/2;
								nextTop += itemHeight;
							}
						}
					}
				}
			}
		}
	}



	/**
	 * pageContainer is the first child, so the dot buttons that updateDots adds later sit above
	 * it.
	 */
	public PagedGridLayout(Context context) {
		super(context);
		pageContainer = new AbsoluteLayout(context);
		pageContainer.setBackgroundColor(Color.TRANSPARENT);
		addView(pageContainer);
		// addView has given the container default params; both dimensions are set to fill the
		// parent until relayout positions it.
		ViewGroup.LayoutParams lpFrame = pageContainer.getLayoutParams();
		lpFrame.width = LayoutParams.MATCH_PARENT;
		lpFrame.height = LayoutParams.MATCH_PARENT;
		pageContainer.setLayoutParams(lpFrame);
	}

	/**
	 * Builds a script object with "cls", "sender" and, when item is not null, an "item" object of
	 * its index and fields, and passes it to the callback.
	 */
	private void sendItemEvent(String clsName, AppIconItem item, int index) {
		if(callback != null) {
			com.pelvitix.script.ScriptObject object = new com.pelvitix.script.ScriptObject(com.pelvitix.script.ScriptObject.PROTOTYPE);
			object.put("cls", clsName);
			object.put("sender", ActivityCreator.getComponent(this));
			if (item!= null) {
				com.pelvitix.script.ScriptObject obj = new com.pelvitix.script.ScriptObject(com.pelvitix.script.ScriptObject.PROTOTYPE);
				obj.put("index", index);
				obj.put("badgeNum", item.badgeCount);
				obj.put("deleteEnable", item.deletable);
				obj.put("title", item.caption);
				obj.put("strKey", item.label);
				obj.put("iconImg",item.iconName);
				object.put("item", obj);
			}
			activityCreator.invokeCallback(callback, new Object[] { object });
		}
	}
	

	/**
	 * Builds a tile in pageContainer: icon at top centre, one-line title at bottom, badge at top
	 * right and a hidden delete button at top left. The current size, style and icon fields are
	 * read here, so they must be set before items are added.
	 */
	private void createItemViews(AppIconItem item) {
		item.root = new RelativeLayout(getContext());
		pageContainer.addView(item.root);

		// The shared transparent background is set first and replaced when the item has its own.
		item.root.setBackgroundDrawable(blankBackground);
		if(item.background != null){
			item.root.setBackgroundDrawable(item.background);
		}
		ViewGroup.LayoutParams lpRoot = item.root.getLayoutParams();
		lpRoot.width = itemWidth;
		lpRoot.height = itemHeight;

		// =v= icon
		item.iconButton = new Button(getContext());
		item.root.addView(item.iconButton);
		RelativeLayout.LayoutParams lpBtn = (RelativeLayout.LayoutParams) item.iconButton.getLayoutParams();
		lpBtn.topMargin = margins[1];
		lpBtn.width = iconWidth;
		lpBtn.height = iconHeight;
		lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);

		item.iconButton.setBackgroundDrawable(com.pelvitix.util.AmoUtils.parseDrawable(item.iconName, false)); // 图标

		// =v= title
		item.titleView = new TextView(getContext());
		item.root.addView(item.titleView);
		RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams) item.titleView.getLayoutParams();
		// Title width is itemWidth less half the side margins, e.g. 80-(8+8)/2 = 72.
		lpText.width = itemWidth - (leftMargin+rightMargin)/2;
		lpText.height = textSize + labelPadding;
		lpText.bottomMargin = margins[3];
		lpText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpText.addRule(RelativeLayout.CENTER_HORIZONTAL);
		item.titleView.setSingleLine();
		item.titleView.setGravity(Gravity.CENTER);
		item.titleView.setText(item.caption);
		item.titleView.setTextColor(textColor);
		item.titleView.setTextSize(textSize);
		item.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		// =v= badge
		item.badgeView = new TextView(getContext());
		item.root.addView(item.badgeView);
		RelativeLayout.LayoutParams lpBadge = (RelativeLayout.LayoutParams) item.badgeView.getLayoutParams();
		lpBadge.topMargin = 1;
		lpBadge.rightMargin = 1;
		lpBadge.width = badgeWidth;
		lpBadge.height = badgeHeight;
		lpBadge.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpBadge.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		item.badgeView.setBackgroundDrawable(badgeDrawable);
		item.badgeView.setGravity(Gravity.CENTER);
		item.badgeView.setTextColor(badgeTextColor);
		item.badgeView.setTextSize(badgeTextSize);
		// Applies the item's count to the new badge view.
		item.setBadgeCount(item.badgeCount); // badge显示

		// =v= delete

		item.deleteButton = new Button(getContext());
		item.root.addView(item.deleteButton);
		RelativeLayout.LayoutParams lpDelete = (RelativeLayout.LayoutParams) item.deleteButton.getLayoutParams();
		lpDelete.width = deleteWidth;
		lpDelete.height = deleteHeight;
		lpDelete.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpDelete.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		item.deleteButton.setBackgroundDrawable(deleteDrawable);
		// Stays hidden until edit mode makes it visible for deletable items.
		item.deleteButton.setVisibility(GONE);

		getContext();
		item.setupViews();
	}




	public final AppIconItem getItem(int i){
		return (i < 0 || i >= items.size())?null:(AppIconItem)items.get(i);
	}

	/**
	 * Multiplies the current sizes by scale, so each call scales them again, then derives the
	 * square icon size and margins. It must run before tiles are built.
	 */
	public final void applyScale(){
		itemWidth = (int) (itemWidth * scale);
		itemHeight = (int) (itemHeight * scale);
		textSize = (int) (textSize * scale);
		badgeTextSize = (int) (badgeTextSize * scale);
		leftMargin = (int) (leftMargin * scale);
		rightMargin = (int) (rightMargin * scale);
		topMargin = (int) (topMargin * scale);
		bottomMargin = (int) (bottomMargin * scale);
		labelPadding = (int) (labelPadding * scale);
		// Built from the constant 22, not the current badge size, so values set earlier by
		// setBadgeStyle are replaced.
		badgeWidth = (int) (scale * 22);
		badgeHeight = (int) (scale * 22);
		deleteWidth = (int) (deleteWidth * scale);
		deleteHeight = (int) (deleteHeight * scale);

		// The largest square that fits beside the margins and above the title; at scale 1 it is
		// min(80-16, 100-12-20) = 64.
		iconWidth = iconHeight = Math.min(itemWidth - (leftMargin+rightMargin), itemHeight - (topMargin+bottomMargin) - (textSize + labelPadding)); // 正方形

		int pad = (int) (6 * scale);
		margins[3] = margins[2] = margins[1] = margins[0] = pad;
	}

	/**
	 * Clamps each side to at least 40; it does not lay out the grid again.
	 */
	public final void setItemSize(int width, int height) {
		if(height < 40) height = 40;
		if(width < 40) width = 40;
		itemWidth = width;
		itemHeight = height;
	}


	public final void setBadgeStyle(int color, int size, int width, int height) {
		badgeTextColor = color;
		badgeTextSize = size;
		badgeWidth = width;
		badgeHeight = height;
	}

	public final void setDotStyle(int width, int height, int paddingTop, int spacing, int gravity) {
		if(height < 3)height = 3;

		if(paddingTop < 0)paddingTop = 0;

		if(spacing < 3) spacing = 3;

		if(width < 3)width = 3;

		dotWidth = width;
		dotHeight = height;
		this.paddingTop = paddingTop;
		this.itemSpacing = spacing;
		dockGravity = gravity;
	}

	/**
	 * An index outside 0..size-1 appends; the new tile copies the current edit state.
	 */
	public final void addItemAt(int index, AppIconItem item){
		createItemViews(item);
    	if(index >= 0 && index < items.size()){
    		items.add(index, item);
    	}else{
    		items.add(item);
    	}
    	if(item.deletable){
    		item.setDeleteVisible(editMode);
    	}
    	item.setEditing(editMode);

    	if(!suspendLayout) invalidate();
	}


	public final void addItem(AppIconItem item) {
		createItemViews(item);
		items.add(item);
		if(item.deletable){
    		item.setDeleteVisible(editMode);
    	}
		item.setEditing(editMode);

		if(!suspendLayout) invalidate(); // 更新
	}


	boolean scrolling = false;
	AppIconItem draggedItem = null;

	/**
	 * With clicks disabled, a long press is reported as "moreLongClick" or clsName with the item's
	 * index. Otherwise, or when the item is not in the list, a press on any tile but "more" starts
	 * a drag and switches on edit mode. Ignored while scrolling.
	 */
	public final void handleItemPress(AppIconItem item, String clsName){
		if(!scrolling){
			if(!clickEnabled){
				if(item.equals(moreItem)){
					sendItemEvent("moreLongClick",null,0);
					return;
				}
				for (int i = 0; i < items.size(); i++) {
					AppIconItem appIcon = (AppIconItem) items.get(i);
					if(item.equals(appIcon)){
						sendItemEvent(clsName, item, i);
						return;
					}
				}
			}
			if(!item.equals(moreItem)){
				orderChanged = false;
				dragging = true;
				// The -100 marker makes the first move event only record the finger position.
				lastTouchX = -100;
				lastTouchY = -100;
				draggedItem = item;
				setEditMode(true); // 长按后进入编辑状态
				item.stopWobble(); // 停止抖动
				// Raised so the dragged tile draws over its neighbours.
				item.root.bringToFront(); // 最上面
			}
		}
	}

	/**
	 * Also updates the "more" tile when it already exists.
	 */
	public final void setMoreText(String text) {
		moreText = text;
		if(moreItem != null){
			moreItem.caption = text;
			moreItem.titleView.setText(text);
		}
	}


	/**
	 * The more-icon and dot-icon keys are resolved later, when those views are built, while the
	 * badge and delete drawables are resolved now. Call this before addMoreItem and before adding
	 * items.
	 */
	public final void setIcons(String moreIcons, String badge, String deleteIcon, String buttonIcon) {
		moreIconKey = moreIcons;
		badgeDrawable = com.pelvitix.util.AmoUtils.parseDrawable(badge, false);
		deleteDrawable = com.pelvitix.util.AmoUtils.parseDrawable(deleteIcon, false);
		buttonIconKey = buttonIcon;
	}


	public final void setDockVisible(boolean visible) {
		dockVisible = visible;

		if(!suspendLayout){
			relayout(false);
		}
	}


	/**
	 * Builds the "more" tile like an item tile, without badge or delete button, and hides it until
	 * setMoreShown(true). Setting ready here is what enables layout.
	 */
	public final void addMoreItem() {
		moreItem = new AppIconItem(this);
		moreItem.label = "more";
		moreItem.caption = moreText;
		moreItem.deletable = false; // no delete
		moreItem.iconName = moreIconKey;

		AppIconItem item = moreItem;
		item.root = new RelativeLayout(getContext());
		pageContainer.addView(item.root);
		item.root.setVisibility(GONE);

		item.root.setBackgroundDrawable(blankBackground);
		ViewGroup.LayoutParams lpRoot = item.root.getLayoutParams();
		lpRoot.width = itemWidth;
		lpRoot.height = itemHeight;
		  
		// =v= icon
		item.iconButton = new Button(getContext());
		item.root.addView(item.iconButton);
		RelativeLayout.LayoutParams lpBtn = (RelativeLayout.LayoutParams) item.iconButton.getLayoutParams();
		lpBtn.topMargin = margins[1];
		lpBtn.width = iconWidth;
		lpBtn.height = iconHeight;
		lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
		item.iconButton.setBackgroundDrawable(com.pelvitix.util.AmoUtils.parseDrawable(item.iconName, false));
		  
		// =v= title
		item.titleView = new TextView(getContext());
		item.root.addView(item.titleView);
		RelativeLayout.LayoutParams  lpText = (RelativeLayout.LayoutParams) item.titleView.getLayoutParams();
		lpText.width = itemWidth - (leftMargin+rightMargin)/2;
		lpText.height = textSize + labelPadding;
		lpText.bottomMargin = margins[3];
		lpText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpText.addRule(RelativeLayout.CENTER_HORIZONTAL);
		item.titleView.setGravity(Gravity.CENTER);
		item.titleView.setText(item.caption);
		item.titleView.setTextColor(textColor);
		item.titleView.setTextSize(textSize);
		item.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		getContext();
		item.setupViews();

		ready  = true;
	}


	public final void removeItem(int index) {
		if(index >= 0 && index < items.size()){
			AppIconItem item = (AppIconItem) items.remove(index);
			item.stopWobble();
			// Removing the last item also leaves edit mode.
			if(items.size() == 0) editMode = false;
			pageContainer.removeView(item.root);
			if(!suspendLayout) relayout(false);
		}
	}

	public final void setTextStyle(int color, int size) {
		textColor = color;
		textSize = size;
	}

	/**
	 * Ignored while scrolling; a tap on "more" sends "moreClick", and a tap on any other tile
	 * sends cls with its list index.
	 */
	public final void handleItemClick(AppIconItem item, String cls) {
		Log.d("aMo", item.label+":"+cls);
		if(!scrolling){
			if(item.equals(moreItem)){
				sendItemEvent("moreClick", null, 0);
			}else{
				for (int i = 0; i < items.size(); i++) {
					AppIconItem appIcon = (AppIconItem) items.get(i);
					if(item.equals(appIcon)){
						sendItemEvent(cls, item, i);
						break;
					}
				}
			}
		}
	}


	public final void setSuspendLayout(boolean suspend) {
		suspendLayout= suspend;
		
		if(!suspendLayout) invalidate();
	}

	/**
	 * Calls through moreItem, so addMoreItem must have run first.
	 */
	public final void setMoreShown(boolean shown){
		moreShown = shown;
		moreItem.root.setVisibility(moreShown?VISIBLE:GONE);
		if(!suspendLayout) relayout(false);
	}

	public final boolean isEditMode() {
		return editMode;
	}

	public final int getItemCount() {
		return items.size();
	}



	public final void setClickEnabled(boolean enable) {
		// Disabling clicks leaves edit mode first.
		if (editMode && !enable) setEditMode(false);
		this.clickEnabled = enable;
	}


	/**
	 * X of the last ACTION_DOWN; the scroll distance is measured from it.
	 */
	float touchDownX = -100;
	/**
	 * Previous finger position during a drag, or -100 when there is none yet.
	 */
	float lastTouchX = -100, lastTouchY = -100;
	/**
	 * Set when a drag moves a tile in the list, so one "indexChanged" event is sent on release.
	 */
	boolean orderChanged = false;

	/**
	 * Takes every event and always returns true. Tiles receive an event only in the last branch,
	 * when neither a scroll nor a drag is active.
	 */
	@Override
	public final boolean dispatchTouchEvent(MotionEvent event){
		int action = event.getAction();

		if(action == MotionEvent.ACTION_DOWN) touchDownX = event.getX();

		// A scroll starts only when no drag is active and the finger has moved more than 5 pixels
		// sideways.
		if(draggedItem == null && !dragging && action == MotionEvent.ACTION_MOVE){
			if((int)Math.abs(event.getX() - touchDownX) > 5) scrolling = true;
		}

		if(scrolling){
			int offsetX = (int) (event.getX() - touchDownX);
			if(action == MotionEvent.ACTION_MOVE){
				AbsoluteLayout.LayoutParams lpFrame = (LayoutParams) pageContainer.getLayoutParams();
				// During a move the container follows the finger from the current page's position.
				lpFrame.x = - currentPage * getMeasuredWidth() + offsetX;
				lpFrame.y = getContentTop();
				lpFrame.width = pageCount * getMeasuredWidth();
				lpFrame.height = getContentHeight();
				pageContainer.layout(lpFrame.x , lpFrame.y, lpFrame.x + lpFrame.width, lpFrame.y + lpFrame.height);
			}

			// Changing page needs a swipe of more than a third of the width, e.g. 160 of 480
			// pixels, and each release moves at most one page.
			int minOffset = getMeasuredWidth()/3;
			if(action == MotionEvent.ACTION_UP){
				int dragLeft = pageContainer.getLeft();
				if(offsetX > minOffset) currentPage--;

				if(offsetX < -minOffset) currentPage++;

				if(currentPage >= pageCount) currentPage = pageCount - 1;

				if(currentPage < 0) currentPage = 0;

				int translationX = -currentPage * getMeasuredWidth();

				AbsoluteLayout.LayoutParams lpFrame = (LayoutParams) pageContainer.getLayoutParams();
				lpFrame.x = - currentPage * getMeasuredWidth();
				lpFrame.y = getContentTop();
				lpFrame.width = pageCount * getMeasuredWidth();
				lpFrame.height = getContentHeight();
				pageContainer.layout(lpFrame.x , lpFrame.y, lpFrame.x + lpFrame.width, lpFrame.y + lpFrame.height);

				updateDots();

				relayout(false);

				// The pages slide from where the drag left them. scrolling stays true until
				// ScrollAnimationListener clears it, so touches during the animation still go to the
				// scroll branch.
				TranslateAnimation anim = new TranslateAnimation(dragLeft - translationX, 0, 0, 0);
				anim.setDuration(800);
				anim.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.linear_interpolator));
				anim.setFillEnabled(false);
				anim.setFillAfter(false);
				anim.setAnimationListener(new ScrollAnimationListener(this));
				pageContainer.startAnimation(anim);
			}
		}else{

			if(draggedItem != null && dragging){
				if(action == MotionEvent.ACTION_MOVE){
					// The first move only records the position, so the tile does not jump by the
					// distance from the -100 marker.
					if(lastTouchX != -100){
						float offsetX = event.getX() - lastTouchX;
						float offsetY = event.getY() - lastTouchY;
						// Moves the tile by the change since the last event, then checks whether
						// it now sits over another slot.
						draggedItem.moveTo((int)offsetX + draggedItem.root.getLeft() , (int)offsetY + draggedItem.root.getTop() , false);
						reorderDragged();
					}

					lastTouchX = event.getX();
					lastTouchY = event.getY();
				}else if(action == MotionEvent.ACTION_UP){
					// Snaps every tile, including the dropped one, back into its grid slot.
					relayout(true);
					
					draggedItem.iconButton.setPressed(false);
					dragging = false;
					draggedItem = null;
					lastTouchX = -100;
					lastTouchY = -100;
					if(orderChanged){
						sendItemEvent("indexChanged", null, 0);
						orderChanged = false;
					}
				}
			}else{
				super.dispatchTouchEvent(event);
			}
		}

		return true;
	}
	
	/**
	 * The dot row sits above the content only when it is visible and not at the bottom; its band
	 * is dotHeight plus padding on both sides.
	 */
	private int getContentTop(){
		return dockVisible && dockGravity != Gravity.BOTTOM?dotHeight + paddingTop*2:0;
	}
	
	/**
	 * The dot band is taken off the height whenever the row is visible, at the top or the bottom.
	 */
	private int getContentHeight(){
		return !dockVisible?getMeasuredHeight():getMeasuredHeight()-(dotHeight + paddingTop*2);
	}
	
	/**
	 * Dots are created lazily and reused, and extra ones are hidden. A single page hides them
	 * all.
	 */
	private void updateDots(){
		if (!dockVisible || pageCount == 1) {
			for (int i = 0; i < dotButtons.size(); i++) {
				Button btn = (Button) dotButtons.get(i);
				btn.setVisibility(View.GONE);
			}
			return;
		}

		// Nothing is drawn until the grid is ready, measured and has items.
		if(!ready || getMeasuredWidth() == 0 || getMeasuredHeight() == 0 || items.size() <= 0)return;

		if(pageCount != 1){

			for (int i = dotButtons.size(); i < pageCount; i++) {
				Button btn = new Button(getContext());
				addView(btn);
				LayoutParams lpDot = (LayoutParams) btn.getLayoutParams();
				lpDot.width = (int) (dotWidth * scale);
				lpDot.height = (int) (dotHeight * scale);
				dotButtons.add(btn);
				btn.setBackgroundDrawable(com.pelvitix.util.AmoUtils.parseDrawable(buttonIconKey, false));
			}

			int pageTop = paddingTop;
			if (dockGravity == Gravity.BOTTOM) {
				// At the bottom the row sits paddingTop above the lower edge; any other gravity
				// puts it paddingTop from the top.
				pageTop = getMeasuredHeight() - dotHeight - paddingTop;
			}
			// Centres the row; with width 480, 3 pages, dotWidth 10 and spacing 10, left =
			// (480-60+10)/2 = 215.
			int pageLeft = (getWidth() - (dotWidth + itemSpacing) * pageCount + itemSpacing)/2;

			for (int i = 0; i < pageCount; i++) {
				Button btn = (Button) dotButtons.get(i);
				btn.setVisibility(View.VISIBLE);

				LayoutParams lpDot = (LayoutParams) btn.getLayoutParams();
				lpDot.x = pageLeft;
				lpDot.y = pageTop;
				btn.layout(pageLeft, pageTop, pageLeft+dotWidth, pageTop+dotHeight);
				pageLeft += dotWidth + itemSpacing;

				// Only the current page's dot is shown as selected.
				btn.setSelected(i == currentPage);
			}

			for (int i = pageCount; i < dotButtons.size(); i++) {
				Button btn = (Button) dotButtons.get(i);
				btn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the live list, so changes made through it skip the view handling done by addItem and
	 * removeItem.
	 */
	public final ArrayList getItems(){
		return items;
	}

	/**
	 * Does nothing unless the mode changes; a change cancels any drag or scroll and updates every
	 * tile, showing delete buttons only on deletable items.
	 */
	public final void setEditMode(boolean enable) {
		if(editMode != enable){
			draggedItem = null;
			dragging = false;
			scrolling = false;
			editMode = enable;
			for (int i = 0; i < items.size(); i++) {
				AppIconItem item = (AppIconItem) items.get(i);
				if(item.deletable) item.setDeleteVisible(editMode);
				item.setEditing(editMode);
			}
		}
	}


	/**
	 * Removes every tile view and resets edit mode and refreshPending before laying out the empty
	 * grid.
	 */
	public final void clearItems() {
		for (int i = 0; i < items.size(); i++) {
			AppIconItem item = (AppIconItem) items.get(i);
			item.stopWobble();
			pageContainer.removeView(item.root);
		}
		items.clear();
		editMode = false;
		refreshPending = false;
		relayout(false);
	}
	
	/**
	 * Recomputes the grid and places every tile, passing pressed on to each moveTo call. Returns
	 * early until ready and measured; with no items it resets to a single page and only updates
	 * the dots.
	 */
	public final void relayout(boolean pressed){
		if(!ready || getMeasuredWidth() ==0 || getMeasuredHeight() ==0)return;

		if(items.size() <= 0){
			pageCount = 1;
			currentPage = 0;
			updateDots();
			return;
		}

		int count = items.size();
		// The "more" tile takes a slot when shown.
		if(moreShown) count++;
		if(pagingEnabled){
			columns = (getMeasuredWidth() - (sidePadding*2))/itemWidth;
			if(columns <= 0) columns = 1;
			rows = getContentHeight()/itemHeight;
			if(rows <= 0) rows = 1;
			// E.g. width 480 and itemWidth 80 give 6 columns, height 300 and itemHeight 100 give 3
			// rows, so 20 items plus "more" need ceil(21/18) = 2 pages.
			pageCount = (int) Math.ceil(count*1.0f/(columns*rows));
			// Keeps the current page valid after items are removed.
			if(currentPage >= pageCount)currentPage = pageCount - 1;
		}

		int offset = ((getMeasuredWidth() - (sidePadding*2))/columns) - itemWidth;
		if(offset < 0) offset = 0;

		AbsoluteLayout.LayoutParams lpFrame = (LayoutParams) pageContainer.getLayoutParams();
		lpFrame.x = - currentPage * getMeasuredWidth();
		lpFrame.y = getContentTop();
		lpFrame.width = pageCount * getMeasuredWidth();
		lpFrame.height = getContentHeight();
		pageContainer.layout(lpFrame.x , lpFrame.y, lpFrame.x + lpFrame.width, lpFrame.y + lpFrame.height);

		// After each full row the next tile starts a new row on the same page; after each full
		// page it starts at the top of the next page, pageIndex widths to the right.
		int nextLeft = sidePadding+offset/2;
		int nextTop = 0;
		int pageIndex = 0;
		AppIconItem item = null;
		if (pagingEnabled) {
			for (int i = 0; i < items.size(); i++) {
				item = (AppIconItem) items.get(i);
				item.moveTo(nextLeft, nextTop, pressed); // 标准
				// Clears any pressed state left on an icon by a drag or tap.
				item.iconButton.setPressed(false);
				nextLeft += itemWidth + offset;
				if((i+1) % (columns*rows) == 0){
					pageIndex++;
					nextLeft = getMeasuredWidth() * pageIndex + sidePadding + offset/2;
					nextTop = 0;
				}else if( (i+1) % columns == 0){
					nextLeft = getMeasuredWidth() * pageIndex + sidePadding + offset/2;
					nextTop += itemHeight;
				}
			}

			// The "more" tile takes the slot after the last item.
			if (moreShown) {
				moreItem.root.setVisibility(VISIBLE);
				moreItem.moveTo(nextLeft, nextTop, pressed);
			}
		}
		updateDots();
	}
	

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Layout passes skip the grid while a refresh is pending.
		if(!refreshPending) relayout(false);
	}
	

	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		// Edit mode ends when the window is hidden.
		if(visibility == GONE) setEditMode(false);
		relayout(false);
	}
}
