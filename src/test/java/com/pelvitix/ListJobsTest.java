/*
 * Fills the ja_list form's list, grid and two-column tile view from the script's data source
 * through item templates, then checks what item clicks and a pull gesture report. Rows are read
 * back through the script scope each row view carries as its tag. Clicks are made with
 * performItemClick or raw touch events, and the script records the result in
 * PluginManager.dataStore under "clicked" or "states".
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: data lists, grids and multi-column lists filled through item templates, with item clicks and pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	/**
	 * Each row view's tag is its template's script scope. The label's text is what the binding
	 * wrote, such as "two@1" for item "two" at index 1.
	 */
	static String rowText(View row) {
		return ((TextView) view((ScriptObject) row.getTag(), "label")).getText().toString();
	}

	/**
	 * The event has x 10 at the given y, with down time and event time both 0.
	 */
	static void touch(View view, int action, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void templatesAreBoundFromTheDataSourceAndItemClicksReachTheScript() {
		// The rows are placed in the shared store under "jaRows" before open, so the form's script
		// finds them when it loads.
		JsonArray rows = new JsonArray();
		rows.set(0, "one");
		rows.set(1, "two");
		PluginManager.dataStore.put("jaRows", rows);
		ActivityCreator form = open("ja_list");
		AbsListView list = (AbsListView) view(form.formBinding, "rows");
		// the refresh header is row 0
		assertEquals("two@1", rowText(list.getChildAt(2)));
		// The click is made at position 2, which counts the header, and the script records that
		// same position.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("rows:2", PluginManager.dataStore.getString("clicked"));

		AbsListView grid = (AbsListView) view(form.formBinding, "cells");
		// Four cells, with item c at index 2.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("c@2", rowText(grid.getChildAt(2)));
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("cells:2", PluginManager.dataStore.getString("clicked"));

		ViewGroup tiles = (ViewGroup) view(form.formBinding, "tiles");
		assertEquals(3, tiles.getChildCount());
		View z = tiles.getChildAt(2);
		assertEquals("z@2", rowText(z));
		// z sits under x in the first of the two columns
		assertEquals(40, z.getTop());
		// A down and an up 5 px inside z's top count as one tap, which the script reports as index
		// 2.
		touch(tiles, MotionEvent.ACTION_DOWN, z.getTop() + 5);
		touch(tiles, MotionEvent.ACTION_UP, z.getTop() + 5);
		assertEquals("tiles:2", PluginManager.dataStore.getString("clicked"));
	}

	@Test
	public void pullingTheListPastItsHeaderRefreshesUntilTheScriptHidesIt() {
		ActivityCreator form = open("ja_list");
		View list = view(form.formBinding, "rows");
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 20);
		// The pull ends 180 px below the first move, and the release happens at that same point.
		touch(list, MotionEvent.ACTION_MOVE, 10 + 3 * 60);
		touch(list, MotionEvent.ACTION_UP, 10 + 3 * 60);
		// 1 pulled, 0 past the header's height, 2 refreshing on release, 3 hidden by hideRefreshLoading
		assertEquals("1023", PluginManager.dataStore.getString("states"));
	}
}
