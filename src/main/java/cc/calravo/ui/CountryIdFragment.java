/*
 * Shows a country list for picking an area code, grouped by first letter under a pinned section
 * header and a side bar. init parses the areaLinear.txt asset with a SAX handler. It keeps the
 * entries whose names start with a letter A to Z in either case, gives each its section, and then
 * binds the list, side bar and adapter. Tapping a row returns the chosen AreaId to the host
 * activity with result code 100 and finishes that activity.
 */
package cc.calravo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import cc.calravo.R;
import cc.calravo.adapter.AreaIdListAdapter;
import cc.calravo.bean.AreaId;
import cc.calravo.ui.activity.RegesterActivity;
import cc.calravo.ui.appWidget.MySideBar;
import cc.calravo.ui.appWidget.PinnedHeaderListView;
import cc.calravo.util.SAXPraserHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CountryIdFragment extends BaseFragment {
	private Button btnBack;
	private PinnedHeaderListView listView;
	private ArrayList<AreaId> areaIdList;
	private MySideBar mySideBar;
	/**
	 * Kept from onCreateView so init can build the adapter and the pinned header with it.
	 */
	private LayoutInflater inflater;
	AreaIdListAdapter adapter;
	private final String TAG=CountryIdFragment.class.getSimpleName();
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater=inflater;
		View view=inflater.inflate(R.layout.fragment_countrylist, null);
		init(view);
		return view;
	}

	private void init(View view){
		// Parsing and grouping run synchronously here, on the calling thread, before any view is
		// bound.
		areaIdList=categoryAreaIdList(getAreaIdList());
		listView=(PinnedHeaderListView) view.findViewById(R.id.myListView);
		btnBack=(Button)view.findViewById(R.id.clause_btn_back);
		mySideBar=(MySideBar)view.findViewById(R.id.sideBar);
		// The side bar is given the list view and set up with setCountry before the adapter
		// receives it.
		mySideBar.setListView(listView);
		mySideBar.setCountry();
		adapter=new AreaIdListAdapter(inflater,areaIdList,mySideBar);
		// With attachToRoot false, the header takes the list's layout params but is not added to
		// the list as a child.
		listView.setPinnedHeaderView(inflater.inflate(R.layout.item_section, listView, false));
		listView.setAdapter(adapter);
		// The adapter serves both as the data source and as the scroll listener.
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(adapter!=null){
					// setResult delivers only the intent's data, so the result code 100 and the
					// AREA_ID_INTENT_KEY extra are what the caller reads.
					AreaId areaId=(AreaId)adapter.getItem(position);
					Intent intent=new Intent(getActivity(),RegesterActivity.class);
					intent.putExtra("AREA_ID_INTENT_KEY", areaId);
					getActivity().setResult(100, intent);
					getActivity().finish();
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
	/**get area id list
	 * @return
	 */
	private ArrayList<AreaId> getAreaIdList(){
		InputStream inputStream=null;
		try {
			// A new parser and a new handler are made on each call; the handler collects the
			// AreaId entries during the parse.
			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
			SAXPraserHelper handler = new SAXPraserHelper();
			// The asset has a .txt name but is parsed as XML.
			inputStream=getActivity().getAssets().open("areaLinear.txt");
			saxParser.parse(new InputSource(inputStream), handler);
			ArrayList<AreaId> list=handler.getAreaIdList();
			if(list!=null){
				for (AreaId areaId : list) {
					System.out.println(areaId);
				}
			}
			// The finally block still runs after this return, so the stream is closed on success
			// and after each caught exception.
			return list;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after a caught configuration, parse or read exception.
		return null;
	}
	/**sets each area's section name from its first letter; areas not starting with A-Z are dropped.
	* @param areaIdList
	* @return
	 */
	private ArrayList<AreaId> categoryAreaIdList(ArrayList<AreaId> areaIdList){
		int length=areaIdList.size();
		// Sized for the case where every entry is kept.
		ArrayList<AreaId> list=new ArrayList<AreaId>(length);
		AreaId entity=null;
		// Kept entries stay in input order; nothing is sorted here, so the sections follow the
		// asset's order.
		for(int index=0;index<length;index++){
			entity=areaIdList.get(index);
			// Only the upper-cased first character decides the section. Example: "brazil" gives
			// 'B' and section B, while a name starting with a digit or '+' matches no case and is
			// dropped.
			char symbol=Character.toUpperCase(entity.getArea().charAt(0));
			switch (symbol) {
			case 'A':
				entity.setSectionName("A");
				list.add(entity);
				break;
			case 'B':
				entity.setSectionName("B");
				list.add(entity);
				break;
			case 'C':
				entity.setSectionName("C");
				list.add(entity);
				break;
			case 'D':
				entity.setSectionName("D");
				list.add(entity);
				break;
			case 'E':
				entity.setSectionName("E");
				list.add(entity);
				break;
			case 'F':
				entity.setSectionName("F");
				list.add(entity);
				break;
			case 'G':
				entity.setSectionName("G");
				list.add(entity);
				break;
			case 'H':
				entity.setSectionName("H");
				list.add(entity);
				break;
			case 'I':
				entity.setSectionName("I");
				list.add(entity);
				break;
			case 'J':
				entity.setSectionName("J");
				list.add(entity);
				break;
			case 'K':
				entity.setSectionName("K");
				list.add(entity);
				break;
			case 'L':
				entity.setSectionName("L");
				list.add(entity);
				break;
			case 'M':
				entity.setSectionName("M");
				list.add(entity);
				break;
			case 'N':
				entity.setSectionName("N");
				list.add(entity);
				break;
			case 'O':
				entity.setSectionName("O");
				list.add(entity);
				break;
			case 'P':
				entity.setSectionName("P");
				list.add(entity);
				break;
			case 'Q':
				entity.setSectionName("Q");
				list.add(entity);
				break;
			case 'R':
				entity.setSectionName("R");
				list.add(entity);
				break;
			case 'S':
				entity.setSectionName("S");
				list.add(entity);
				break;
			case 'T':
				entity.setSectionName("T");
				list.add(entity);
				break;
			case 'U':
				entity.setSectionName("U");
				list.add(entity);
				break;
			case 'V':
				entity.setSectionName("V");
				list.add(entity);
				break;
			case 'W':
				entity.setSectionName("W");
				list.add(entity);
				break;
			case 'X':
				entity.setSectionName("X");
				list.add(entity);
				break;
			case 'Y':
				entity.setSectionName("Y");
				list.add(entity);
				break;
			case 'Z':
				entity.setSectionName("Z");
				list.add(entity);
				break;
			}
		}
		System.out.println("==========================");
		for (AreaId areaId : list) {
			System.out.println(areaId);
		}
		// Holds the same AreaId objects as the input, now with section names set.
		return list;
	}
}
