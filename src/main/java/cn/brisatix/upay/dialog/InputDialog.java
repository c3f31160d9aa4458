/*
 * Shows a one-field text entry dialog and hands the typed text to an OnTextInputListener. The left
 * button just dismisses; the right button delivers the text and dismisses only when a listener is
 * set and the field is not empty, otherwise the dialog stays open. Views and layout are looked up
 * by resource name through ResourceHelper.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.ResourceHelper;

public class InputDialog extends Dialog implements View.OnClickListener{

    private EditText inputField;
    private Context context;
    private ResourceHelper resources;

    private OnTextInputListener listener;

    public InputDialog(Context context) {
        super(context);
        this.context = context;
        resources = new ResourceHelper(context.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Touches outside do not close it; the back key still can.
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(resources.getLayout("upay_dialog_input"), null);
        bindViews(view);
        setContentView(view);
        // Tablets get a 550dp-wide window and phones span the full width; height always wraps the
        // content.
        if(CommonUtils.isPad(context))
        {
            int width = 550;
            getWindow().setLayout(CommonUtils.dpToPx(width, context), ViewGroup.LayoutParams.WRAP_CONTENT);
        }else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        getWindow().setBackgroundDrawableResource(resources.getColor("brisatix_upay_transparent"));
    }



    private void bindViews(View view) {

        inputField = (EditText) view.findViewById(resources.getId("etCode"));
        View btnLeft = view.findViewById(resources.getId("dialog_btn_left"));
        View btnRight = view.findViewById(resources.getId("dialog_btn_right"));
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Any click that is not on the left button is treated as the confirm button.
        if(view.getId() == resources.getId("dialog_btn_left")){
            dismiss();
        }else {
            if(null != listener){

                String number = inputField.getText().toString();

                if(!TextUtils.isEmpty(number)) {
                    listener.onTextInput(number);
                    dismiss();
                }
            }
        }
    }

    public void setOnTextInputListener(OnTextInputListener onTextInputListener) {
        this.listener = onTextInputListener;
    }

    public interface OnTextInputListener{
        void onTextInput(String text);
    }
}
