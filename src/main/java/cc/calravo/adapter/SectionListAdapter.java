/*
 * Presents contacts in a ListView with a header row before each run of contacts that share the
 * first letter, upper-cased, of sectionName. The same grouping drives a side bar, a section
 * indexer and a pinned header. processData runs once, from the constructor, and records where each
 * header sits in list positions, how many headers come up to each letter, and how many contacts
 * each letter has. getView and getItem turn a list position back into a contact index through
 * findStrInSection. Pinned-header and section queries go to a MySectionIndexer built from the
 * sorted letters and their counts.
 */
package cc.calravo.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.bean.Contact;
import cc.calravo.service.PhoneService;
import cc.calravo.ui.appWidget.MySectionIndexer;
import cc.calravo.ui.appWidget.MySideBar;
import cc.calravo.ui.appWidget.PinnedHeaderListView;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.MethodUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SectionListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, PinnedHeaderListView.PinnedHeaderAdapter, SectionIndexer, AbsListView.OnScrollListener {

	
	private AdapterView.OnItemClickListener linkedListener;
	private List<Contact> contacts;  
	/**
	 * Maps the list position of each header row to its letter. getView and getItemViewType use
	 * this map to tell header rows from contact rows.
	 */
	private Map<Integer, String> mSectionPosition = new HashMap<Integer, String>();  
	private final Map<String, View> currentViewSections = new HashMap<String, View>();  
	private final Map<Integer, String> posInSection = new HashMap<Integer, String>();  
	private final Map<String, Integer> sectionPosition = new HashMap<String, Integer>();  
	/**
	 * Maps each letter to the number of contacts it has; mCounts is built from these counts.
	 */
	private final Map<String, Integer> map = new HashMap<String, Integer>();  
	/**
	 * Maps each letter to the number of header rows up to and including its own. Subtracting that
	 * number from a list position gives a contact index.
	 */
	private final Map<String, Integer> reJustMap = new HashMap<String, Integer>();  
	private final int TYPE_SECTION = 10;  
	private final int TYPE_ITEM = 12;  
	protected final LayoutInflater inflater;  
	private ListView listView;
	
	public SectionListAdapter(LayoutInflater inflater, List<Contact> contacts, MySideBar sideBar,ListView mListView) {
		synchronized (List.class) {
			this.contacts = contacts;
		}
		this.inflater = inflater;
		// Must run before the two lines after it, which read the mSections and mCounts arrays that
		// processData creates.
		processData();
		sideBar.setSections(mSections);
		mIndexer=new MySectionIndexer(mSections,mCounts);
		listView = mListView;
	}

	public void updateData(MySideBar sideBar) {
		// Only redraws the list. The section tables are built once in the constructor and are not
		// rebuilt here, and sideBar is not used.
		notifyDataSetChanged();
	}
	
	private boolean isTheSame(String previousSection, String newSection) {
		return previousSection == null ? newSection == null : previousSection.equals(newSection);
	}
	

	private  void processData(){
		synchronized (List.class) {
			if(contacts != null){
				int i = 0; 
				int j = 0; 
				int rjPos = 0;
				int len = contacts.size();
				String previousSection = null; 
				String psectionName=null;
				for (i = 0; i < len; i++) {
					Contact contact = contacts.get(i);
					Debug.e("Section"," name="+contact.name+" phone="+contact.mobliePhone+" size="+contacts.size());
					psectionName = contact.sectionName.substring(0, 1);
					psectionName = psectionName.toUpperCase();
					Debug.e("Section"," previousSection="+previousSection+" psectionName="+psectionName);
					if (!isTheSame(previousSection, psectionName)) {
						// i + rjPos is the header's list position, because rjPos headers already
						// come before it. For contacts A1, A2, B1 this puts A at 0 and B at 3,
						// giving rows A, A1, A2, B, B1.
						mSectionPosition.put(i+rjPos, psectionName);
						previousSection = psectionName;
						rjPos ++;
						// Stored after the increment, so the count includes this letter's own
						// header: A maps to 1 and B maps to 2 in the example above.
						reJustMap.put(psectionName, rjPos);
					}
				
					
					if (map.get(psectionName) != null) {
						j = map.get(psectionName);
						j +=1;
						map.put(psectionName, j);
					}else {
						j = 1;
						map.put(psectionName, j);
					}
					posInSection.put(i,  psectionName);
				}
				
				
				Set<String> set = map.keySet();
				int keyLen = set.size();
				
				// mSections holds the distinct letters in sorted order, and mCounts is aligned
				// with it index by index. binarySearch relies on that sort. Each count takes in
				// the section's header row, so the indexer works in list positions.
				mSections = new String[keyLen];
				set.toArray(mSections);
				Arrays.sort(mSections);
				
				mCounts = new Integer[keyLen];
				for(i=0;i<mSections.length;i++) {
					mCounts[i]=map.get(mSections[i]) + 1;
				}
			}
		}
	}
	
	@Override  
	public int getPositionForSectionName(String name) {
		synchronized (List.class) {
			// Binary search is valid because mSections was sorted in processData. The index found
			// is then converted to a list position through the indexer.
			int i = Arrays.binarySearch(mSections, name);
			return i != -1 ? getPositionForSection(i) : -1;  
		}
	}
	@Override
	public int getCount() {
		synchronized (List.class) {
			// Header rows plus contacts, so the A1, A2, B1 example has 2 + 3 = 5 rows. This total
			// matches the rows only when each letter's contacts are contiguous, because
			// processData adds a header each time the letter changes.
			return mSections.length + contacts.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (List.class) {
			position = findStrInSection(position);
			return contacts.get(position);
		}
	}

	/**
	 * Converts a contact row's list position to a contact index. It finds the last header at or
	 * before the position and subtracts that header's count of headers. With headers at 0 and 3,
	 * position 4 becomes 4 - 2 = 2 (B1) and position 2 becomes 2 - 1 = 1 (A2).
	 */
	public int findStrInSection(int position) {
		synchronized (List.class) {
			Collection<Integer> keys = mSectionPosition.keySet();
			Integer[] rejust = new Integer[keys.size()];
			keys.toArray(rejust);
			Arrays.sort(rejust);
			Debug.e("Section"," findStrInSection position="+position);
			for(int i=0;i<rejust.length;i++) {
				if(position<rejust[i]) {
					// Only reached when i is greater than 0 in practice, because the first contact
					// always puts a header at position 0 and item positions are larger.
					String rejustName = mSectionPosition.get(rejust[i-1]);
					int rejustPos = reJustMap.get(rejustName);
					position = position-rejustPos;
					Debug.e("Section"," findStrInSection rejustName="+rejustName+" rejustPos="+rejustPos);
					break;
				}else {
					Debug.e("Section"," findStrInSection rejust[i]="+rejust[i]+" rejust.length="+rejust.length);
					// When the position lies past the last header, it belongs to the last section.
					if(i == rejust.length-1) {
						String rejustName = mSectionPosition.get(rejust[i]);
						int rejustPos = reJustMap.get(rejustName);
						position = position-rejustPos;
						Debug.e("Section"," findStrInSection rejustPos="+rejustPos);
						break;
					}
				}
			}	
			return position;
		}
	}

	public synchronized String getSectionName(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected Integer getLinkedPosition(int position) {
		return position;
	}

	protected void setSectionText(String section, View view) {
		TextView textView = (TextView) view.findViewById(R.id.tv_section);
		textView.setText(section);

	}
	@SuppressWarnings("unused")
	protected void replaceSectionViewsInMaps(String section, View theView) {
		synchronized (List.class) {
			if (currentViewSections.containsKey(theView)) {
				currentViewSections.remove(theView);
			}
			currentViewSections.put(section, theView);
		}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Header rows are disabled and unfocusable, so they do not take clicks or focus as
		// contacts do.
		if (mSectionPosition.get(position) != null) {
			view = inflater.inflate(R.layout.item_section, null);
			TextView tvsectionName = (TextView)view.findViewById(R.id.tv_section);
			tvsectionName.setText(mSectionPosition.get(position));
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}else {
			 view = inflater.inflate(R.layout.item_friend, null);
			 
			 position = findStrInSection(position);
			 Debug.e("Section","getView pos＝"+position);
			 Debug.e("Section","getView contacts＝"+contacts.size());
			 final Contact contact = contacts.get(position);
			 if (contact != null) {
				 TextView tvName = (TextView)view.findViewById(R.id.tv_name);
				 ImageView ivPhoto = (ImageView)view.findViewById(R.id.iv_photo);
				 TextView tvSingture = (TextView)view.findViewById(R.id.tv_signature);
				 LinearLayout layoutPic = (LinearLayout)view.findViewById(R.id.lv_pic);
				 LinearLayout layoutVidPic = (LinearLayout)view.findViewById(R.id.lv_vid_pic);
				 ImageView ivLittleLine = (ImageView)view.findViewById(R.id.iv_little_line);
				 
				 tvName.setText(contact.name);
				 // Type 1 contacts get the signature, the avatar and both call buttons. Every
				 // other type hides them and shows the default picture.
				 if (contact.type == 1) {//注册用户
					 layoutPic.setVisibility(View.VISIBLE);
					 layoutVidPic.setVisibility(View.VISIBLE);
					 ivLittleLine.setVisibility(View.VISIBLE);
					 tvSingture.setVisibility(View.VISIBLE);
					 
					 String strSintrue;
					 // Signatures over 12 characters are cut to 10 and followed by "...", so a
					 // 15-character signature shows as 13 characters. Signatures of 12 or fewer
					 // are shown whole.
					 if (contact.signature.length() > 12) {
						 strSintrue = contact.signature.substring(0,10);
						 strSintrue = strSintrue+"...";
					 } else {
						 strSintrue = contact.signature;
					 }
					 tvSingture.setText(strSintrue);
					 
					 // Tagged with the image URI so that the async callback can find this view.
					 // The callback only replaces the image when the drawable is not null.
					 ivPhoto.setTag(contact.headimguri);
					 
					Drawable drawable= BitmapUtil.getInstance().loadBitmap(contact.headimguri, new BitmapUtil.OnLoadBitmapListener() {
						@Override
						public void onLoadBitmap(String key, Drawable drawable) {
							ImageView imageView = (ImageView) listView
									.findViewWithTag(key);
							if (imageView != null && drawable != null) {
								imageView.setImageDrawable(drawable);
								imageView.postInvalidate();
							}
						}
					}, 1);
					if (drawable != null) {
						ivPhoto.setImageDrawable(drawable);
					} else {
						ivPhoto.setImageResource(R.drawable.ic_def_pic);
					}
					 
					layoutPic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (contact != null) {
								MethodUtil.goToCall(inflater.getContext(), contact.dalverixPhone, 22);
							}
						}
					});
					
					layoutVidPic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (contact != null) {
								String number = contact.dalverixPhone;
								try {
									// The video screen opens only if MakeCall returns without
									// throwing. Any exception is printed and nothing is opened.
									PhoneService.getSipEngine().MakeCall(number,true);
									MethodUtil.goToVedioCall(inflater.getContext(), number, 36);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					 
				 } else {
					 layoutPic.setVisibility(View.GONE);
					 layoutVidPic.setVisibility(View.GONE);
					 ivLittleLine.setVisibility(View.GONE);
					 tvSingture.setVisibility(View.GONE);
					 ivPhoto.setImageResource(R.drawable.ic_def_pic);
					 layoutPic.setOnClickListener(null);
					 layoutVidPic.setOnClickListener(null);
				 }
			 }
		}
		
		return view;  
	}  
	@Override  
	public int getItemViewType(int pos) {
		synchronized (List.class) {
			// Headers and contacts report different view types, decided by whether the position is
			// a key in mSectionPosition.
			return mSectionPosition.get(pos) != null ? TYPE_SECTION : TYPE_ITEM;
		}
	}  
	
	@Override
	public boolean isEmpty() {
		// Reports empty based on contacts only, which also means there are no headers.
		return contacts.isEmpty();
	}
	
	@Override  
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(linkedListener!=null)
			linkedListener.onItemClick(parent, view, getLinkedPosition(position), id);
	}  
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.linkedListener=onItemClickListener;
	}

	private SectionIndexer mIndexer;
	private String[] mSections;
	private Integer[] mCounts;
	@Override
	public int getPinnedHeaderState(int position) {
		// Without an indexer, or for a negative position, no pinned header is drawn.
		if (mIndexer==null||position<0) {
			return PINNED_HEADER_GONE;
		}
		
		final int section=getSectionForPosition(position);
		final int nextSectionPosition=getPositionForSection(section+1);
		// On the last row before the next section starts, the header is pushed up to make room for
		// the next one. If the indexer reports -1 for the next section, the header stays visible.
		if (nextSectionPosition!=-1&&position==nextSectionPosition-1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return  PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View header, int position,int alpha) {
		final int section=getSectionForPosition(position);
		final String title=(String) mIndexer.getSections()[section];
		((TextView)header.findViewById(R.id.tv_section)).setText(title);	
	}
	@Override
	public Object[] getSections() {
		// Returns a single empty section when there is no indexer, so callers still get a
		// non-empty array.
		return mIndexer==null?new String[]{""}:mIndexer.getSections();
	}
	@Override
	public int getPositionForSection(int section) {
		synchronized (List.class) {
			return mIndexer==null?-1:mIndexer.getPositionForSection(section);
		}
	}
	
	@Override
	public int getSectionForPosition(int position) {
		synchronized (List.class) {
			return mIndexer==null?-1:mIndexer.getSectionForPosition(position);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(final AbsListView listView, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
        // Only a PinnedHeaderListView is told the first visible position so that it can reposition
        // its header. Other lists are ignored.
        if (listView instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) listView).configureHeaderView(firstVisibleItem);
        }
	}

}
