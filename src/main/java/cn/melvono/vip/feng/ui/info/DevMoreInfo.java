/*
 * Loads a list of recommended apps in the background and can optionally show it in a dialog.
 * doInBackground builds a request URL from NetUtil and AppConstants, posts it, and hands the reply
 * to analysisInfoJson. That method turns the "data" object into DevSoftModel entries in loadInfos
 * and pushes the finished list to DevInstance.listenerManager. onPostExecute then calls
 * showListScreen on the UI thread, but only when parsing succeeded and useNormalScreen was set
 * beforehand. showListScreen wraps the list in a ListView backed by GEInfoListAdapter.
 */
package cn.melvono.vip.feng.ui.info;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.utils.DevLog;
import cn.melvono.vip.feng.utils.DisplayUtil;
import cn.melvono.vip.feng.utils.ImageUtil;
import cn.melvono.vip.feng.utils.NetUtil;
import cn.melvono.vip.feng.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 更多应用异步加载管理类
 */
public class DevMoreInfo extends AsyncTask<Void, Void, Boolean> {

    private DevSoftModel geSysInfo;

    /**
     * 是否使用默认的展示界面展示信息<br>
     * <b>默认：</b>false 不使用
     */
    private boolean useNormalScreen;

    /**
     * 是否已经开始进行加载<br>
     * <b>默认：</b>false 未开始加载
     */
    private boolean isLoadInfoBegin;

    ImageUtil imageUtil;
    DisplayUtil displayUtil = DisplayUtil.getInstance();


    /**
     * Holds DevSoftModel entries and is cleared and refilled on each successful parse. The same
     * instance goes to listenerManager and to showListScreen, so both see the same objects.
     */
    private List loadInfos;
    /**
     * 需要加载的更多应用条目数<br>
     * <strong>注意：</strong>构造时 <b>参数值小于等于 0</b> 记为 0，否则加载所定义的信息条数
     */
    private int dateLength;

    Context context;

    /**
     * A reply equal to this exact text is treated as empty, just like null or blank content.
     */
    private String GEERROR = "Null";

    /**
     * 更多应用异步加载管理类构造函数
     *
     * @param context    当前的上下文
     * @param dateLength 加载的条目信息大小
     */
    public DevMoreInfo(Context context, int dateLength) {
        // 初始化字段数据
        this.context = context;
        geSysInfo = new DevSoftModel();
        useNormalScreen = false;
        isLoadInfoBegin = false;
        // For example, -2 or 0 is stored as 0, and 5 is stored as 5; with 0 the parse loop runs no
        // iterations.
        if (dateLength <= 0) {
            this.dateLength = 0;
        } else {
            this.dateLength = dateLength;
        }
        loadInfos = new ArrayList();
        imageUtil = ImageUtil.getInstance();

    }

    /**
     * 设置是否使用默认的展示界面展示信息<br>
     * <b>默认：</b>false 不使用
     *
     * @param useDefault 是否使用默认的
     */
    public void useNormalScreen(boolean useDefault) {
        this.useNormalScreen = useDefault;
    }

    /**
     * 设置需要加载的更多应用条目数
     *
     * @param dateLength 加载的更多应用条目信息
     */
    public void setDateLength(int dateLength) {
        // Unlike the constructor, this stores the value unclamped; any value of 0 or less makes
        // the parse loop run no iterations.
        this.dateLength = dateLength;
    }

