/*
 * A compound title bar that inflates its own layout, holding a back icon, a title, a right-side
 * text, a right-side icon and a bottom divider line. The XML attributes are applied once, in the
 * constructor. After that, callers can change the title text and attach separate click listeners
 * to the left icon, the right icon and the right text.
 */
package tino.library.customeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomTitleBar extends RelativeLayout{

    private ImageView ivBack, ivMore;
    private TextView tvTitle, tvMore;
    private View viewLine;
    /**
     * White is the fallback for both the title color and the right text color when the XML leaves
     * them unset.
     */
    private int titleTextColor = Color.parseColor("#ffffff");
    public CustomTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the children to this RelativeLayout. It must run
        // before init, because init uses the views found here.
        View view = LayoutInflater.from(context).inflate(R.layout.custome_titlebar, this);
        ivBack = view.findViewById(R.id.iv_back);
        tvTitle = view.findViewById(R.id.tv_title);
        tvMore = view.findViewById(R.id.tv_more);
        ivMore = view.findViewById(R.id.iv_more);
        viewLine = view.findViewById(R.id.view_line);
        init(context, attrs);
    }

    /**
     * 初始化，就是在布局文件加上参数来设置属性，方便外部直接使用增加扩效性
     * @param context
     * @param attrs
     */
    public void init(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomTitleBar);
        //获取自定义View的xml属性值
        int ltRes = a.getResourceId(R.styleable.CustomTitleBar_ct_left_icon, 0);
        int rtRes = a.getResourceId(R.styleable.CustomTitleBar_ct_right_icon, 0);
        String title = a.getString(R.styleable.CustomTitleBar_ct_title);
        int titleColor = a.getColor(R.styleable.CustomTitleBar_ct_title_color, titleTextColor);
        String rightStr = a.getString(R.styleable.CustomTitleBar_ct_right_text);
        int rightColor = a.getColor(R.styleable.CustomTitleBar_ct_right_text_color, titleTextColor);
        boolean isShowBottomLine = a.getBoolean(R.styleable.CustomTitleBar_ct_show_bottom_line, false);
        // Every value must be read before this line, because a recycled TypedArray can no longer
        // be used.
        a.recycle();//回收
        tvTitle.setText(title);
        tvTitle.setTextColor(titleColor);
        tvMore.setText(rightStr);
        tvMore.setTextColor(rightColor);
        ivBack.setImageResource(ltRes);
        ivMore.setImageResource(rtRes);
        // GONE takes the line out of the layout instead of keeping its space, and the default
        // false hides it.
        viewLine.setVisibility(isShowBottomLine ? View.VISIBLE : View.GONE);

    }

    /**
     * Replaces only the text, so the color set from XML stays.
     */
    public void setTitle(String str){
        tvTitle.setText(str);
    }

    // 设置左侧按钮监听
    public void setLeftIconOnClickListener(View.OnClickListener listener) {
        ivBack.setOnClickListener(listener);
    }

    // 设置右侧按钮监听
    public void setRightIconOnClickListener(View.OnClickListener listener) {
        ivMore.setOnClickListener(listener);
    }

    /**
     * The right text and the right icon are separate views, so each one can have its own listener.
     */
    public void setRightTextOnClickListener(View.OnClickListener listener){
        tvMore.setOnClickListener(listener);
    }



}
