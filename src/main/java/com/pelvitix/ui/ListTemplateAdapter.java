/*
 * Supplies rows to a ListView or PLA_ListView from XML template elements. getView renders the item
 * template through LayoutBuilder for each new row view. It then passes the row wrapper, position
 * and item data to the data-bound script callback, so the script fills in values on both new and
 * recycled rows. Data lives in a JsonArray that callers change with addItem, removeItem or
 * setDataSource. buildHeader and buildFooter render their templates the same way and store the
 * wrapper on the host under "header" or "footer"; the header is attached at once, the footer only
 * through setFooterVisible.
 */
package com.pelvitix.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvitix.ActivityCreator;
import com.pelvitix.LayoutBuilder;
import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.PLA.PLA_AbsListView;
import com.pelvitix.ui.PLA.PLA_ListView;
import com.pelvitix.util.AmoLog;

import org.w3c.dom.Element;

public final class ListTemplateAdapter extends BaseAdapter
{
	/**
	 * Multiplier applied to numeric template sizes and copied into every LayoutBuilder this class
	 * creates.
	 */
	public float scale = 1;
	public Element footerTemplate = null;
	boolean footerShown = false;
	public Element headerTemplate = null;
	boolean headerShown = false;
	ActivityCreator activity;
	ViewElement host;
	Element headerElement;
	Element itemTemplate;
	EventTarget dataBoundCallback = null;
	EventTarget extraCallback = null;
	public JsonArray dataSource = new JsonArray();
	/**
	 * Chooses PLA_AbsListView.LayoutParams for root views when true, and AbsListView.LayoutParams
	 * otherwise.
	 */
	boolean usePlaParams = false;
	RelativeLayout footerView = null;
	RelativeLayout headerView = null;
	
	public ListTemplateAdapter(ActivityCreator activityObj, ViewElement hostObj, Element headerTemplateObj, Element templateObj, ScriptObject dataObj, EventTarget listener)
	{
		// Defaults to no extra listener and standard list layout params.
		this(activityObj, hostObj, headerTemplateObj, templateObj, dataObj, listener, null, false);
	}
	
	public ListTemplateAdapter(ActivityCreator activityObj, ViewElement hostObj, Element headerTemplateObj, Element templateObj, ScriptObject dataObj, EventTarget listener, EventTarget extraListener, boolean usePla)
	{
		this.usePlaParams = usePla;
		this.activity = activityObj;
		this.host = hostObj;
		this.headerElement = headerTemplateObj;
		this.itemTemplate = templateObj;
		this.dataBoundCallback = listener;
		this.extraCallback = extraListener;
		// Any other value, null included, leaves the adapter with an empty array.
		if(dataObj instanceof JsonArray) {
			this.dataSource = (JsonArray)dataObj;
		}
		else {
			this.dataSource = new JsonArray();
		}
	}
	
	/**
	 * footerTemplate must be set before this is called. The footer is built and stored here but
	 * not attached to the list; setFooterVisible(true) attaches it.
	 */
	public void buildFooter()
	{
		LayoutBuilder builder = new LayoutBuilder(activity);
		builder.scale = this.scale;
		builder.pendingLoad = true;
		Element template = this.footerTemplate;
		RelativeLayout rootView = new RelativeLayout(activity);
		
		if (rootView.getLayoutParams() == null) {
			// 创建自己的layoutParams
			ViewGroup.LayoutParams lp;
			if (this.usePlaParams) {
				lp = new PLA_AbsListView.LayoutParams();
			}
			else {
				lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
			}
			rootView.setLayoutParams(lp);

			// 设定组件的宽度(width)
			String widthStr;
			widthStr = template.getAttribute("width");
			// Empty or "auto" gives WRAP_CONTENT, "fillparent" or "100%" gives FILL_PARENT, and a
			// plain integer is scaled, so "50" with scale 1.5 gives 75. Anything else, such as
			// "50px", is logged and falls back to WRAP_CONTENT. Height below follows the same
			// rules.
			if (widthStr.equals("") || widthStr.equalsIgnoreCase("auto")) {
				lp.width = AbsListView.LayoutParams.WRAP_CONTENT;
			} else if ("fillparent".equalsIgnoreCase(widthStr)
					|| "100%".equalsIgnoreCase(widthStr)) {
				lp.width = AbsListView.LayoutParams.FILL_PARENT;
			} else {
				try {
					lp.width = Integer.parseInt(widthStr);
					lp.width = (int) (lp.width * this.scale);
				} catch (Exception exp) {
					AmoLog.error("aMo", "List footerTemplate模板width数据格式不正确:" + widthStr);
					lp.width = AbsListView.LayoutParams.WRAP_CONTENT;
				}
			}

			// 设定组件的高度(height)
			String heightStr;
			heightStr = template.getAttribute("height");
			if (heightStr.equals("") || heightStr.equalsIgnoreCase("auto")) {
				lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
			} else if ("fillparent".equalsIgnoreCase(heightStr)
					|| "100%".equalsIgnoreCase(heightStr)) {
				lp.height = AbsListView.LayoutParams.FILL_PARENT;
			} else {
				try {
					lp.height = Integer.parseInt(heightStr);
					lp.height = (int) (lp.height * this.scale);

				} catch (Exception exp) {
					AmoLog.error("aMo", "List footerTemplate模板height数据格式不正确:" + heightStr);
					lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
				}
			}
		}
		rootView.setBackgroundColor(Color.TRANSPARENT);
		// Children never take focus, so focus stays with the list rather than with views inside
		// the footer.
		rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		// 设定Wrapper对象
		ViewElement rootViewWrapper = LayoutBuilder.createWrapper(host, rootView);
		// The tag links the view back to its wrapper; getView reads a row's tag back as the
		// callback's sender.
		rootView.setTag(rootViewWrapper);
		builder.renderLayout(rootViewWrapper, rootView, template);
		host.put("footer", rootViewWrapper);
		this.footerView = rootView;
	}
	
