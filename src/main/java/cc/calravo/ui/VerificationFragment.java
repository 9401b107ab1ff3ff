/*
 * Drives the SMS verification step of registration. The user types the code or it is filled in
 * from an incoming SMS, then CheckAuthCode sends it over RPC, and the reply arrives as a broadcast
 * that RPCBroadCastReceiver handles according to RPC_TYPE. A ContentObserver on the SMS provider
 * calls readSms, which posts the newest inbox message to handler, and handler copies its first run
 * of four or more digits into the code field. On success the phone and code are saved, contacts
 * may be uploaded on a background thread, and CalraVoActivity opens. onDestroy unregisters both
 * the receiver and the observer.
 */
package cc.calravo.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.calravo.R;
import cc.calravo.bean.Verfication;
import cc.calravo.preference.SettingSharedPreference;
import cc.calravo.service.PhoneService;
import cc.calravo.service.RPCService;
import cc.calravo.ui.activity.GuideActivity;
import cc.calravo.ui.activity.CalraVoActivity;
import cc.calravo.ui.activity.SplashFirstAcitivity;
import cc.calravo.util.ContactsUtil;
import cc.calravo.util.Debug;
import cc.calravo.util.DialogUtil;
import cc.calravo.util.UIUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalverix.rpc.impl.ContactListImpl;

