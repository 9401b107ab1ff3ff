/*
 * Click callback that receives the Android View that was clicked.
 */
package cc.calravo.listener;

import android.view.View;

public interface OnExpandListClickListener {
    public void onClick(View view);
}
