/*
 * Shows a two-option dialog for clearing the message being composed: remove one layer, or remove
 * the whole message. Each setter stores its callback and fills the matching option slot with its
 * label. onClick forwards to the callback for the clicked slot, skips any callback that was never
 * set, and dismisses the dialog in every case.
 */
package com.talsatec.app.waferTab.chat.dialog;

import android.app.Activity;
import android.view.View;

import com.talsatec.R;
import com.talsatec.utils.AppOptionsDialog;

public class ClearComposingMessageDialog extends AppOptionsDialog implements View.OnClickListener {
  private View.OnClickListener clearSingleLayerListener, clearAllLayersListener;

  public ClearComposingMessageDialog(Activity activity) {
    super(activity);
    setHeaderText(R.string.need_to_cleanup);
    setOptionBack(R.string.xml_back);
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.tv_one:
        if (clearSingleLayerListener != null) clearSingleLayerListener.onClick(view);
        break;
      case R.id.tv_two:
        if (clearAllLayersListener != null) clearAllLayersListener.onClick(view);
        break;
    }
    dismiss();
  }

  public void setClearSingleLayerListener(View.OnClickListener clearSingleLayerListener) {
    this.clearSingleLayerListener = clearSingleLayerListener;
    setOptionOne(R.string.delete_this_layer, R.color.purple_color);
  }

  public void setClearAllLayersListener(View.OnClickListener clearAllLayersListener) {
    this.clearAllLayersListener = clearAllLayersListener;
    setOptionTwo(R.string.delete_entire_message, R.color.purple_color);
  }
}
