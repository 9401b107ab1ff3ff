/*
 * Maps between section indices and list positions for a list grouped into consecutive runs. The
 * constructor turns the counts into start positions by a running sum, and getSectionForPosition
 * binary-searches those starts. Example: counts {2, 0, 3} give starts {0, 2, 2} and a total of 5.
 */
package cc.calravo.ui.appWidget;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * SectionIndexer over consecutive runs: section i holds counts[i] items and starts where section
 * i-1 ends. Sections and positions out of range give -1.
 */
public class MySectionIndexer implements SectionIndexer {

	private final String[] mSections;
	/** Start position of each section. */
	private final int[] mPositions;
	/** Total item count. */
	private final int mCount;

	/**
	 * sections and counts must be the same length, and counts must hold no null entries.
	 */
	public MySectionIndexer(String[] sections, Integer[] counts) {
		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mSections.length) {
			return -1;
		}
		return mPositions[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount) {
			return -1;
		}
		// The starts never decrease, so binary search works; with equal starts it may land on any
		// of them, hence the walk forward.
		int index = Arrays.binarySearch(mPositions, position);
		// An empty section shares its start with the next one; the last of equal starts owns it.
		if (index >= 0) {
			while (index + 1 < mPositions.length && mPositions[index + 1] == position) {
				index++;
			}
			return index;
		}
		// When the position is not found, -index-1 is the insertion point, so the section just
		// before it is returned. With starts {0, 2, 2}, position 3 gives index -4, which yields
		// section 2.
		return -index - 2;
	}
}
