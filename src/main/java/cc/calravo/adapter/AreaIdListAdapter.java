package cc.calravo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.AreaId;
import cc.calravo.ui.appWidget.MySectionIndexer;
import cc.calravo.ui.appWidget.MySideBar;
import cc.calravo.ui.appWidget.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists area codes as "Name (+code)". Unlike SectionListAdapter no header rows are inserted: list
 * positions are indexes into the given list, and the first row of each section shows the section
 * letter above itself. Areas must arrive grouped by sectionName; each run is one section.
 */
public class AreaIdListAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<AreaId> areaIds;
	private String[] mSections;
	private Integer[] mCounts;
	private MySectionIndexer mIndexer;

	public AreaIdListAdapter(LayoutInflater inflater, ArrayList<AreaId> areaIds, MySideBar sideBar) {
		this.inflater = inflater;
		this.areaIds = areaIds;
		processData();
		sideBar.setSections(mSections);
	}

	/**
	 * Fills mSections with the section names in list order and mCounts with the length of each
	 * run. For areas A, A, B the sections are {A, B} and the counts {2, 1}.
	 */
	private void processData() {
		List<String> sections = new ArrayList<String>();
		List<Integer> counts = new ArrayList<Integer>();
		String previous = null;
		for (AreaId areaId : areaIds) {
			String section = areaId.getSectionName();
			if (previous == null || !previous.equals(section)) {
				sections.add(section);
				counts.add(0);
				previous = section;
			}
			int last = counts.size() - 1;
			counts.set(last, counts.get(last) + 1);
		}
		mSections = sections.toArray(new String[sections.size()]);
		mCounts = counts.toArray(new Integer[counts.size()]);
		mIndexer = new MySectionIndexer(mSections, mCounts);
	}

	@Override
	public int getCount() {
		return areaIds.size();
	}

	@Override
	public Object getItem(int position) {
		return areaIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_area, parent, false);
			holder = new ViewHolder();
			holder.tvSection = (TextView) convertView.findViewById(R.id.tv_section);
			holder.tvArea = (TextView) convertView.findViewById(R.id.tv_area);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AreaId areaId = areaIds.get(position);
		int section = mIndexer.getSectionForPosition(position);
		if (mIndexer.getPositionForSection(section) == position) {
			holder.tvSection.setText(mSections[section]);
			holder.tvSection.setVisibility(View.VISIBLE);
		} else {
			holder.tvSection.setVisibility(View.GONE);
		}
		holder.tvArea.setText(areaId.getArea() + " (+" + areaId.getCode() + ")");
		return convertView;
	}

	static class ViewHolder {
		TextView tvSection;
		TextView tvArea;
	}

	@Override
	public int getPositionForSectionName(String name) {
		for (int i = 0; i < mSections.length; i++) {
			if (mSections[i].equals(name)) {
				return mIndexer.getPositionForSection(i);
			}
		}
		return -1;
	}

	@Override
	public int getPinnedHeaderState(int position) {
		int section = mIndexer.getSectionForPosition(position);
		if (section == -1) {
			return PINNED_HEADER_GONE;
		}
		int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		int section = mIndexer.getSectionForPosition(position);
		if (section != -1) {
			((TextView) header.findViewById(R.id.tv_section)).setText(mSections[section]);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}
}
