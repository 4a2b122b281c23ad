/*
 * Checkable view pairing an icon and a label whose text, colour and image follow the checked
 * state. Styled attributes are read once in the constructor, then the layout is inflated and
 * sized, and applyTint renders the current state. Setters change fields and most of them call
 * applyTint to redraw. A URL icon set with setIconUrl replaces the resource images.
 */
package com.ralvania.file.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ralvania.file.R;

public class MultiCheckBox extends FrameLayout implements Checkable {
    protected Context mContext;

    private String defaultText;
    private String checkedText;

    private int imageRes;
    private int checkImageRes;
    private float imageSize;
    private float fontSize;
    private int checkedColor;
    private int defaultColor;
    private String iconUrl;

    private TextView mCheckText;
    private ImageView mCheckIcon;
    private boolean mChecked = false;

    public MultiCheckBox(Context context) {
        this(context, null);
    }

    public MultiCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs, 0, 0);
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Attributes are read by numeric index, so each index must match the attribute order in
        // the MultiCheckBox styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiCheckBox, defStyleAttr, defStyleRes);
        //读取属性设置，选中颜色默认与普通颜色相同
        defaultColor = a.getColor(3, Color.GRAY);
        checkedColor = a.getColor(0, defaultColor);
        // -1 marks a resource that was not set, and applyTint checks for it.
        imageRes = a.getResourceId(5, -1);
        checkImageRes = a.getResourceId(1, -1);
        defaultText = a.getString(7);
        checkedText = a.getString(2);
        {
            imageSize = a.getDimensionPixelSize(6, -1);
            fontSize = a.getDimensionPixelSize(4, -1);
        }
        a.recycle();

        // The layout is inflated after reading attributes because it applies fontSize and
        // imageSize. applyTint runs last because it needs the inflated views.
        initLayout(context);
        setClipChildren(false);
        applyTint();
    }

    private void initLayout(Context mContext) {
        this.mContext = mContext;
        LayoutInflater.from(mContext).inflate(R.layout.view_check_button, this, true);
        mCheckIcon = this.findViewById(R.id.cb_image);
        mCheckText = this.findViewById(R.id.cb_text);

        // -1 means the attribute was not set; the size is a pixel value passed to setTextSize
        // in pixel units.
        if (fontSize != -1) {
            mCheckText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        if (imageSize != -1) {
            ViewGroup.LayoutParams params = mCheckIcon.getLayoutParams();
            params.width = (int) imageSize;
            params.height = (int) imageSize;
            mCheckIcon.setLayoutParams(params);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged state returns early without redrawing.
        if (mChecked == checked) {
            return;
        }

        mChecked = checked;
        applyTint();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * 根据设置恢复
     */
    public void applyTint() {
        if (!TextUtils.isEmpty(checkedText)) {
            // Without a checked text, the default text shows in both states.
            mCheckText.setText(mChecked ? checkedText : defaultText);
        } else {
            mCheckText.setText(defaultText);
        }
        mCheckText.setTextColor(mChecked ? checkedColor : defaultColor);

        // A non-empty iconUrl takes precedence over the resource images and is always tinted with
        // the state colour.
        if (TextUtils.isEmpty(iconUrl)) {
            if (checkImageRes != -1) {
                // When only the checked image is given, imageRes stays -1 and the unchecked state
                // uses the checked image.
                mCheckIcon.setImageDrawable(ContextCompat.getDrawable(mContext, (mChecked || imageRes == -1) ? checkImageRes : imageRes));
            } else {
                // With no checked image, the layout's own drawable stays and only its tint
                // changes.
                mCheckIcon.setColorFilter(mChecked ? checkedColor : defaultColor);
            }
        } else {
            Glide.with(mContext).load(iconUrl).into(mCheckIcon);
            mCheckIcon.setColorFilter(mChecked ? checkedColor : defaultColor);
        }
    }

    public void setDefaultColor(int defaultColor) {
        // No redraw happens here, so the new colour appears at the next applyTint, such as a state
        // change or another setter.
        this.defaultColor = defaultColor;
    }

    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
        applyTint();
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
        applyTint();
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        // A null or empty URL switches the icon back to the resource images on this redraw.
        applyTint();
    }
}