public class VerificationFragment extends BaseFragment {
    private final String TAG = VerificationFragment.class.getSimpleName();
    private EditText etCode;
    private Button btnEnter;
    private String phone;
    private boolean isSuccessAuthCode = false;
    /**
     * Registered in init during onCreateView and unregistered in onDestroy; the null check there
     * covers a fragment destroyed before its view was ever created.
     */
    private RPCBroadCastReceiver rpcReceiver;
    /**
     * Created only on the first Enter tap; later taps reuse the stored dialog without calling
     * showLoadingDialog again, and each RPC result dismisses it only if it is showing.
     */
    Dialog waitingDialog;
    private Button btnBack;
    private TextView tvSugesstion;
    private Button btnOk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verification, null);
        // init reads the arguments and wires every listener, so it must run on the freshly
        // inflated view before that view is returned.
        init(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The SMS observer is registered here, once the activity exists, rather than in init;
        // onDestroy removes it.
        initContendProvider();
    }

    /**
     * 在这个方法中可以做一些收尾工作和资源回收，比如加载的线程、线程池、receiver，观察者等。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both unregistrations mirror the registrations in init and initContendProvider, so
        // neither callback keeps reaching this fragment after it is destroyed.
        if (smsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(smsObserver);
        }
        if (rpcReceiver != null) {
            getActivity().unregisterReceiver(rpcReceiver);
        }
    }

    private void init(View view) {
        tvSugesstion = (TextView)view.findViewById(R.id.tv_sugesstion);
        btnBack = (Button) view.findViewById(R.id.verificate_btn_back);
        btnOk = (Button) view.findViewById(R.id.btn_verificate_complete);
        rpcReceiver = new RPCBroadCastReceiver();
        // Registering before any Enter tap means the reply to CheckAuthCode cannot arrive before a
        // listener exists.
        getActivity().registerReceiver(rpcReceiver, new IntentFilter("net.dalverix.rpc.broadcast"));
        Bundle bundle = getArguments();
        // This phone value is sent with the code, shown in the call-back dialog and saved as
        // USER_PHONE after a successful check.
        phone = bundle.getString("USER_PHONE");
        btnEnter = (Button) view.findViewById(R.id.btn_regester_continue);
        etCode = (EditText) view.findViewById(R.id.et_code);

        // 仅在日语环境下显示
        String loc = Locale.getDefault().getLanguage();
        // Only when the default locale language is "ja" are the call-back button and its hint made
        // visible; otherwise they keep the visibility set by the layout.
        if("ja".equals(loc)){
            btnOk.setVisibility(View.VISIBLE);
            tvSugesstion.setVisibility(View.VISIBLE);
        }

        btnOk.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The message is the phone number followed by a string resource; only the confirm
                // choice places the call through UIUtils.call.
                DialogUtil.showConfirmAndCancelDialog(getActivity(), null, phone + getString(R.string.dialog_smsmessage_back_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIUtils.call(getActivity(), "0312345678");
                    }
                });
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (etCode == null) {
                    return;
                }
                String code = etCode.getText().toString();
                // An empty field shows a tip dialog and sends nothing, so no loading dialog
                // appears.
                if (TextUtils.isEmpty(code)) {
                    DialogUtil.showTipDialog(getActivity(), null, getString(R.string.dialog_message_sms_number));
                    return;
                }

                if (waitingDialog == null) {
                    waitingDialog = DialogUtil.showLoadingDialog(getActivity());
                }
                SettingSharedPreference.getSharedPreferenceUtils();
                // Nothing comes back from this call; the outcome arrives later as a broadcast
                // handled by RPCBroadCastReceiver.
                RPCService.instance().getDalveRixRPC().CheckAuthCode(phone, SplashFirstAcitivity.REG_ID, code);
            }

        });
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the screen must be confirmed first; only the confirm choice calls
                // onBackPressed.
                DialogUtil.showConfirmAndCancelDialog(getActivity(), getString(R.string.dialog_smsmessage_title), getString(R.string.dialog_smsmessage_msg), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                });
            }
        });
    }

    /**
     * Shows the same confirmation as the back button's listener, and only the confirm choice calls
     * onBackPressed; the fragment's own listeners never call this method.
     */
    public void onBack() {
        DialogUtil.showConfirmAndCancelDialog(getActivity(), getString(R.string.dialog_smsmessage_title), getString(R.string.dialog_smsmessage_msg), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Starts CalraVoActivity, then finishes both the hosting activity and GuideActivity.instance
     * so back does not return into registration; that static instance must be set when this runs.
     */
    private void goToDalveRix() {
        Intent intent = new Intent(getActivity(), CalraVoActivity.class);
        startActivity(intent);
        getActivity().finish();
        GuideActivity.instance.finish();

    }

    SmsObserver smsObserver;

    /**
     * 初始化短信监听器
     */
    private void initContendProvider() {
        smsObserver = new SmsObserver(handler);
        getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
    }

    /**
     * 短信监听器
     */
    private final class SmsObserver extends ContentObserver {
        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // A single incoming message may fire this more than once; every call rereads the
            // newest message, so repeats just write the same code again.
            readSms();
        }
    }

    /**
     * 读取短信
     */
    private void readSms() {
        String SMS_URI_INBOX = "content://sms/inbox";
        // Sorting by date descending makes the first row the newest inbox message; only address,
        // body and date are requested.
        Cursor cursor = getActivity().getContentResolver().query(Uri.parse(SMS_URI_INBOX), new String[] { "address", "body", "date" }, null, null, "date DESC");
        try {
            Verfication verfication = null;
            // 取最新一条短信
            if (cursor.moveToFirst()) {
                verfication = new Verfication();
                verfication.address = cursor.getString(cursor.getColumnIndex("address"));
                verfication.body = cursor.getString(cursor.getColumnIndex("body"));
                Debug.d(TAG, "sms:" + verfication.body);
                verfication.date = cursor.getString(cursor.getColumnIndex("date"));
                Debug.i(TAG, "  address=" + verfication.address + " body=" + verfication.body + " date=" + verfication.date);
            }
            // An empty inbox leaves verfication null, so nothing is posted; the finally block
            // still closes the cursor.
            if (verfication == null) {
                return;
            }
            // The parsed message is handed to handler, whose handleMessage does the digit
            // extraction and field update.
            Message msg = new Message();
            msg.obj = verfication;
            handler.sendMessage(msg);
            return;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Receives every Message sent by readSms and treats msg.obj as a Verfication; nothing else in
     * this class sends to it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Verfication verfication = (Verfication) msg.obj;
            String code = verfication.body;
            if (TextUtils.isEmpty(code)) {
                return;
            }
            if (etCode != null) {
                // Finds the first run of at least four consecutive digits: a body like "Code
                // 123456, valid 5 min" fills "123456", while "PIN 123" has no match and leaves the
                // field unchanged.
                String regEx = "\\d{4,}";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(code);

                if (m.find()) {
                    // 截取匹配的 第一组数值
                    etCode.setText(code.substring(m.start(), m.end()));
                }
            }
        };
    };

    /**
     * 收到回复
     */
    class RPCBroadCastReceiver extends BroadcastReceiver {

        /**
         * Reads RPC_STATE, RPC_RES and RPC_TYPE from the RPC_BUNDLE extra; a missing intent or
         * bundle is ignored, and any exception inside is printed and dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                Bundle bundle = intent.getBundleExtra("RPC_BUNDLE");
                if (bundle != null) {

                    try {
                        String status = bundle.getString("RPC_STATE");
                        int res = bundle.getInt("RPC_RES");
                        int rpcType = bundle.getInt("RPC_TYPE");

                        switch (rpcType) {
                            case 50: // 注册完成
                                // Both conditions are required: state "Success" with res 1, for
                                // example, takes the error toast branch.
                                if ("Success".equals(status) && res == 0) {

                                    SettingSharedPreference sf = SettingSharedPreference.getSharedPreferenceUtils();
                                    sf.saveDate(context, "USER_PHONE", phone);
                                    // The password stored is whatever the field holds when the
                                    // reply arrives.
                                    sf.saveDate(context, "PASSWORD", etCode.getText().toString());
                                    RPCService.instance().setRPCAuthInfo();
                                    // regesterAccount is skipped when PhoneService.isready()
                                    // reports false.
                                    if (PhoneService.isready()) {
                                        PhoneService.instance().regesterAccount();
                                    }
                                    // The contacts upload defaults to on when
                                    // SET_DALVERIX_CALL_PHONEBOOK_KEY has never been saved.
                                    boolean isUpload = sf.getDate(getActivity(), "SET_DALVERIX_CALL_PHONEBOOK_KEY", true);
                                    if (isUpload) {
                                        uploadContact(phone);
                                    }
                                    if (waitingDialog != null && waitingDialog.isShowing()) {
                                        waitingDialog.dismiss();
                                    }
                                    // The dialog is dismissed first because goToDalveRix finishes
                                    // the hosting activity.
                                    goToDalveRix();
                                    Debug.d(TAG, "phone=" + phone);
                                } else {
                                    if (waitingDialog != null && waitingDialog.isShowing()) {
                                        waitingDialog.dismiss();
                                    }
                                    Toast.makeText(context, getString(R.string.sms_check_result), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // Type 51 reads neither status nor res; it always dismisses the dialog
                            // and navigates on.
                            case 51:
                                if (waitingDialog != null && waitingDialog.isShowing()) {
                                    waitingDialog.dismiss();
                                }
                                goToDalveRix();
                                break;

                            case 52:
                                // cs_status matters only when status is "Success": CreateSuccess
                                // shows nothing, ExceedMaxRegisterTimes and any other value each
                                // get their own toast, and a failed status gets a third toast.
                                String cs_status = bundle.getString("CREATE_USER_STATE");
                                if (waitingDialog != null && waitingDialog.isShowing()) {
                                    waitingDialog.dismiss();
                                }
                                if ("Success".equals(status)) {
                                    if ("CreateSuccess".equals(cs_status)) {

                                    } else if ("ExceedMaxRegisterTimes".equals(cs_status)) {
                                        Toast.makeText(context, getResources().getString(R.string.recever_sms_more), Toast.LENGTH_SHORT).show();

                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.register_sms_fial), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.recever_sms_fail), Toast.LENGTH_SHORT).show();
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Collecting and sending contacts runs on a new thread so the receiver returns at once; a null
     * list from ContactsUtil sends nothing.
     */
    public void uploadContact(final String phone) {
        new Thread() {

            @Override
            public void run() {
                ContactListImpl contactListImpl = ContactsUtil.getContactListImpl(getActivity());
                if (contactListImpl != null) {
                    RPCService.instance().getDalveRixRPC().PutContacts(phone, contactListImpl);
                }
            }
        }.start();
    }
}