    /**
     * 显示列表数据
     *
     * @param values 显示的数据
     */
    public void showListScreen(List values) {
        /*
         * <p>
         * 显示信息布局
         * </p>
         */
        Drawable listBgDrawable = imageUtil.loadDrawable(context,
                "ge_info_bg.9.png", null);

        // The list is built in code, with a nine-patch background loaded through imageUtil.
        ListView listView = new ListView(context);
        listView.setBackgroundDrawable(listBgDrawable);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // 去掉分割的线
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // 设置数据
        // An empty or null list shows no dialog at all.
        if (values != null && !values.isEmpty()) {
            // The adapter gets this task so that each row can use its displayUtil and imageUtil.
            listView.setAdapter(new GEInfoListAdapter(this, context, values));

            listView.setOnItemClickListener(new DevMoreInfoItemClickListener(this, values));
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setView(listView, 0, 0, 0, 0);
            // Touching outside the dialog does not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 解析获取的json数据
     *
     * @param content 获取的数据json
     * @return 是否解析成功
     */
    private boolean analysisInfoJson(String content) {
        try {
            logDebug("content:" + content);
            // Null, the GEERROR text and whitespace-only content all go to the catch block, which
            // makes the method return false.
            if (content == null || content.equals(GEERROR) || content.trim().length() <= 0) {
                throw new Exception("服务器返回数据为空 content:" + content);
            } else {
                JSONObject jo = new JSONObject(content);
                // A missing or non-integer "status" throws a JSONException, which the catch turns
                // into false.
                int status = jo.getInt("status");
                logDebug("status:" + status);
                // 状态为 1 时解析数据
                if (status == 1) {
                    // Clearing first means a second successful parse replaces the entries instead
                    // of appending to them.
                    loadInfos.clear();
                    JSONObject dateJo = new JSONObject(jo.getString("data"));
                    // The count is the number of keys in "data", capped at the requested size: 5
                    // keys with dateLength 3 gives 3, and 2 keys with dateLength 3 gives 2.
                    int dateLength = dateJo.length();
                    if (dateLength > this.dateLength) {
                        dateLength = this.dateLength;
                    }
                    // Keys must be "1" to "n". A missing key throws, so the method returns false
                    // while loadInfos keeps the entries already added.
                    for (int i = 1; i <= dateLength; i++) {
                        JSONObject value = new JSONObject(dateJo.getString(String.valueOf(i)));
                        DevSoftModel model = new DevSoftModel();
                        model.setSoftID(value.getInt("appid"));
                        model.setSoftName(value.getString("title"));
                        model.setSoftDown(value.getString("download"));
                        model.setSoftComm(value.getString("recommend"));
                        model.setSoftPack(value.getString("packagename"));
                        // A null bitmap leaves the model's icon unset.
                        Bitmap bitmap = ImageUtil.getInstance().loadBitmap(null, null, value.getString("logo"));
                        if (bitmap != null) {
                            model.setSoftIcon(bitmap);
                        }
                        // The sign fields are optional, and absent ones fall back to 0, 3, "", ""
                        // and 0 in order.
                        int signcontrol = 0;
                        if (value.has("signcontrol")) {
                            signcontrol = value.getInt("signcontrol");
                        }
                        int signmark = 3;
                        if (value.has("signmark")) {
                            signmark = value.getInt("signmark");
                        }
                        String signid = "";
                        if (value.has("signid")) {
                            signid = value.getString("signid");
                        }
                        String signmsg = "";
                        if (value.has("signmsg")) {
                            signmsg = value.getString("signmsg");
                        }
                        int signstatus = 0;
                        if (value.has("signstatus")) {
                            signstatus = value.getInt("signstatus");
                        }
                        model.setSignid(signid);
                        model.setSignMess(signmsg);
                        model.setSignmark(signmark);
                        model.setSignType(signcontrol);
                        model.setSignStatus(signstatus);
                        // Only the iteration with i equal to the final count pushes the list and
                        // resets isLoadInfoBegin; if the loop runs zero times, neither happens.
                        loadInfos.add(model);
                        // 判断是不是全部加载完毕了
                        if (i == dateLength) {
                            // 存储加载完成的数据
                            DevInstance.listenerManager
                                    .pushDumutipleInfo(loadInfos);
                            // 更改是否加载完毕
                            isLoadInfoBegin = false;
                        }
                    }

                } else {
                    // Any status other than 1 ends in the catch block and returns false.
                    throw new Exception("这批应用都被下载完 status:" + status);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logDebug("analysisJsonException");
            return false;
        }
    }

    /**
     * 打印出请求信息
     *
     * @param message 请求信息
     */
    private void logDebug(String message) {
        // Output appears only while DevInstance.isDevOpenTest is true.
        if (DevInstance.isDevOpenTest) {
            DevLog.logDebug("GEDumutiple", message);
        }
    }

    /*
     * <p>
     * 更多应用的具体实现，异步应用类
     * </p>
     */

    @Override
    protected void onPreExecute() {
        // 第一个执行方法
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        // 第二个执行方法,onPreExecute()执行完后执行
        boolean isloadOk = false;
        // While the flag is true, the request is skipped and false is returned. The flag is set
        // back to false only after the last entry is parsed.
        if (!isLoadInfoBegin) {
            // 更改加载判断字段值为开始加载
            isLoadInfoBegin = true;
            // 参数
            StringBuilder loadPathURLBuilder = new StringBuilder();
            // The URL is the decodeForCode result for DevInstance.DEVUID, then decodeMoreApps,
            // then PARAM_SUFFIX, in that order.
            String suffixPath = new NetUtil().decodeMoreApps();
            loadPathURLBuilder.append(new NetUtil().decodeForCode(DevInstance.DEVUID)).append(suffixPath).append(AppConstants.PARAM_SUFFIX);

            // 请求数据
            String content = new NetUtil().postWithParams(context, loadPathURLBuilder.toString(), null, null);

            // Parsing, including the bitmap loads inside analysisInfoJson, runs here on the
            // background thread.
            isloadOk = analysisInfoJson(content);

        }
        return isloadOk;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // 第三个执行方法，未调用 publishProgress 时不会执行
        super.onProgressUpdate(values);
    }

    /**
     * This runs on the UI thread. With useNormalScreen false, the parsed data reaches callers only
     * through the listenerManager push.
     */
    @Override
    protected void onPostExecute(Boolean isloadOk) {
        // 第四个执行方法,doInBackground(Params...)执行完后执行
        if (isloadOk) {
            // 如果加载完毕就进行操作（已经做了判断）
            if (useNormalScreen) {
                // Any exception while building or showing the dialog is printed and then
                // swallowed.
                try {
                    /*
                     * 这里在加载完数据后进行 展示 更多应用列表
                     */
                    // 展现更多应用
                    showListScreen(loadInfos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask.cancel()调用后执行
        super.onCancelled();
    }


}