	/**
	 * Changes only the data, so the caller must notify the list before the rows refresh.
	 */
	public void removeItem(int index)
	{
		this.dataSource.remove(index);
	}
	
	public void setDataSource(JsonArray dataObj)
	{
		this.dataSource = dataObj;
	}
	
	public void addItem(Object item)
	{
		// Inserting at size() appends at the end.
		this.dataSource.insert(this.dataSource.size(), item);
	}
	
	/**
	 * buildFooter must have run first so that footerView exists. Nothing happens without a footer
	 * template, when the state is already as requested, or when the host is neither list type.
	 */
	public void setFooterVisible(boolean visible)
	{
		if (this.footerTemplate == null) return;
		if(this.footerShown == visible) return;
		
		// The scroll position is saved here because adding or removing the footer can move the
		// list, and it is restored at the end.
		int scrollX = this.host.view.getScrollX();
		int scrollY = this.host.view.getScrollY();
		
		if (this.host.view instanceof ListView) {
			this.footerShown = visible;
			ListView list = (ListView) this.host.view;
			if (visible) {
				list.addFooterView(this.footerView);
				// The adapter is set again after adding the footer so the list rebuilds its rows
				// with the footer in place.
				list.setAdapter(this);
			} else {
				list.removeFooterView(this.footerView);
			}
		} else if (this.host.view instanceof PLA_ListView) {
			this.footerShown = visible;
			PLA_ListView list = (PLA_ListView) this.host.view;
			if (visible) {
				list.addFooterView(this.footerView);
				list.setAdapter(this);
			} else {
				list.removeFooterView(this.footerView);
			}
		}
		
		this.host.view.scrollTo(scrollX, scrollY);
	}
	
	/**
	 * headerTemplate must be set before this is called. Unlike the footer, the header is marked as
	 * shown and added to a ListView or PLA_ListView host straight away.
	 */
	public void buildHeader()
	{
		LayoutBuilder builder = new LayoutBuilder(activity);
		builder.scale = this.scale;
		builder.pendingLoad = true;
		Element template = this.headerTemplate;
		RelativeLayout rootView = new RelativeLayout(activity);
		
		if (rootView.getLayoutParams() == null) {
			// 创建自己的layoutParams
			ViewGroup.LayoutParams lp;
			if (this.usePlaParams) {
				lp = new PLA_AbsListView.LayoutParams();
			}
			else {
				lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
			}
			rootView.setLayoutParams(lp);

			// 设定组件的宽度(width)
			String widthStr;
			widthStr = template.getAttribute("width");
			if (widthStr.equals("") || widthStr.equalsIgnoreCase("auto")) {
				lp.width = AbsListView.LayoutParams.WRAP_CONTENT;
			} else if ("fillparent".equalsIgnoreCase(widthStr)
					|| "100%".equalsIgnoreCase(widthStr)) {
				lp.width = AbsListView.LayoutParams.FILL_PARENT;
			} else {
				try {
					lp.width = Integer.parseInt(widthStr);
					lp.width = (int) (lp.width * this.scale);
				} catch (Exception exp) {
					AmoLog.error("aMo", "List headerTemplate模板width数据格式不正确:" + widthStr);
					lp.width = AbsListView.LayoutParams.WRAP_CONTENT;
				}
			}

			// 设定组件的高度(height)
			String heightStr;
			heightStr = template.getAttribute("height");
			if (heightStr.equals("") || heightStr.equalsIgnoreCase("auto")) {
				lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
			} else if ("fillparent".equalsIgnoreCase(heightStr)
					|| "100%".equalsIgnoreCase(heightStr)) {
				lp.height = AbsListView.LayoutParams.FILL_PARENT;
			} else {
				try {
					lp.height = Integer.parseInt(heightStr);
					lp.height = (int) (lp.height * this.scale);

				} catch (Exception exp) {
					AmoLog.error("aMo", "List headerTemplate模板height数据格式不正确:" + heightStr);
					lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
				}
			}
		}
		rootView.setBackgroundColor(Color.TRANSPARENT);
		rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		// 设定Wrapper对象
		ViewElement rootViewWrapper = LayoutBuilder.createWrapper(host, rootView);
		rootView.setTag(rootViewWrapper);
		builder.renderLayout(rootViewWrapper, rootView, template);
		host.put("header", rootViewWrapper);
		this.headerView = rootView;
		this.headerShown = true;
		if (this.host.view instanceof ListView) {
			ListView list = (ListView) this.host.view;
			list.addHeaderView(this.headerView);
		} else if (this.host.view instanceof PLA_ListView) {
			PLA_ListView list = (PLA_ListView) this.host.view;
			list.addHeaderView(this.headerView);
		}
	}
	
