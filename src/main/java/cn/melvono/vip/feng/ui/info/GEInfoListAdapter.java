/*
 * Supplies the rows of the list that DevMoreInfo shows in its dialog, building each row entirely
 * in code. getView reads one DevSoftModel per position and builds a card with a 48 dp icon beside
 * two single-line texts. Sizes and drawables come from the owning DevMoreInfo's displayUtil and
 * imageUtil. A click on a card goes to a GEInfoAdapterClickListener that holds that row's model.
 */
package cn.melvono.vip.feng.ui.info;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melvono.vip.feng.model.DevSoftModel;

import java.util.List;

public class GEInfoListAdapter extends BaseAdapter {

    Context context = null;
    private List geInfoList = null;
    final DevMoreInfo moreInfo;

    /**
     * The list is stored as passed, so it is the same instance DevMoreInfo filled.
     */
    public GEInfoListAdapter(DevMoreInfo moreInfo, Context context, List geInfoList) {
        super();
        this.moreInfo = moreInfo;
        this.context = context;
        this.geInfoList = geInfoList;
    }

    public int getCount() {

        // showListScreen creates this adapter only for a non-null, non-empty list.
        return this.geInfoList.size();

    }

    public Object getItem(int position) {

        return this.geInfoList.get(position);

    }

    public long getItemId(int position) {

        // The id is simply the position, for example 0 for the first row.
        return position;

    }

    /**
     * A new view tree is built on every call, and the recycled view argument is not used. The tree
     * is a RelativeLayout holding a horizontal LinearLayout, which holds the icon and a vertical
     * LinearLayout with the title and recommendation text.
     */
    public View getView(int position, View view, ViewGroup parent) {
        final DevSoftModel geInfoSoft = (DevSoftModel) geInfoList.get(position);

        // Pixel sizes are derived from dp through displayUtil: 7 dp row margins, 5 dp text margins
        // and a 48 dp square icon.
        final int rowMargin = moreInfo.displayUtil.dp2px(context, 7);
        final int textMargin = moreInfo.displayUtil.dp2px(context, 5);
        final int newinfoSize = moreInfo.displayUtil.dp2px(context, 48);

        RelativeLayout layout_main = null;
        LinearLayout listLinearLayout = null;
        LinearLayout listItemLayout = null;
        ImageView newinfoImageView = null;
        TextView valueTextView = null;
        TextView promptTextView = null;

        // 总布局
        layout_main = new RelativeLayout(context);
        // The root view of a ListView row needs AbsListView.LayoutParams.
        layout_main.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 各个条目的总布局，用于加载图标 标题 内容
        listLinearLayout = new LinearLayout(context);
        listLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        Drawable listItemNormalDrawable = moreInfo.imageUtil.loadDrawable(context,
                "ge_list_bg_unpressed.9.png", null);
        Drawable listItemPressedDrawable = moreInfo.imageUtil.loadDrawable(context,
                "ge_list_bg_pressed.9.png", null);
        // stateDrawable receives the pressed drawable first and the normal one second.
        listLinearLayout.setBackgroundDrawable(moreInfo.imageUtil.stateDrawable(
                listItemPressedDrawable, listItemNormalDrawable));
        // 设置间距，布局参数
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(rowMargin, rowMargin, rowMargin, rowMargin);
        listLinearLayout.setLayoutParams(layoutParams);

        // 图标
        newinfoImageView = new ImageView(context);
        newinfoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 无障碍处理
        newinfoImageView.setContentDescription("第七传媒");
        // 进行图标的加载
        newinfoImageView
                .setBackgroundDrawable(new BitmapDrawable(geInfoSoft.getSoftIcon()));
        // The icon is set as a background drawable, so it is drawn at this 48 by 48 dp size.
        LinearLayout.LayoutParams newinfoImageLayoutParams = new LinearLayout.LayoutParams(
                newinfoSize, newinfoSize);
        newinfoImageLayoutParams.leftMargin = moreInfo.displayUtil
                .dp2px(context, 8);
        newinfoImageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        listLinearLayout.addView(newinfoImageView, newinfoImageLayoutParams);

        // 内容布局
        listItemLayout = new LinearLayout(context);
        listItemLayout.setOrientation(LinearLayout.VERTICAL);
        // 添加 值布局
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the left and top margins are set, each 5 dp.
        itemLayoutParams.setMargins(textMargin, textMargin, 0, 0);
        listLinearLayout.addView(listItemLayout, itemLayoutParams);

        // 标题
        valueTextView = new TextView(context);
        // The title is limited to one line and shown at text size 17.
        valueTextView.setSingleLine(true);
        valueTextView.setText(geInfoSoft.getSoftName());
        valueTextView.setTextSize(17);
        valueTextView.setTextColor(Color.BLACK);
        valueTextView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // 加载进布局中
        listItemLayout.addView(valueTextView);

        // 内容
        promptTextView = new TextView(context);
        promptTextView.setText(geInfoSoft.getSoftComm());
        promptTextView.setTextColor(Color.BLACK);
        promptTextView.setSingleLine(true);
        // The 2 dp top padding spaces the recommendation text below the title.
        promptTextView.setPadding(0, moreInfo.displayUtil.dp2px(context, 2), 0, 0);
        promptTextView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // 添加进布局中
        listItemLayout.addView(promptTextView);

        // 写入各个条目的总布局
        layout_main.addView(listLinearLayout);
        // Clicks are handled by the card's own listener, which is given this row's model.
        listLinearLayout.setFocusable(false);
        listLinearLayout
                .setOnClickListener(new GEInfoAdapterClickListener(this, geInfoSoft));

        return layout_main;
    }

}
