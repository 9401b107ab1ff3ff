/*
 * Shows three tabs (friends, all phone contacts in a sectioned list with a side bar, and
 * favorites) and keeps them in step with the server and the local friend table. Worker threads
 * read phone contacts and the friend table, then post message codes to a main-thread handler,
 * which rebuilds the list adapters. A server friend list starts one GetUserInfo request per friend
 * and is counted in reqTimes. Each reply, through getFriendInfo and generateData, copies server
 * fields into the matching phone contact and writes the friend row on its own thread. The last
 * reply finishes the pass and refreshes both lists, while two content observers reload data when
 * the friend provider or phone numbers change.
 */
package cc.calravo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calravo.R;
import cc.calravo.adapter.FriendAdapter;
import cc.calravo.adapter.SectionListAdapter;
import cc.calravo.bean.Contact;
import cc.calravo.bean.Friend;
import cc.calravo.bean.MoreUserMsg;
import cc.calravo.db.DalveRixDataBase;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.RPCService;
import cc.calravo.ui.appWidget.LoadStatusView;
import cc.calravo.ui.appWidget.MContactSearchView;
import cc.calravo.ui.appWidget.MSearchView;
import cc.calravo.ui.appWidget.MySideBar;
import cc.calravo.ui.appWidget.PinnedHeaderListView;
import cc.calravo.util.BitmapUtil;
import cc.calravo.util.Constants;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.MethodUtil;
import cc.calravo.util.UIUtils;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.dalverix.rpc.DalveRixRPC;

public class ContactFragment extends SherlockFragment implements View.OnClickListener
{
    private final String TAG = "ContactFragment";

    /**
     * Calling-code prefix read from preferences in init, with Constants.COUNTRY_CODE as the
     * default. Contact mobile numbers are passed through ContactsUtil.convertPrefix with it before
     * being compared with friend numbers, so a contact matches only when the converted string
     * equals the friend number exactly.
     */
    private String countryCode = "";
    /**
     * Set in init; generateData fetches the instance again if it is still null when a reply
     * arrives.
     */
    BitmapUtil bitmapUtil;

    /**
     * Becomes true once showAllView has built the section list from a non-null contacts list.
     * While it is false, opening the all tab or handling LOADFRIEND tries again to build the list.
     */
    private boolean isLoadAllContact = false;

    /**
     * Kept from onCreateView so later handler messages can build SectionListAdapter instances and
     * the pinned header view.
     */
    private LayoutInflater inflater;

    private TextView btnFriend;
    private TextView btnAll;
    private TextView btnFavorite;
    private TextView btnAdd; // 增加一个通讯录

    private ListView lvFriend;
    private ListView lvFavorite;
    private RelativeLayout rlPinned;
    private PinnedHeaderListView lvPinned;
    private MSearchView mSearchView;// 好友查询搜索
    private MContactSearchView mcSearchView;// 通信录的搜索

    /**
     * Created by initAllData and replaced on UPDATESYSYEMCONTACTS. It is null until the all tab
     * has been built, which is why UPDATEALL checks it.
     */
    private SectionListAdapter sectionAdapter;

    private FriendAdapter friendAdapter; // 蜜友
    /**
     * loadFavoriteData always assigns this, even for an empty favorites list, so the click
     * listener's null check only matters before the first load.
     */
    private FriendAdapter favAdatper; // 常用好友

    private MySideBar mySideBar;

    List<Contact> friends;
    /**
     * Written from several threads: the loader threads fill it under a lock on Constants.class and
     * only when it is null, while the ContactObserver thread replaces it under a lock on
     * List.class. Readers such as process, generateData and the handler use whichever list is
     * stored at that moment.
     */
    List<Contact> contacts;
    List<Contact> favorites;

    /**
     * Starts null, so the first showStates call (from loadData) always counts as a change and lays
     * out the friend tab.
     */
    private ViewState viewState;

    /**
     * Number of GetUserInfo requests still waiting for a reply. It is raised by the whole number
     * of requests before the first one is sent, and lowered once per reply in generateData. The
     * final sync step runs when it returns to zero.
     */
    private AtomicInteger reqTimes = new AtomicInteger(0);

    /**
     * Each value selects which list is visible, which button drawables are used, and which search
     * dialog the header opens.
     */
    public enum ViewState
    {
        ALLVIEW, FRIENDVIEW, FAVORITEVIEW;
    };

    /**
     * Values of Message.what handled by the handler below; UPDATESYSYEMCONTACTS is declared at the
     * end of the class.
     */
    private final int UPDATEFRIEND = 0x000f;
    private final int SHOWSTATUS = 0x0014;

    private final int UPDATEALL = 0x0032;
    private final int LOADFRIEND = 0x0033;
    private LoadStatusView loadStatusView;

    /**
     * Starts true and becomes false on any status other than "Success", in either process or
     * generateData. Nothing here sets it back to true, and the final step of a sync saves the
     * check code only while it is still true.
     */
    private boolean isSuccess = true;