	public void setHeaderVisible(boolean visible)
	{
		// Only hiding the header is handled here
		if (visible == true) return;
		
		// Nothing happens without a header template or when the header is already hidden.
		if (this.headerTemplate == null) return;
		if(this.headerShown == visible) return;
		
		if (this.host.view instanceof ListView) {
			this.headerShown = visible;
			ListView list = (ListView) this.host.view;
			if (visible) {
			} else {
				list.removeHeaderView(this.headerView);
			}
		} else if (this.host.view instanceof PLA_ListView) {
			this.headerShown = visible;
			PLA_ListView list = (PLA_ListView) this.host.view;
			if (visible) {
			} else {
				list.removeHeaderView(this.headerView);
			}
		}
	}	
	
	@Override
	public int getCount() 
	{
		// A null array, as after setDataSource(null), counts as empty.
		return (this.dataSource == null) ? 0 : this.dataSource.size(); 
	}
	
	@Override
	public Object getItem(int position) 
	{
		// Positions at or past the end give null.
		return position < this.dataSource.size() ? this.dataSource.getAt(position) : null; 
	}
	
	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the row id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutBuilder builder = new LayoutBuilder(activity);
		builder.scale = this.scale;
		builder.pendingLoad = true;
		
		
		// The template is rendered only for a new row view. A recycled convertView keeps its built
		// layout and only goes through the data-bound callback below.
		if (convertView == null) {
			Element template = this.itemTemplate;
			RelativeLayout rootView = new RelativeLayout(activity);
			convertView = rootView;
			
			if (convertView.getLayoutParams() == null) {
				// 创建自己的layoutParams
				ViewGroup.LayoutParams lp;
				if (this.usePlaParams) {
					lp = new PLA_AbsListView.LayoutParams();
				}
				else {
					lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT);
				}
				convertView.setLayoutParams(lp);

				// 设定组件的宽度(width)
				String widthStr;
				widthStr = template.getAttribute("width");
				if (widthStr.equals("") || widthStr.equalsIgnoreCase("auto")) {
					lp.width = AbsListView.LayoutParams.WRAP_CONTENT;
				} else if ("fillparent".equalsIgnoreCase(widthStr)
						|| "100%".equalsIgnoreCase(widthStr)) {
					lp.width = AbsListView.LayoutParams.FILL_PARENT;
				} else {
					try {
						lp.width = Integer.parseInt(widthStr);
						lp.width = (int) (lp.width * this.scale);
					} catch (Exception exp) {
						AmoLog.error("aMo", "List Template模板width数据格式不正确:" + widthStr);
						lp.width = AbsListView.LayoutParams.WRAP_CONTENT;
					}
				}

				// 设定组件的高度(height)
				String heightStr;
				heightStr = template.getAttribute("height");
				if (heightStr.equals("") || heightStr.equalsIgnoreCase("auto")) {
					lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
				} else if ("fillparent".equalsIgnoreCase(heightStr)
						|| "100%".equalsIgnoreCase(heightStr)) {
					lp.height = AbsListView.LayoutParams.FILL_PARENT;
				} else {
					try {
						lp.height = Integer.parseInt(heightStr);
						lp.height = (int) (lp.height * this.scale);

					} catch (Exception exp) {
						AmoLog.error("aMo", "List Template模板height数据格式不正确:" + heightStr);
						lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
					}
				}
			}
			rootView.setBackgroundColor(Color.TRANSPARENT);
			rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			
	   		// 设定Wrapper对象
	   		ViewElement rootViewWrapper = LayoutBuilder.createWrapper(this.host, rootView);
	   		rootView.setTag(rootViewWrapper);
    		builder.renderLayout(rootViewWrapper, rootView, template);
		}
		
		Object rowData = this.dataSource.getAt(position);
		// Without a callback, a recycled row keeps whatever content it last showed.
		if (this.dataBoundCallback != null) {
			AmoLog.debug("aMo", "ListItem DataBound:" + position);
			ScriptObject dataObj = new ScriptObject(ScriptObject.PROTOTYPE);
			dataObj.put("sender", convertView.getTag());
			dataObj.put("position", Integer.valueOf(position));
			dataObj.put("itemData", rowData);
			Object[] params = { dataObj };
			activity.invokeCallback(this.dataBoundCallback, params);
		}
		
		return convertView; 
	}

}
