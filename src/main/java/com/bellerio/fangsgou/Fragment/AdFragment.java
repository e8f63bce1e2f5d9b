/*
 * Shows a pull-to-refresh list of reward tasks below two header rows, a banner carousel and a
 * section row, and shows a fixed section layout once the list scrolls past its first two rows.
 * Data is read from the cache first: initViews fills banners and tasks from JSON array strings in
 * Preferences, then requestBanners fetches fresh banners, stores them, reloads from the cache and
 * chains into requestTasks, which does the same for tasks. A pull down restarts that chain.
 * Tapping a banner opens a web page, an activity page or a fetched product. Tapping a task sends a
 * guest to login; for a member it opens signing or shares a loaded template through ShareSDK and
 * reports success through executeTask. The root view and its built state are kept across view
 * recreation.
 */
package com.bellerio.fangsgou.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.banner.BannerAdapter;
import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.Activity.Ad.SignActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.ActivityActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Model.BannerInfo;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.Model.NoticeInfo;
import com.bellerio.fangsgou.Model.TaskDetail;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdFragment extends Fragment {

    /**
     * Host activity, set in onActivityCreated before initViews runs; used as the Context for
     * intents, inflation, dialogs and toasts.
     */
    private Activity activity;
    /**
     * Supplies the member info; a non-empty auth string from it is sent as the Authorization
     * header on every request.
     */
    private FangsgouApplication app;
    /**
     * Inflated once in onCreateView and returned again on later calls, so its list, headers and
     * adapter survive view recreation.
     */
    private View rootView;
    /**
     * Holds the banner and task JSON array strings that the lists are always rebuilt from.
     */
    private Preferences prefs;

    /**
     * Hidden at first; the scroll listener shows it once the first visible row index reaches 2.
     */
    private LinearLayout sectionLayout;

    private PullToRefreshListView taskListView;
    private AdItemAdapter adapter;
    /**
     * The same list instance is handed to AdItemAdapter and refilled in place, so the adapter sees
     * new tasks after a notify. It stays null until initViews, which onActivityCreated uses as its
     * first-run check.
     */
    private List<TaskDetail> tasks;

    private LinearLayout headerLayout;
    private HRBanner banner;
    /**
     * Shared by reference with the BannerAdapter, so a click index from the carousel indexes
     * straight into it.
     */
    private List<BannerInfo> banners;

    /**
     * Second header row, added below the banner header.
     */
    private LinearLayout sectionView;

    /**
     * Filled by loadShareTemplates and searched by template id when a share task is tapped.
     */
    private List<NoticeInfo> shareTemplates;

    /**
     * Reports a finished task by id, and on errno 0 toasts the "integral" value of the result. It
     * is called from the share completion callbacks with task ids 2, 3 and 4; a failed request
     * only runs the superclass handler.
     */
    private void executeTask(int taskId) {
        SignedParams params = new SignedParams();
        params.addParam(this.app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("" + taskId, "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();

        // getAuth() must not return null here, since length() is called on it; an empty string
        // sends no Authorization header.
        if (this.app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", this.app.getMemberInfo().getAuth());
        }
        client.get("https://www.store.example/v3/tasks/execute", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        // optString returns a nested object as its JSON text, so re-parsing works
                        // whether "result" arrives as an object or as a JSON string.
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        AppUtils.showToast(activity, "" + jsonObject.optString("integral"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows a progress dialog, fetches one product by id, parses its "data" object into a
     * GoodsInfo and opens GoodsInfoActivity with it in a Bundle under "goodsInfo". The dialog is
     * dismissed on success and on both failure paths.
     */
    private void loadGoodsDetail(String gid) {
        ProgressDialog2.show(this.activity).show();

        SignedParams params = new SignedParams();
        params.addParam(gid, "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();

        if (this.app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", this.app.getMemberInfo().getAuth());
        }
        client.get("https://www.store.example/v3/product/detail", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is forwarded to the JSON overload with a null
                // body, so the progress dialog is still dismissed.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismissed before parsing, so a non-zero errno or a parse error leaves no dialog
                // open and simply opens nothing.
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        // getString throws when "data" is missing; the catch below then skips
                        // opening the product screen.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        GoodsInfo goodsInfo = new GoodsInfo();
                        goodsInfo.parseJson(data);

                        Intent i = new Intent(activity, GoodsInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsInfo", goodsInfo);
                        i.putExtras(bundle);
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The order matters: prefs and app come first because the requests read the member's auth,
     * both lists exist before the cache loaders clear them, and the banner adapter is bound before
     * loadCachedBanners calls notifyDataChanged.
     */
    private void initViews() {
        // static
        this.prefs = Preferences.getInstance(this.activity);
        this.app = FangsgouApplication.getInstance();

        // ui
        this.sectionLayout = (LinearLayout) this.rootView.findViewById(R.id.ad_section_layout);
        this.sectionLayout.setVisibility(View.GONE);

        this.taskListView = (PullToRefreshListView) this.rootView.findViewById(R.id.task_listview);
        this.tasks = new ArrayList<TaskDetail>();
        this.taskListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The index counts the header rows, so with the banner at 0 and the section row at
                // 1 the layout stays hidden; at index 2 both headers have scrolled off and it is
                // shown.
                if (firstVisibleItem >= 2) {
                    AdFragment.this.sectionLayout.setVisibility(View.VISIBLE);
                } else {
                    AdFragment.this.sectionLayout.setVisibility(View.GONE);
                }
            }

        });

        this.headerLayout = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.fragment_ad_head, null);
        this.banner = (HRBanner) this.headerLayout.findViewById(R.id.ad_head_banner);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams bannerParams = this.banner.getLayoutParams();
        // Gives a 2:1 box; for example a 1080 px wide screen yields a 540 px tall banner.
        bannerParams.height = dm.widthPixels / 2;
        this.banner.setLayoutParams(bannerParams);
        this.banners = new ArrayList<BannerInfo>();
        BannerAdapter<BannerInfo> bannerAdapter = new BannerAdapter<BannerInfo>(this.banners) {
            @Override
            public void displayImage(ImageView imageView, BannerInfo item) {
                ImageLoader.getInstance().displayImage(item.getThumb(), imageView);
            }

            @Override
            protected void displayTitle(TextView tvTitle, BannerInfo item) {
                tvTitle.setText(item.getTitle());
            }
        };
        this.banner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int index) {
                BannerInfo bannerItem = banners.get(index);
                // Type 1 opens the URL in WebActivity unless it is empty or "#"; type 2 opens
                // ActivityActivity with the activity id and title; type 3 fetches the product
                // first. Any other type does nothing.
                if (bannerItem.getType() == 1) {
                    if (bannerItem.getUrl().length() == 0 || bannerItem.getUrl().equals("#")) {

                    } else {
                        Intent i = new Intent(activity, WebActivity.class);
                        i.putExtra("url", bannerItem.getUrl());
                        startActivity(i);
                    }
                } else if (bannerItem.getType() == 2) {
                    Intent i = new Intent(activity, ActivityActivity.class);
                    i.putExtra("activityId", bannerItem.getActivityId());
                    i.putExtra("title", bannerItem.getTitle());
                    startActivity(i);
                } else if (bannerItem.getType() == 3) {
                    loadGoodsDetail(bannerItem.getProductId());
                }
            }
        });
        this.banner.setBannerAdapter(bannerAdapter);
        // Both header rows are added before refreshTaskAdapter sets the adapter below, which older
        // ListView versions require; the call order puts the banner above the section row.
        this.taskListView.getRefreshableView().addHeaderView(this.headerLayout);

        this.sectionView = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.fragment_ad_section, null);
        this.taskListView.getRefreshableView().addHeaderView(this.sectionView);

        this.shareTemplates = new ArrayList<NoticeInfo>();

        // data
        this.refreshTaskAdapter();
        this.loadCachedBanners();
        this.loadCachedTasks();

        // network
        this.requestBanners();
    }

    /**
     * Reloads the share templates. Each array element keeps its fields as JSON text under
     * "description", whose "data" holds the JSON that NoticeInfo parses.
     */
    private void loadShareTemplates() {
        SignedParams params = new SignedParams();
        params.addParam("0", "type", 10000);

        AsyncHttpClient client = new AsyncHttpClient();

        if (this.app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", this.app.getMemberInfo().getAuth());
        }

        client.get("https://www.store.example/v3/share/template", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                        // The list is cleared only after "result" and "data" have parsed, so a
                        // malformed response keeps the earlier templates; an error inside the loop
                        // keeps those parsed so far.
                        shareTemplates.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject templateJson = new JSONObject(jsonArray.getString(i));
                            JSONObject descriptionJson = new JSONObject(templateJson.optString("description"));
                            JSONObject templateData = new JSONObject(descriptionJson.optString("data"));
                            NoticeInfo shareTemplate = new NoticeInfo();
                            shareTemplate.parseJson(templateData);
                            shareTemplates.add(shareTemplate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The first call creates the adapter over the shared tasks list and sets it; later calls only
     * notify it. The refresh listener is set again on each call, to the same behaviour.
     */
    private void refreshTaskAdapter() {
        if (this.adapter == null) {
            this.adapter = new AdItemAdapter(this.tasks);
            this.taskListView.setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }

        this.taskListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull down reruns the whole banner-then-tasks chain; requestTasks ends the
                // refreshing state whether the requests succeed or fail. Pull up does nothing.
                requestBanners();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    /**
     * Rebuilds the banner list from the cached string. An empty string gives an empty list;
     * malformed JSON keeps the entries parsed before the error.
     */
    public void loadCachedBanners() {
        this.banners.clear();

        String bannersData = this.prefs.getAdBanner();
        if (bannersData.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(bannersData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                    BannerInfo bannerItem = new BannerInfo();
                    bannerItem.parseJson(jsonObject);
                    this.banners.add(bannerItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Notified even when the list ended up empty, so the carousel drops entries it showed
        // before.
        this.banner.notifyDataChanged();
    }

    /**
     * Rebuilds the task list from the cached string, with the same empty and malformed rules as
     * loadCachedBanners, then notifies the list through refreshTaskAdapter.
     */
    public void loadCachedTasks() {
        this.tasks.clear();

        String tasksData = this.prefs.getAdTask();
        if (tasksData.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(tasksData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                    TaskDetail task = new TaskDetail();
                    task.parseJson(jsonObject);
                    this.tasks.add(task);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.refreshTaskAdapter();
    }

    /**
     * Fetches the banners and, whatever the outcome, reloads them from the cache and then calls
     * requestTasks. Failures skip the reload but still chain into requestTasks, so a pull-down
     * refresh always ends.
     */
    public void requestBanners() {
        SignedParams params = new SignedParams();
        params.addParam("4", "position", 0);
        params.addParam("1", "page", 0);
        params.addParam("999", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();

        if (this.app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", this.app.getMemberInfo().getAuth());
        }
        client.get("https://www.store.example/v3/banner/banners", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                requestTasks();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is forwarded with a null body, so requestTasks
                // still runs.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                if (response.optInt("errno") == 0) {
                    // Clearing first means an errno 0 reply with unusable data empties the
                    // banners. For example, if "result" has no "data", getString throws, the cache
                    // stays empty and loadCachedBanners shows no banners; a non-zero errno leaves
                    // the old cache untouched.
                    prefs.setAdBanner("");
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        // Parsed only to reject data that is not a JSON array before it is cached;
                        // the array itself is not used.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                        prefs.setAdBanner(jsonObject.getString("data"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                loadCachedBanners();
                requestTasks();
            }
        });
    }

    /**
     * Fetches the tasks, caches the "data" array string and rebuilds the list from the cache.
     * Unlike requestBanners, the cache is not cleared first, so bad data keeps the previous tasks.
     */
    public void requestTasks() {
        SignedParams params = new SignedParams();
        params.addParam("1", "page", 0);
        params.addParam("999", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();

        if (this.app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", this.app.getMemberInfo().getAuth());
        }
        client.get("https://www.store.example/v3/tasks/tasks", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
                taskListView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is forwarded with a null body, so the refresh
                // state still ends.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                // Ends the pull-to-refresh indicator both after a pull and after the first load
                // started by initViews.
                taskListView.onRefreshComplete();
                AppUtils.logUrl(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.optString("result"));
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                        prefs.setAdTask(jsonObject.getString("data"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                loadCachedTasks();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            this.loadShareTemplates();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned on every call so later callbacks use the current host; initViews below reads
        // it.
        this.activity = this.getActivity();

        // A recreated view is the kept rootView, whose list already holds its header rows and tasks.
        if (this.tasks == null) {
            this.initViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only on the first call; later calls return the same one with its
        // headers and data.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_ad, container, false);
        }

        // 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，否则会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onPageStart in onResume, so analytics page tracking opens and closes with
        // the fragment's visible lifetime.
        MobclickAgent.onPageEnd("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden fragment skips the reload; onHiddenChanged loads the templates when it is
        // shown.
        if (!this.isHidden()) {
            this.loadShareTemplates();
        }

        MobclickAgent.onPageStart("");
    }

    /**
     * Binds task rows from the list it is given, kept by reference so that a refill followed by
     * notifyDataSetChanged shows the new tasks; a null list becomes an empty one.
     */
    private class AdItemAdapter extends BaseAdapter {
        private List<TaskDetail> tasks;

        public AdItemAdapter(List<TaskDetail> list) {
            this.tasks = (list == null ? new ArrayList<TaskDetail>() : list);
        }

        public TaskDetail getTask(int i) {
            return this.tasks.get(i);
        }

        @Override
        public int getCount() {
            return this.tasks.size();
        }

        @Override
        public Object getItem(int i) {
            return getTask(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so they shift whenever the list is rebuilt.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row inflates the layout and looks up its four views once; a recycled row takes
            // its holder from the tag.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(AdFragment.this.activity).inflate(R.layout.fragment_ad_item, null);
                holder = new ViewHolder();
                holder.thumbView = (ImageView) convertView.findViewById(R.id.ad_item_thumb_imageview);
                holder.nameView = (TextView) convertView.findViewById(R.id.ad_item_name_textview);
                holder.descView = (TextView) convertView.findViewById(R.id.ad_item_desc_textview);
                holder.jifenView = (TextView) convertView.findViewById(R.id.ad_item_jifen_textview);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);

            convertView.setClickable(true);
            // A fresh listener is bound on each call and captures this position, so it acts on
            // whichever task the row shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A member id of 0 sends the tap to LoginActivity instead of running the task.
                    if (app.getMemberInfo().getId() == 0) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        // Task id 1 opens SignActivity; ids 2, 3 and 4 share templates 2, 3 and 1
                        // to WeChat Moments, QZone and Sina Weibo. Nothing happens when no
                        // template with that id has loaded yet.
                        if (getTask(position).getId() == 1) {
                            Intent intent = new Intent(activity, SignActivity.class);
                            startActivity(intent);
                        } else if (getTask(position).getId() == 2) {
                            for (NoticeInfo shareTemplate : shareTemplates) {
                                if (shareTemplate.getId() == 2) {
                                    Platform.ShareParams sp = new Platform.ShareParams();
                                    // Shared as a web page, with title, image URL and link taken
                                    // from the template.
                                    sp.setShareType(Platform.SHARE_WEBPAGE);
                                    sp.setTitle(shareTemplate.getTitle());
                                    sp.setImageUrl(shareTemplate.getThumb());
                                    sp.setUrl(shareTemplate.getUrl());

                                    Platform p = ShareSDK.getPlatform(WechatMoments.NAME);
                                    p.setPlatformActionListener(new PlatformActionListener() {
                                        @Override
                                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                            // Only a completed share reports the task, crediting
                                            // task 2.
                                            executeTask(2);
                                        }

                                        @Override
                                        public void onError(Platform platform, int i, Throwable throwable) {

                                        }

                                        @Override
                                        public void onCancel(Platform platform, int i) {
                                            AppUtils.showToast(activity, "");
                                        }
                                    });
                                    p.share(sp);
                                }
                            }
                        } else if (getTask(position).getId() == 3) {
                            for (NoticeInfo shareTemplate : shareTemplates) {
                                if (shareTemplate.getId() == 3) {
                                    Platform.ShareParams sp = new Platform.ShareParams();
                                    // The QZone share carries the title, a title link, the content
                                    // text and an image URL.
                                    sp.setTitle(shareTemplate.getTitle());
                                    sp.setTitleUrl(shareTemplate.getUrl());
                                    sp.setText(shareTemplate.getContent());
                                    sp.setImageUrl(shareTemplate.getThumb());

                                    Platform p = ShareSDK.getPlatform(QZone.NAME);
                                    p.setPlatformActionListener(new PlatformActionListener() {
                                        @Override
                                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                            // A completed QZone share reports task 3.
                                            executeTask(3);
                                        }

                                        @Override
                                        public void onError(Platform platform, int i, Throwable throwable) {

                                        }

                                        @Override
                                        public void onCancel(Platform platform, int i) {
                                            AppUtils.showToast(activity, "");
                                        }
                                    });
                                    p.share(sp);
                                }
                            }
                        } else if (getTask(position).getId() == 4) {
                            for (NoticeInfo shareTemplate : shareTemplates) {
                                if (shareTemplate.getId() == 1) {
                                    Platform.ShareParams sp = new Platform.ShareParams();
                                    // Weibo gets one text that joins the title and the URL, plus
                                    // the thumb value as its image.
                                    sp.setText(shareTemplate.getTitle() + "" + shareTemplate.getUrl());
                                    sp.setImagePath(shareTemplate.getThumb());

                                    Platform p = ShareSDK.getPlatform(SinaWeibo.NAME);
                                    p.setPlatformActionListener(new PlatformActionListener() {
                                        @Override
                                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                            // A completed Weibo share reports task 4.
                                            executeTask(4);
                                        }

                                        @Override
                                        public void onError(Platform platform, int i, Throwable throwable) {

                                        }

                                        @Override
                                        public void onCancel(Platform platform, int i) {
                                            AppUtils.showToast(activity, "");
                                        }
                                    });
                                    p.share(sp);
                                }
                            }
                        }
                    }
                }
            });

            ImageLoader.getInstance().displayImage(this.getTask(position).getThumb(), holder.thumbView);
            holder.nameView.setText(this.getTask(position).getName());
            holder.descView.setText(this.getTask(position).getDescription());
            // Shows the reward with a plus sign; for example an integral of 5 is shown as "+5".
            holder.jifenView.setText("+" + this.getTask(position).getIntegral() + "");

            return convertView;
        }

        /**
         * Holds the four looked-up row views so a recycled row skips findViewById.
         */
        private class ViewHolder {
            private ImageView thumbView;
            private TextView nameView;
            private TextView descView;
            private TextView jifenView;
        }
    }
}
