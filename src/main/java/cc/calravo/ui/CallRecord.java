/*
 * Lists call log groups loaded by CallLogManager and lets the user switch between all groups and
 * only those whose status is 0 or 3, clear every group, or delete chosen groups. Loading and
 * deleting run on plain threads, which then post codes to a handler created with the fragment, so
 * list and dialog updates run on that handler's thread. The adapter is backed by one list,
 * totleGroups, which is refilled in place from allGroups or loseTotleGroup; showAll, showLose and
 * doRemoveItem edit these lists under the CallLogAdapter.class lock. In delete mode a bottom bar
 * is added as a separate window through the WindowManager and removed again when the mode ends.
 */
package cc.calravo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.adapter.CallLogAdapter;
import cc.calravo.bean.LogGroup;
import cc.calravo.ui.appWidget.UpLoadListView;
import cc.calravo.util.CallLogManager;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.MethodUtil;
import cc.calravo.util.UIUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class CallRecord extends SherlockFragment implements View.OnClickListener {
	private final String TAG = CallRecord.class.getSimpleName(); 
	private TextView btnAll, btnLose;
	private Button btnClear;
	private UpLoadListView upLoadListView;
	private List<LogGroup> totleGroups;
	private List<LogGroup> allGroups;
	private List<LogGroup> loseTotleGroup;

	private CallLogManager callLogManager;

	MenuItem menuItem;
	
	private Dialog tipDialog;
	private Dialog  waitDialog;
	/*
	 * 删除通知
	 */
	private final int DELETE_All = 40;
	/**
	 * Message codes for the handler; the only rule is that the values stay distinct so that each
	 * switch case matches one code.
	 */
	private final int DELETE_ITEMS = 30;
	private final int LOADING_DATE = 0;
	private final int LOADING_PAGER = 1;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * messages sent from worker threads are handled on that thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case LOADING_DATE:
				// This reads the groups that getCallLogs prepared on the worker thread before it
				// posted LOADING_DATE.
				allGroups = callLogManager.getLogGroup();
				
				// totleGroups is a separate copy, so the filters can clear and refill it without
				// losing the contents of allGroups.
				totleGroups = new ArrayList<LogGroup>();
				totleGroups.clear();
				totleGroups.addAll(allGroups);
				// Reset so the next showLose rebuilds the filtered list from the freshly loaded
				// data.
				loseTotleGroup = null;
				
				// Each load creates a new adapter that holds the totleGroups reference itself, so
				// later in-place edits appear after notifyDataSetChanged.
				callLogAdapter = new CallLogAdapter(totleGroups, getActivity(),CallRecord.this, upLoadListView);
				if(upLoadListView != null){
					upLoadListView.setAdapter(callLogAdapter);
				}
				break;
			case LOADING_PAGER:
				// Only an arg1 of 12 shows the list's no-data state; every LOADING_PAGER message
				// refreshes the adapter.
				if(msg.arg1 == 12 && upLoadListView != null){
					upLoadListView.showNoData();
				}
				if(callLogAdapter != null){
					callLogAdapter.notifyDataSetChanged();
				}
				break;
			case DELETE_ITEMS:
				if(waitDialog != null){
					waitDialog.dismiss();
				}
				// Closing the bar also turns off the adapter's delete status and re-enables the
				// clear button.
				closeDeleteView();
				if(callLogAdapter != null){
					callLogAdapter.notifyDataSetChanged();
				}
				break;
			case DELETE_All:
				if(waitDialog != null){
					waitDialog.dismiss();
				}
				// The lists are emptied here, on the UI thread, once the worker has deleted the logs.
				if(msg.arg1 == 1){
					clearAllLogs();
				}
				if(callLogAdapter != null){
					callLogAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Records which filter was chosen last; showAll and showLose set it.
	 */
	private boolean isShowAll = true;

	private CallLogAdapter callLogAdapter;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout's own root layout parameters are not applied.
		View view = inflater.inflate(R.layout.fragment_callrecord_main, null);
		init(view);
		return view;
	}

	WindowManager wm;
	ImageButton ivDelete;
	
	View popView = null;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Inflating popView here means isShown and closeDeleteView work even before delete mode is
		// first entered.
		popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_bottom_delete, null);
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	

	/**
	 * The lists are cleared in place instead of replaced, and each one is null-checked because
	 * this can run before any load.
	 */
	public void clearAllLogs(){
		if(totleGroups != null){
			totleGroups.clear();
		}
		if(allGroups != null){
			allGroups.clear();
		}
		if(loseTotleGroup != null){
			loseTotleGroup.clear();
		}
		// totleGroups backs the adapter, so the list must hear of the change.
		if(callLogAdapter != null){
			callLogAdapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * CallLogManager must exist before laodData, since the worker skips loading quietly while
	 * callLogManager is null.
	 */
	public void init(View view) {
		btnAll = (TextView) view.findViewById(R.id.btn_all);
		btnLose = (TextView) view.findViewById(R.id.btn_lose);
		btnClear = (Button) view.findViewById(R.id.btn_clear);
		upLoadListView = (UpLoadListView) view.findViewById(R.id.lv_uploadview);

		btnAll.setOnClickListener(this);
		btnLose.setOnClickListener(this);
		btnClear.setOnClickListener(this);

		upLoadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Debug.i(TAG, "position="+position+" id="+id);
				// While the delete bar is showing, a tap only closes it; otherwise it calls the
				// group's number.
				if(isShown()){
					closeDeleteView();
				}else{
     				if (callLogAdapter != null) {
						LogGroup group = (LogGroup) callLogAdapter.getItem(position);
						MethodUtil.goToCall(getActivity(), group.number, 22);
					}
				}
			}

		});

		callLogManager = new CallLogManager(getActivity().getApplicationContext());
		showAllBtnPress();
		laodData();

	}

	public void laodData() {
		// getCallLogs runs off the UI thread; the adapter is built later when LOADING_DATE is
		// handled.
		new Thread() {
			public void run() {
				if (callLogManager != null) {
					callLogManager.getCallLogs();
					Message msg = new Message();
					msg.what = LOADING_DATE;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_all:
			showAll();
			break;
		case R.id.btn_lose:
			showLose();
			break;
		case R.id.btn_clear:
			// The confirm dialog has a null title; its listener dismisses it and starts the clear
			// only when the adapter has at least one item.
			tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(), null,  
					getResources().getString(R.string.clear),new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if(tipDialog != null){
						tipDialog.dismiss();
					}

					if (callLogAdapter != null && callLogAdapter.getCount()>0) {
						// The loading dialog is created once here and then reused, though
						// doDeleteItem replaces it with a new dialog.
						if(waitDialog == null){
							waitDialog =DialogUtil.showLoadingDialog(getActivity());
						}
						waitDialog.show();
						doDeleteAllItems();
					}
				}
			});
			break;
		}

	}

	/**
	 * The selected tab gets the fixed background and the other tab gets the selector.
	 */
	public void showloseBtnPress() {
		btnAll.setBackgroundResource(R.drawable.comm_left_btn_selector);
		btnLose.setBackgroundResource(R.drawable.bg_common_right_btn);
	}

	public void showAllBtnPress() {
		btnAll.setBackgroundResource(R.drawable.bg_common_left_btn);
		btnLose.setBackgroundResource(R.drawable.comm_right_btn_selector);
	}

	/**
	 * Does nothing until LOADING_DATE has set totleGroups, allGroups and callLogAdapter. The lock is
	 * shared with doRemoveItem.
	 */
	private void showAll() {
		if(callLogAdapter == null){
			return;
		}
		isShowAll = true;
		synchronized (CallLogAdapter.class) {
			totleGroups.clear();
			totleGroups.addAll(allGroups);
		}
		changePageData();
		showAllBtnPress();
	}

	private void showLose() {
		if(callLogAdapter == null){
			return;
		}
		isShowAll = false;
		// Built on first use after each load and reused until the next one; removals leave it too.
		if(loseTotleGroup == null){
			// Filtering totleGroups gives every group here, because loseTotleGroup is null only
			// before the first load or right after one, when totleGroups is a full copy of
			// allGroups. With statuses 1, 0, 3, 2, the result keeps the second and third groups in
			// that order.
			generateLoseGroup();
		}
		synchronized (CallLogAdapter.class) {
			totleGroups.clear();
			totleGroups.addAll(loseTotleGroup);
		}
		changePageData();
		showloseBtnPress();
	}
	// Collects the groups whose status is 0 or 3
	private void generateLoseGroup() {
		loseTotleGroup = new ArrayList<LogGroup>();
		int size = totleGroups.size();
		for (int i = 0; i < size; i++) {
			LogGroup group = totleGroups.get(i);
			if (group.status == 0
					|| group.status == 3) {
				loseTotleGroup.add(group);
			}
		}
	}


	/**
	 * 数据更新后，通知UI 更新。
	 */
	private void changePageData() {
		callLogAdapter.notifyDataSetChanged();
	}


	private void generateDeleteView(){
		// The WindowManager is looked up on first use and cached for closeDeleteView.
		if(wm == null){
			wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		}
		// The bar is full width and 50dp high, pinned to the bottom, and FLAG_NOT_FOCUSABLE keeps
		// key input with the activity window.
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,UIUtils.dip2px(getActivity(), 50),
				WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		wlp.gravity = Gravity.BOTTOM;
		wm.addView(popView, wlp);
		
		// The delete button's listener is set again each time the bar is added.
		initDeleteBtn();
	}
	
	private void initDeleteBtn(){
		
		if(popView != null){
			ivDelete= (ImageButton) popView.findViewById(R.id.iv_delete);
		}
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap with no chosen groups does nothing; if the adapter is null, the confirm
				// dialog is still shown.
				if(callLogAdapter != null && callLogAdapter.isDeleLogGroupEmpty()){
					return;
				}
				tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(), null, 
						getResources().getString(R.string.tipdelete),new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(tipDialog != null){
									tipDialog.dismiss();
								}
								waitDialog =DialogUtil.showLoadingDialog(getActivity());
								waitDialog.show();
								doDeleteItem();
							}
						});
			}
		});
	}
	

	/**
	 * The same group is removed from every list, with matching done by equals, so that switching
	 * filters later cannot bring it back.
	 */
	public void doRemoveItem(LogGroup group){
		synchronized (CallLogAdapter.class) {
			totleGroups.remove(group);
			allGroups.remove(group);
			if(loseTotleGroup != null){
				loseTotleGroup.remove(group);
			}
		}
	}
	
	/**
	 * Lists are cleared in place so the adapter's reference sees them empty, by DELETE_All on the UI
	 * thread once the logs are deleted. DELETE_All is sent even after an exception so the wait
	 * dialog closes.
	 */
	private void doDeleteAllItems(){
		new Thread(){
			public void run() {
				Message msg = new Message();
				msg.what = DELETE_All;
				try {
					if(callLogAdapter != null){
						callLogAdapter.clearAllItems();
						// arg1 becomes 1 only if clearAllItems returns normally; after an
						// exception it stays 0 and the lists are kept.
						msg.arg1 = 1;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(msg);
				}
			};
		}.start();
	}
	
	/**
	 * DELETE_ITEMS is sent whether deleteChoiceItems succeeds or throws, so the wait dialog and
	 * the bar always close.
	 */
	private void doDeleteItem(){
		new Thread(){
			public void run() {
				Message msg = new Message();
				msg.what = DELETE_ITEMS;
				try {
					if(callLogAdapter != null){
						callLogAdapter.deleteChoiceItems();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(msg);
				}
			};
		}.start();
	}


	public void showDeleteView(){
		if(btnClear != null){
		 // The clear button stays disabled while in delete mode, so a full clear cannot start
		 // during selection.
		 btnClear.setEnabled(false);
		}
		if(callLogAdapter != null){
			callLogAdapter.showDeleteStatus(true);
		}
		
		if(popView == null){
			popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_bottom_delete, null);
        }
		// The bar is added only when it is not already showing, so the same view is not added to
		// the window twice.
		if (!popView.isShown()) {
			generateDeleteView();
		}
	}
	
	public boolean isShown(){
		// View.isShown is true only while popView is attached and it and all its ancestors are
		// visible.
		return popView != null && popView.isShown();
	}
	
	public void closeDeleteView(){
		if(btnClear != null){
			btnClear.setEnabled(true);
		}
		if(callLogAdapter != null){
			callLogAdapter.showDeleteStatus(false);
		}
        // removeView runs only while the bar is showing; otherwise this method just leaves delete
        // mode in the adapter and re-enables the clear button.
        if (isShown()) {
        	
        	if(wm == null){
    			wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    		}
        	
        	if(popView != null){
        		 wm.removeView(popView);
        	}
        }
     }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the bar window so it does not outlive the fragment.
		closeDeleteView();
	}
}