    /**
     * Lets processDatas start at most one sync thread until generateData clears the flag on the
     * last reply. processChanage neither reads nor sets it.
     */
    private boolean isExcute = false;

    private LinearLayout header;

    /**
     * Watches phone data rows in the contacts provider. Each change re-reads all contacts on a new
     * thread, stores the result in contacts, and posts UPDATESYSYEMCONTACTS so the section list is
     * rebuilt on the main thread.
     */
    class ContactObserver extends ContentObserver
    {

        public ContactObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        @SuppressLint("NewApi")
        public void onChange(boolean selfChange)
        {
            // Sends the one-argument callback through the two-argument overload, so both callback
            // forms take the same path.
            Debug.i(TAG, "onChange  onChange");
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            new Thread()
            {
                public void run()
                {
                    // When the fragment is detached nothing is read, and the old contacts list
                    // stays in place.
                    if (getActivity() != null)
                    {
                        List<Contact> list = ContactsUtil.getContacts(getActivity());

                        synchronized (List.class)
                        {
                            Debug.e(TAG, "ContactObserver onChange  contacts=" + (contacts == null ? 0 : contacts.size()));
                            // A null result keeps the previous list and posts no message, so the
                            // section list stays as it was.
                            if (list == null)
                            {
                                return;
                            }

                            contacts = list;
                        }

                        Debug.e(TAG, "ContactObserver onChange  contacts=" + contacts.size());

                        // The adapter swap needs the main thread, so the worker thread only sends
                        // a message.
                        Message msg = new Message();
                        msg.what = UPDATESYSYEMCONTACTS;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }

    private List<Friend> dalveRixFriendList;

    private FriendObserver friendObserver;
    private ContactObserver contactObserver;

    /**
     * The application context, which the worker threads use: they can outlive the fragment's
     * attachment, when getActivity() returns null.
     */
    private Context context;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ContactFragment()
    {
        super();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_constact_main, null);
        init(view);
        return view;
    }

    /**
     * The order matters: the country code is read before any number matching, both observers are
     * registered, the views are found and wired, and the two search dialogs are created before
     * setHeader and loadData. loadData runs last because its showStates call touches the buttons,
     * the lists and mSearchView.
     */
    public void init(View view)
    {
        countryCode = SettingSharedPreference.getSharedPreferenceUtils().getDate(getActivity(),
                "SHARE_AREA_CODE", Constants.COUNTRY_CODE);

        bitmapUtil = BitmapUtil.getInstance();

        // Observes the app's own friend URI including descendants, so any change under it
        // schedules a reload of friends and favorites. onDestroy unregisters it.
        getActivity().getContentResolver().registerContentObserver(
                Uri.parse("content://cc.calravo.contentprovider.ChatMsgProvider/friend/"), true,
                friendObserver = new FriendObserver(new Handler()));

        // Observes all phone-number rows. The observer is kept in a field so onDestroy can
        // unregister it.
        getActivity()
                .getContentResolver()
                .registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
                        contactObserver = new ContactObserver(new Handler()));

        btnFriend = (TextView) view.findViewById(R.id.btn_serect);
        btnAll = (TextView) view.findViewById(R.id.btn_all);
        btnFavorite = (TextView) view.findViewById(R.id.btn_favorite);
        btnAdd = (TextView) view.findViewById(R.id.btn_add);

        lvFriend = (ListView) view.findViewById(R.id.lv_honey);
        lvFavorite = (ListView) view.findViewById(R.id.lv_favorite);
        lvPinned = (PinnedHeaderListView) view.findViewById(R.id.lv_pinned);
        rlPinned = (RelativeLayout) view.findViewById(R.id.rl_pinned);
        mySideBar = (MySideBar) view.findViewById(R.id.sideBar);
        loadStatusView = (LoadStatusView) view.findViewById(R.id.load_bar);

        btnFriend.setOnClickListener(this);
        btnAll.setOnClickListener(this);
        btnFavorite.setOnClickListener(this);
        btnAdd.setOnClickListener(this);

        lvPinned.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // view type 10 is a section header
                if (sectionAdapter.getItemViewType(position) != 10)
                {
                    Contact contact = (Contact) sectionAdapter.getItem(position);
                    MethodUtil.goToContactDetail(getActivity(), contact);
                    Debug.i(TAG, "contact=" + contact.name);
                }
            }
        });

        lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // friendAdapter is null until a non-empty friend list has been loaded.
                if (friendAdapter != null)
                {
                    Contact contact = (Contact) friendAdapter.getItem(position);
                    MethodUtil.goToContactDetail(getActivity(), contact);
                    Debug.i(TAG, "contact=" + contact.name);
                }
            }
        });

        lvFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (favAdatper != null)
                {
                    Contact contact = (Contact) favAdatper.getItem(position);
                    MethodUtil.goToContactDetail(getActivity(), contact);
                    Debug.i(TAG, "contact=" + contact.name);
                }
            }
        });

        // Both dialogs are created once and set up again each time a tab is shown. showAllView
        // gives mcSearchView its data, and the friend and favorite views set mSearchView's type
        // and listener.
        mSearchView = new MSearchView(getActivity(), R.style.popSearchDialog);
        mcSearchView = new MContactSearchView(getActivity(), R.style.popSearchDialog);
        setHeader(view);
        loadData();
    }

    /**
     * Builds the sectioned contact list from contacts; when contacts is null no adapter is built
     * and only the state is set. An empty list hides the side bar, and a non-empty one shows it
     * again if it was hidden.
     */
    private void initAllData()
    {

        if (contacts != null)
        {
            if (contacts.size() == 0)
            {
                mySideBar.setVisibility(View.GONE);
            }
            else
            {
                if (mySideBar.getVisibility() == View.GONE)
                {
                    mySideBar.setVisibility(View.VISIBLE);
                }
            }

            // The same adapter also listens for scroll events of the list it feeds, and the side
            // bar is given both the list and the adapter.
            mySideBar.setListView(lvPinned);
            sectionAdapter = new SectionListAdapter(inflater, contacts, mySideBar, lvPinned);
            // Inflated with lvPinned as parent but not attached, so the header gets layout params
            // matching the list.
            lvPinned.setPinnedHeaderView(inflater.inflate(R.layout.item_section, lvPinned, false));
            lvPinned.setAdapter(sectionAdapter);
            lvPinned.setOnScrollListener(sectionAdapter);
        }

        // When reached from showAllView, viewState is already ALLVIEW, so showStates finds no
        // change and does nothing; this is what keeps it from calling showAllView again.
        viewState = ViewState.ALLVIEW;
        showStates(viewState);
    }

    /**
     * The search field is not focusable, so a tap goes to its click listener and opens a dialog
     * instead of a keyboard. The field, the cancel button and the whole header all open the
     * contact search on the all tab and the friend search on the other two.
     */
    private void setHeader(View view)
    {
        header = (LinearLayout) view.findViewById(R.id.header);
        EditText etInput = (EditText) header.findViewById(R.id.et_input);
        etInput.setFocusable(false);
        etInput.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                switch (viewState)
                {
                case ALLVIEW:
                    mcSearchView.show();
                    break;
                case FRIENDVIEW:
                    mSearchView.show();
                    break;
                case FAVORITEVIEW:
                    mSearchView.show();
                    break;
                default:
                    break;
                }
            }
        });

        // The listener below has no effect on screen while the button stays hidden and disabled as
        // set here.
        Button btnCancel = (Button) header.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.GONE);
        btnCancel.setEnabled(false);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                switch (viewState)
                {
                case ALLVIEW:
                    mcSearchView.show();
                    break;
                case FRIENDVIEW:
                    mSearchView.show();
                    break;
                case FAVORITEVIEW:
                    mSearchView.show();
                    break;
                default:
                    break;
                }
            }
        });

        header.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                switch (viewState)
                {
                case ALLVIEW:
                    mcSearchView.show();
                    break;
                case FRIENDVIEW:
                    mSearchView.show();
                    break;
                case FAVORITEVIEW:
                    mSearchView.show();
                    break;
                default:
                    break;
                }
            }
        });

    }

    @Override
    public void onDestroy()
    {
        // Unregisters the observers that init registered, through the activity's resolver.
        super.onDestroy();
        if (friendObserver != null)
        {
            getActivity().getContentResolver().unregisterContentObserver(friendObserver);
        }
        if (contactObserver != null)
        {
            getActivity().getContentResolver().unregisterContentObserver(contactObserver);
        }
    }

    /**
     * The tab buttons go through showStates, which does nothing when that tab is already shown.
     * Any exception from creating a new contact is printed and dropped.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_all:
            showStates(ViewState.ALLVIEW);
            break;
        case R.id.btn_serect:
            showStates(ViewState.FRIENDVIEW);
            break;
        case R.id.btn_favorite:
            showStates(ViewState.FAVORITEVIEW);
            break;
        case R.id.btn_add:
            try
            {
                ContactsUtil.generateNewContact(getActivity());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 判断状态是否改变
     * 
     * @param state
     * @return 如果没有改变返回false，如果改变返回true
     */
    public boolean isChangeState(ViewState state)
    {
        // Besides comparing, this stores the new state. A caller that sets viewState itself before
        // calling it would see no change, and the tab would not be laid out.
        if (viewState == state)
        {
            return false;
        }
        else
        {
            viewState = state;
            return true;
        }
    }

    /**
     * 切换三个按钮时非兑现状态还有对应的按钮应当进行相应的状态切换
     * 
     * @param state
     */
    public void showStates(ViewState state)
    {
        // showBtnState runs after showViewState, so its drawables win. For FAVORITEVIEW,
        // showFavoriteView gives btnFriend the mid selector and btnAll the left one, then
        // showFavoriteBntPress sets btnFriend to the left selector and btnAll to the mid one.
        if (isChangeState(state))
        {
            // 切换按钮影藏的操作
            showViewState();
            showBtnState();
        }
    }

    /**
     * 切换影藏状态并隐藏初更改隐藏显示状态
     */
    public void showViewState()
    {
        switch (viewState)
        {
        case ALLVIEW:
            showAllView();
            break;
        case FRIENDVIEW:
            showFriendView();
            break;
        case FAVORITEVIEW:
            // Favorites are queried again from the database each time the tab is opened, before it
            // is shown.
            loadFavoriteData();
            showFavoriteView();
            break;
        default:
            break;
        }
    }

    public void showAllView()
    {
        btnAll.setBackgroundResource(R.drawable.bg_common_mid_btn);
        btnFriend.setBackgroundResource(R.drawable.comm_left_btn_selector);
        btnFavorite.setBackgroundResource(R.drawable.comm_right_btn_selector);

        // The section adapter is built the first time the tab is opened with the contacts loaded
        // (else LOADFRIEND builds it once they are). After that it is refreshed through UPDATEALL
        // and UPDATESYSYEMCONTACTS.
        if (!isLoadAllContact)
        {
            initAllData();
            isLoadAllContact = contacts != null;
        }

        showAndHiedAddBtn(true);

        lvFriend.setVisibility(View.GONE);
        rlPinned.setVisibility(View.VISIBLE);
        lvFavorite.setVisibility(View.GONE);

        // The dialog receives the current contacts list each time this tab is shown. A click on a
        // result opens its detail page, and a null result closes the dialog.
        mcSearchView.setData(contacts);
        mcSearchView.setOnSearchViewClistener(new MContactSearchView.OnSearchViewClickListener()
        {
            @Override
            public void doClick(Contact contact)
            {
                if (contact != null)
                {
                    MethodUtil.goToContactDetail(getActivity(), contact);
                }
                else
                {
                    mcSearchView.dismiss();
                }
            }
        });
    }

    public void showFavoriteView()
    {
        btnFavorite.setBackgroundResource(R.drawable.bg_common_right_btn);
        btnAll.setBackgroundResource(R.drawable.comm_left_btn_selector);
        btnFriend.setBackgroundResource(R.drawable.comm_mid_btn_selector);

        showAndHiedAddBtn(false);

        lvFriend.setVisibility(View.GONE);
        rlPinned.setVisibility(View.GONE);
        lvFavorite.setVisibility(View.VISIBLE);

        // The favorite tab sets search type 3 and the friend tab sets 1; the listener is replaced
        // each time a tab is shown.
        mSearchView.setSearType(3);
        mSearchView.setOnSearchViewClistener(new MSearchView.OnSearchViewClickListener()
        {

            @Override
            public void doClick(Cursor cursor)
            {
                if (cursor != null)
                {
                    // Cursor columns 1 to 10 fill the Contact fields in order and column 0 is not
                    // read. Type 1 is the same value generateData gives contacts built from server
                    // replies.
                    Contact contact = new Contact();
                    contact.dalverixPhone = cursor.getString(1);
                    contact.name = cursor.getString(2);
                    contact.email = cursor.getString(3);
                    contact.signature = cursor.getString(4);
                    contact.devicetoken = cursor.getString(5);
                    contact.isFavorite = cursor.getInt(6);
                    contact.headimguri = cursor.getString(7);
                    contact.sectionName = cursor.getString(8);
                    contact.contactid = cursor.getLong(9);
                    contact.searchSection = cursor.getString(10);
                    contact.type = 1;

                    MethodUtil.goToContactDetail(getActivity(), contact);
                }

                // Runs in both cases, so the dialog closes after opening a contact and also on a
                // null cursor.
                mSearchView.dismiss();
            }
        });
    }

    public void showFriendView()
    {
        btnFriend.setBackgroundResource(R.drawable.bg_common_mid_btn);
        btnAll.setBackgroundResource(R.drawable.comm_left_btn_selector);
        btnFavorite.setBackgroundResource(R.drawable.comm_right_btn_selector);

        showAndHiedAddBtn(true);

        lvFriend.setVisibility(View.VISIBLE);
        rlPinned.setVisibility(View.GONE);
        lvFavorite.setVisibility(View.GONE);

        mSearchView.setSearType(1);
        // Same cursor-to-Contact mapping as the favorite tab; only the search type set above
        // differs.
        mSearchView.setOnSearchViewClistener(new MSearchView.OnSearchViewClickListener()
        {

            @Override
            public void doClick(Cursor cursor)
            {
                if (cursor != null)
                {
                    Contact contact = new Contact();
                    contact.dalverixPhone = cursor.getString(1);
                    contact.name = cursor.getString(2);
                    contact.email = cursor.getString(3);
                    contact.signature = cursor.getString(4);
                    contact.devicetoken = cursor.getString(5);
                    contact.isFavorite = cursor.getInt(6);
                    contact.headimguri = cursor.getString(7);
                    contact.sectionName = cursor.getString(8);
                    contact.contactid = cursor.getLong(9);
                    contact.searchSection = cursor.getString(10);
                    contact.type = 1;

                    MethodUtil.goToContactDetail(getActivity(), contact);
                }

                mSearchView.dismiss();
            }
        });
    }

    /**
     * Shown on the all and friend tabs and hidden on favorites. Each branch changes visibility
     * only from the opposite state, so a button set to INVISIBLE is left untouched by both.
     */
    public void showAndHiedAddBtn(boolean isShowAddBtn)
    {
        if (isShowAddBtn)
        {
            if (btnAdd.getVisibility() == View.GONE)
            {
                btnAdd.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (btnAdd.getVisibility() == View.VISIBLE)
            {
                btnAdd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 对按钮的状态进行设置
     */
    public void showBtnState()
    {
        // Called after showViewState, so these drawables are the final look of the three tab
        // buttons.
        switch (viewState)
        {
        case ALLVIEW:
            showAllBtnPress();
            break;
        case FRIENDVIEW:
            showHoneyBntPress();
            break;
        case FAVORITEVIEW:
            showFavoriteBntPress();
            break;
        default:
            break;
        }
    }

    /**
     * In each of the three press methods the selected tab gets its bg_common_* drawable and the
     * other two get selectors.
     */
    public void showAllBtnPress()
    {
        btnFriend.setBackgroundResource(R.drawable.comm_left_btn_selector);
        btnAll.setBackgroundResource(R.drawable.bg_common_mid_btn);
        btnFavorite.setBackgroundResource(R.drawable.comm_right_btn_selector);
    }

    public void showFavoriteBntPress()
    {
        btnFriend.setBackgroundResource(R.drawable.comm_left_btn_selector);
        btnAll.setBackgroundResource(R.drawable.comm_mid_btn_selector);
        btnFavorite.setBackgroundResource(R.drawable.bg_common_right_btn);
    }

    public void showHoneyBntPress()
    {
        btnFriend.setBackgroundResource(R.drawable.bg_common_left_btn);
        btnAll.setBackgroundResource(R.drawable.comm_mid_btn_selector);
        btnFavorite.setBackgroundResource(R.drawable.comm_right_btn_selector);
    }

    /**
     * 加载初始数据
     */
    private void loadData()
    {
        // The friend tab is laid out at once on the calling thread, and the loading happens on a
        // worker thread. That thread loads contacts if none are stored, queries friends, and posts
        // LOADFRIEND. It then starts a full sync from Constants.friends, or, when that is null, a
        // change sync from Constants.changeFriends.
        Debug.e(TAG, " loadData ");
        showStates(ViewState.FRIENDVIEW);
        new Thread()
        {

            public void run()
            {
                synchronized (Constants.class)
                {
                    if (contacts == null)
                    {
                        // The null check runs under the Constants.class lock, the same lock
                        // processDatas and processChanage use, so these loaders do not both fill
                        // the list.
                        contacts = ContactsUtil.getContacts(context);
                    }
                }

                // The application context is used because this thread can still be running after
                // the fragment is detached.
                friends = DalveRixDataBase.getDalveRixDataBase().queryFriends(context.getContentResolver());
                Message msg = new Message();
                msg.what = LOADFRIEND;
                handler.sendMessage(msg);

                if (Constants.friends != null)
                {
                    Debug.e(TAG, " Constants.friends " + Constants.friends.size());
                    processDatas(null, Constants.friends);
                }
                else if (Constants.changeFriends != null)
                {
                    Debug.e(TAG, " Constants.changeFriends " + Constants.changeFriends.size());
                    processChanage(null, Constants.changeFriends);
                }
            };
        }.start();
    }

    /**
     * Runs on the main thread, from the handler or from UpdateRunn. When the fragment is not added
     * the previous friends list is reused. An empty or null result leaves the list's current
     * adapter in place.
     */
    private void loadFriendData()
    {
        Debug.e(TAG, " loadFriendData() ");
        if (isAdded())
        {
            friends = DalveRixDataBase.getDalveRixDataBase().queryFriends(getActivity().getContentResolver());
        }

        if (friends != null && friends.size() > 0)
        {
            friendAdapter = new FriendAdapter(getActivity(), friends, lvFriend);
            lvFriend.setAdapter(friendAdapter);
            friendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null or empty result still builds a FriendAdapter for favAdatper, but the list gets a null
     * adapter and so shows nothing.
     */
    private synchronized void loadFavoriteData()
    {
        if (isAdded())
        {
            favorites = DalveRixDataBase.getDalveRixDataBase().queryFavorites(getActivity().getContentResolver());
        }

        if (favorites != null && favorites.size() > 0)
        {
            favAdatper = new FriendAdapter(getActivity(), favorites, lvFavorite);
            lvFavorite.setAdapter(favAdatper);
        }
        else
        {
            favAdatper = new FriendAdapter(getActivity(), favorites, lvFavorite);
            lvFavorite.setAdapter(null);
        }
    }

    /**
     * 从服务器获取所有好友信息以及更新到本地数据库操作
     * 
     * @param status
     *            请求返回状态
     * @param fs
     *            好友列表信息
     */
    public void processDatas(final String status, final List<Friend> fs)
    {
        // While a sync is running (from this call until the last reply in generateData), further
        // calls return without starting a thread.
        if (!isExcute)
        {
            isExcute = true;
            Debug.e(TAG, "  processDatas thread");
            new Thread()
            {
                public void run()
                {
                    synchronized (Constants.class)
                    {
                        if (contacts == null)
                        {
                            contacts = ContactsUtil.getContacts(context);
                        }
                    }

                    process(status, fs);
                };
            }.start();
        }
    }

    /**
     * Has no guard, so each call starts a thread, and the requests add to reqTimes alongside any
     * pass already running.
     */
    public void processChanage(final String status, final List<Friend> fs)
    {
        Debug.e(TAG, "  processChanageDates");
        new Thread()
        {
            public void run()
            {
                synchronized (Constants.class)
                {
                    if (contacts == null)
                    {
                        contacts = ContactsUtil.getContacts(context);
                    }
                }
                processChangeDatas(status, fs);
            };
        }.start();
    }

    /**
     * Compares the server list with the local friend table and sends one info request per server
     * friend. For example, with server friends A, B, C and stored numbers A, B, D, it sends three
     * requests and adds 3 to reqTimes, and removing A, B and C leaves D. D's contact is then
     * cleared and its row is deleted.
     */
    public void process(String status, List<Friend> fs)
    {
        // A null status, as passed by loadData, is treated as success.
        if (status != null && !"Success".equals(status))
        {
            isSuccess = false;
        }
        Debug.i(TAG, "processDatas " + (fs == null) + "Constants.friends=" + (Constants.friends == null));
        // With no list given, the sync falls back to Constants.friends.
        if (fs == null)
        {
            Debug.i(TAG, "processDatas " + (fs == null) + " status=" + status);
            dalveRixFriendList = Constants.friends;
        }
        else
        {
            dalveRixFriendList = fs;
        }

        if (dalveRixFriendList != null && dalveRixFriendList.size() > 0)
        {
            int count = dalveRixFriendList.size();
            DalveRixDataBase dalveRixDataBase = DalveRixDataBase.getDalveRixDataBase();
            List<Contact> friContact = null;
            // When the fragment is detached friContact stays null, so the else branch sends every
            // request and nothing is deleted.
            if (isAdded())
            {
                friContact = dalveRixDataBase.queryFriends(getActivity().getContentResolver());
            }

            DalveRixRPC rpc = RPCService.instance().getDalveRixRPC();
            // Every request is counted before the first is sent, so an early reply cannot bring
            // the counter to zero while requests are still to be sent.
            reqTimes.addAndGet(count);
            if (friContact != null && friContact.size() > 0)
            {
                List<String> numbers = dalveRixDataBase.getFriendNumbers(context.getContentResolver());
                for (int i = 0; i < count; i++)
                {
                    Friend dalveRixFriend = dalveRixFriendList.get(i);
                    Debug.i(TAG, "  InfoChanged=" + dalveRixFriend.status + " dalveRixFriend=" + dalveRixFriend.number);
                    rpc.GetUserInfo(dalveRixFriend.number);
                    // List.remove drops one occurrence per call, so after the loop numbers holds
                    // only the stored friends that are absent from the server list.
                    numbers.remove(dalveRixFriend.number);
                }

                if (numbers != null)
                {
                    for (String number : numbers)
                    {
                        Debug.i(TAG, " 数据库中得好友  number=" + number + "contacts=" + (contacts == null ? 0 : contacts.size()));
                        if (contacts != null)
                        {
                            for (int i = 0, len = contacts.size(); i < len; i++)
                            {
                                Contact c = contacts.get(i);
                                String num = ContactsUtil.convertPrefix(c.mobliePhone, countryCode);
                                Debug.i(TAG, " 匹配  number=" + number + "c.mobliePhone=" + num);
                                // Only the first contact whose converted number matches is cleared
                                // of friend fields and given type 0, because of the break.
                                if (number.equals(num))
                                {
                                    c.devicetoken = "";
                                    c.headimguri = "";
                                    c.email = "";
                                    c.signature = "";
                                    c.isFavorite = 0;
                                    c.type = 0;
                                    c.dalverixPhone = "";
                                    break;
                                }
                            }

                        }

                        Debug.i(TAG, " 删除好友数据库中得好友  number=" + number);
                        // Each stale number is deleted on its own thread through the application
                        // context.
                        new DeleteTask(number).start();
                    }

                    // Posted so the friend list is rebuilt from the database on the main thread.
                    Message msg = new Message();
                    msg.what = UPDATEFRIEND;
                    handler.sendMessage(msg);
                }
            }
            else
            {
                // With no stored friends there is nothing to delete, so every server friend is
                // simply requested.
                for (int i = 0; i < count; i++)
                {
                    Debug.i(TAG, "processDatas   j=" + (i + 1));
                    rpc.GetUserInfo(dalveRixFriendList.get(i).number);
                }
            }

            Debug.i(TAG, "processDatas   end");
            Debug.i("kaka", "processDatas end");
        }
        else
        {
            // No requests are sent here, so only a friend list reload is posted.
            Debug.i(TAG, "no get data");
            Message msg = new Message();
            msg.what = UPDATEFRIEND;
            handler.sendMessage(msg);
        }
    }

    /**
     * 从服务器获取好友信息的回调接口
     * 
     * @param status
     *            状态
     * @param userInfo
     *            信息
     */
    public void getFriendInfo(final String status, final MoreUserMsg userInfo)
    {
        // Each reply gets its own thread, so several generateData calls can run at once. reqTimes
        // is an AtomicInteger, so each decrement returns a different value, and only the call that
        // gets zero runs the final step.
        new Thread()
        {
            public void run()
            {
                generateData(status, userInfo);
            }
        }.start();
    }

    /**
     * 封装数据更新到数据库中去
     * 
     * @param status
     *            状态
     * @param userInfo
     *            返回好友的信息
     */
    public void generateData(String status, MoreUserMsg userInfo)
    {
        // A null status skips the logging and the failure mark. It is also not "Success", so no
        // contact is built, but the counter is still lowered below.
        if (status != null)
        {
            Debug.i("XXX", " generateData ");
            Debug.i("ddd", "generateData   status=" + status + " reqTimes=" + reqTimes.get());
            if (!"Success".equals(status))
            {
                isSuccess = false;
            }
            Debug.i(TAG,
                    "generateData   status=" + status + " bc_userinfo=" + userInfo.getNumber() + " Signature="
                            + userInfo.getSignature());
        }

        // The counter is lowered before any branching, so failed replies count too. With reqTimes
        // at 3, three replies return 2, 1 and 0, and the third runs the final step whether or not
        // it succeeded.
        int lastTime = reqTimes.decrementAndGet();

        if ("Success".equals(status))
        {
            Contact contact = new Contact();
            contact.dalverixPhone = userInfo.getNumber();
            contact.name = userInfo.getUserName();
            String strSignature = userInfo.getSignature();

            // An empty or null signature is replaced with the default string resource.
            if (TextUtils.isEmpty(strSignature))
            {
                strSignature = context.getResources().getString(R.string.def_singtrue);
            }

            contact.signature = strSignature;
            contact.email = userInfo.getEmail();
            contact.devicetoken = userInfo.getDeviceToken();
            // The head image URI is derived from the number. The image bytes are saved under that
            // URI when there are any, so the row and the file use the same key.
            contact.headimguri = UIUtils.convertImgUrl(userInfo.getNumber());
            contact.type = 1;

            byte[] bytes = userInfo.getHeadImageData().clone();
            if (bitmapUtil == null)
            {
                bitmapUtil = BitmapUtil.getInstance();
            }
            Debug.i("imgimg", "bytes=" + bytes.length + " imguri=" + contact.headimguri + " contact.Number="
                    + contact.dalverixPhone);
            if (bytes != null && bytes.length > 0)
            {
                bitmapUtil.doSave(bytes, contact.headimguri);
            }

            // Copies server fields into the first phone contact whose converted number matches.
            // The new row takes that contact's id, name and search section, so a matched friend
            // keeps its phone-book name instead of the server name.
            if (contacts != null)
            {
                for (int i = 0, count = contacts.size(); i < count; i++)
                {
                    Contact c = contacts.get(i);
                    String number = ContactsUtil.convertPrefix(c.mobliePhone, countryCode);
                    if (!TextUtils.isEmpty(contact.dalverixPhone) && contact.dalverixPhone.equals(number))
                    {
                        contact.contactid = c.contactid;
                        contact.name = c.name;
                        c.devicetoken = contact.devicetoken;
                        c.headimguri = contact.headimguri;
                        c.email = contact.email;
                        c.signature = contact.signature;
                        c.isFavorite = contact.isFavorite;
                        c.dalverixPhone = contact.dalverixPhone;
                        c.type = 1;
                        contact.searchSection = c.searchSection;
                        break;
                    }
                }
            }

            // 插入数据到数据库中去
            new InsertTask(contact).start();

        }

        Debug.i(TAG, "processDatas   lastTime=" + lastTime);
        // Final step of a pass: save the check code if no failure was seen, reset the friend
        // status on the server for the stored user phone if one is set, clear isExcute, and post
        // UPDATEALL before UPDATEFRIEND. The handler receives the two messages in that order.
        if (lastTime == 0)
        {
            if (isSuccess)
            {
                ContactsUtil.saveCheckCode(context);
            }

            DalveRixRPC rpc = RPCService.instance().getDalveRixRPC();
            if (rpc != null)
            {
                String userNumber = SettingSharedPreference.getSharedPreferenceUtils().getDate(context,
                        "USER_PHONE", "");
                if (!TextUtils.isEmpty(userNumber))
                {
                    rpc.ResetFriendStatus(userNumber, 0);
                }
            }

            // Clearing the flag lets the next processDatas call start a new sync.
            isExcute = false;
            Message msg1 = new Message();
            msg1.what = UPDATEALL;
            handler.sendMessage(msg1);

            Message msg = new Message();
            msg.what = UPDATEFRIEND;
            handler.sendMessage(msg);
        }

        Debug.i("kaka", "generateData end");
    }

    /**
     * Requests info for each changed friend without comparing against the local table or deleting
     * anything. The status argument is not read. Replies are counted in the same reqTimes as a
     * full sync, so they share its final step.
     */
    public void processChangeDatas(String status, List<Friend> fs)
    {
        Debug.i("kaka", "progressChangeDatas");

        dalveRixFriendList = fs;

        if (dalveRixFriendList != null && dalveRixFriendList.size() > 0)
        {
            int count = dalveRixFriendList.size();
            reqTimes.addAndGet(count);
            for (int i = 0; i < count; i++)
            {
                Friend dalveRixFriend = dalveRixFriendList.get(i);
                RPCService.instance().getDalveRixRPC().GetUserInfo(dalveRixFriend.number);
            }
            Debug.i("kaka", "progressChangeDatas end");
        }
        else
        {
            Debug.i(TAG, "no get data");
            Message msg = new Message();
            msg.what = UPDATEFRIEND;
            handler.sendMessage(msg);
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment. All list adapters are set here.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case UPDATEFRIEND:
                loadFriendData();
                break;

            case SHOWSTATUS:
                if (loadStatusView != null)
                {
                    loadStatusView.showEmptyStatus();
                }
                break;
            // Refreshes the existing section list after a sync; nothing happens if the all tab was
            // never built.
            case UPDATEALL:

                if (sectionAdapter != null)
                {
                    sectionAdapter.updateData(mySideBar);
                }
                break;
            // Builds the friend adapter from the list the loadData thread queried, if that list is
            // non-empty. If the all tab is showing but was not built because contacts were still
            // null then, it is built now.
            case LOADFRIEND:
                Debug.e(TAG, " LOADFRIEND friends=" + (friends == null));
                if (friends != null && friends.size() > 0)
                {
                    friendAdapter = new FriendAdapter(getActivity(), friends, lvFriend);
                    lvFriend.setAdapter(friendAdapter);
                }
                if (viewState == ViewState.ALLVIEW && !isLoadAllContact)
                {
                    showAllView();
                }
                break;
            // Replaces the section list's adapter with one over the list the ContactObserver
            // thread just stored.
            case UPDATESYSYEMCONTACTS:
                sectionAdapter = new SectionListAdapter(inflater, contacts, mySideBar, lvPinned);
                lvPinned.setAdapter(sectionAdapter);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Reloads favorites and then friends from the database. It is posted to the handler, so it
     * runs on the main thread.
     */
    class UpdateRunn implements Runnable
    {

        @Override
        public void run()
        {
            loadFavoriteData();
            loadFriendData();

        }

    }

    /**
     * Debounces friend table changes: each change cancels the pending reload and schedules a new
     * one 800 ms later. Three changes 100 ms apart therefore cause one reload, 800 ms after the
     * last change.
     */
    class FriendObserver extends ContentObserver
    {

        public FriendObserver(Handler handler)
        {
            super(handler);

        }

        @Override
        @SuppressLint("NewApi")
        public void onChange(boolean selfChange)
        {
            Debug.i(TAG, "onChange  onChange");
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            if (updateRunn != null)
            {
                handler.removeCallbacks(updateRunn);
            }
            updateRunn = new UpdateRunn();
            handler.postDelayed(updateRunn, 800);
        }

    }

    /**
     * The most recently posted reload, kept so the next change can cancel it.
     */
    UpdateRunn updateRunn;

    /**
     * Each database write runs on its own thread, through the application context, so a write
     * still lands after the fragment is detached.
     */
    class InsertTask extends Thread
    {
        private Contact contact;

        public InsertTask(Contact contact)
        {
            this.contact = contact;
        }

        @Override
        public void run()
        {
            DalveRixDataBase.getDalveRixDataBase().updateOrInsertFriend(context.getContentResolver(), contact);
        }

    }

    /**
     * Deletes one friend row by number on its own thread, through the application context.
     */
    class DeleteTask extends Thread
    {
        private String number;

        public DeleteTask(String number)
        {
            this.number = number;
        }

        @Override
        public void run()
        {
            DalveRixDataBase.getDalveRixDataBase().deleteFriendByNumber(context.getContentResolver(), number);
        }

    }

    /**
     * Updates the friend row for a number with the given contact, on its own thread.
     */
    class UPdateTask extends Thread
    {
        private String number;
        private Contact contact;

        public UPdateTask(String number, Contact contact)
        {
            this.number = number;
            this.contact = contact;
        }

        @Override
        public void run()
        {
            DalveRixDataBase.getDalveRixDataBase().updateFriendByNumber(context.getContentResolver(), number,
                    contact);
        }

    }

    /**
     * Its value differs from the other message codes, so the handler's switch can tell the contact
     * reload apart from them.
     */
    private final int UPDATESYSYEMCONTACTS = 0x004C;
}
