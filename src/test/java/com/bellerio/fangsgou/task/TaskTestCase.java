/*
 * Base for the task-screen tests. It adds row, which asks the adapter returned by rows for one
 * row's view.
 */
package com.bellerio.fangsgou.task;

import android.view.View;
import android.widget.ListView;

import com.bellerio.fangsgou.AppTestCase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** The task screens' tests, and a row of their lists. */
public abstract class TaskTestCase extends AppTestCase {
	/** The view the screen's adapter draws for one row. */
	static View row(PullToRefreshListView list, int position) {
		ListView view = list.getRefreshableView();
		// A null convertView makes the adapter build a new view instead of reusing one.
		return rows(list).getView(position, null, view);
	}
}
