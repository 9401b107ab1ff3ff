/*
 * Shows an about screen: it inflates the layout, underlines the about text and fills a text view
 * with the app's versionName from the PackageManager. Clicks on the about text and on the back
 * button go to two callbacks that the host registers through the setters. The host must set both
 * callbacks before the user can click, because the click handlers call them directly. If the
 * package lookup throws NameNotFoundException, initView stops partway: the version text and both
 * click handlers are left unset, the stack trace is printed and the view is still returned.
 */
package cc.calravo.ui;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cc.calravo.R;

public class AboutFragment extends Fragment
{

    private TextView tvAbout;
    private Button btnBack;
    /**
     * Holds the version name read in initView.
     */
    TextView tv_versionNum;
    String versionNum;

    /**
     * Both callbacks stay null until the host calls the matching setter.
     */
    private OnActivityStartListener onActivityStartListener;
    private OnActivityFinishListener onActivityFinishListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        try
        {
            // A failed package lookup is caught here, so the screen still appears without a
            // version number or click handlers.
            initView(view);
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) throws NameNotFoundException
    {
        // getActivity() is non-null here because onCreateView runs while the fragment is attached.
        PackageManager pkg_manger = getActivity().getApplicationContext().getPackageManager();

        String pkg_name = getActivity().getApplicationContext().getPackageName();

        tvAbout = (TextView) view.findViewById(R.id.tv_about);
        btnBack = (Button) view.findViewById(R.id.btn_back);
        // setFlags replaces the paint's whole flag set, so after this line only the underline flag
        // is set.
        tvAbout.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        // A flags value of 0 asks for the basic package info, which is all that versionName needs.
        versionNum=pkg_manger.getPackageInfo(pkg_name, 0).versionName.toString();

        tv_versionNum=(TextView) view.findViewById(R.id.tv_version_number);
        tv_versionNum.setText(versionNum);

        // Both click handlers only forward the event to the host callbacks.
        tvAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onActivityStartListener.onActivityStart();
            }

        });

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onActivityFinishListener.onActivityFinish();
            }

        });

    }

    public void setOnActivityStartListener(OnActivityStartListener onActivityStartListener)
    {
        this.onActivityStartListener = onActivityStartListener;
    }

    public void setOnActivityFinishListener(OnActivityFinishListener onActivityFinishListener)
    {
        this.onActivityFinishListener = onActivityFinishListener;
    }

    /**
     * Implemented by the host to react when the about text is tapped.
     */
    public interface OnActivityStartListener
    {
        public abstract void onActivityStart();
    }

    /**
     * Implemented by the host to react when the back button is tapped.
     */
    public interface OnActivityFinishListener
    {
        public abstract void onActivityFinish();
    }

}
