/*
 * Shows a bottom sheet that lists installed apps able to carry out an upgrade. Each row launches
 * either a browser at the download URL or an app market for this app's own package. The list is
 * built once in the constructor from PackageUtil's installed-browser query. onCreate sizes the
 * window from that list before the adapter reads the same shared list. Tapping a row does not
 * close the dialog.
 */
package com.dalraria.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalraria.R;
import com.dalraria.entity.LocalPackageInfo;
import com.dalraria.entity.UpMethodEntity;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

public class UpgradeMethodDialog extends Dialog {
    /**
     * Filled from installed packages in the constructor and read by MethodAdapter for both the
     * item count and the binding.
     */
    private List<UpMethodEntity> mData;
    private RecyclerView recyclerView;
    private Context context;
    private final String downloadUrl;


    public UpgradeMethodDialog(Context context, List<UpMethodEntity> mData, String downloadUrl) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.downloadUrl = downloadUrl;
        // The mData argument is ignored and replaced with this list. context must be assigned
        // first because getMethodList uses it.
        this.mData = getMethodList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_auto_upgrade_method);
        Window window = getWindow();

        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;

        int itemCount = this.mData.size();
        int tvHeightDp = 16; // 标题高度
        int itemHeight = 56; // 列表中每一个item 的高度
        int tvTopDp = 32; // title top 高度

        // Estimated content height: the title, plus the top gap, plus one row per item. Example at
        // density 3 and font scale 1: 48 + 96 + 168 per row, so three rows give 648px.
        int realH = sp2px(tvHeightDp) + dp2px(tvTopDp) + dp2px(itemHeight) * itemCount;
        // Anchors the window at the bottom of the screen at full width, with the sheet's enter and
        // exit animation set below.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height is capped at a third of the screen. On a 1920px screen, 648px exceeds 640, so
        // the window is fixed at 640px and the list scrolls. Two rows (480px) or an empty list
        // (144px) wrap their content.
        if (realH > heightPixels / 3) {
            params.height = heightPixels / 3;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(params);
        window.setWindowAnimations(R.style.share_animation);
        // Runs after setContentView so that findViewById can find the RecyclerView. The adapter is
        // attached only once the layout manager exists.
        initView();
        initData();
    }

    private void initView() {
        recyclerView = findViewById(R.id.upgradeMethodRv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private void initData() {
        MethodAdapter adapter = new MethodAdapter();
        recyclerView.setAdapter(adapter);
    }

    public class MethodAdapter extends RecyclerView.Adapter<MethodAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_upgrade_method_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final UpMethodEntity entity = mData.get(position);
            holder.methodImage.setImageDrawable(entity.getAppIcon());
            holder.methodName.setText(entity.getAppName());
            holder.methodItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 opens the given browser at downloadUrl, and type 1 opens the given
                    // market at this app's own package; any other type does nothing.
                    if (entity.getType() == 0) {
                        LogUtil.d("web click downloadUrl:" + downloadUrl);
                        PackageUtil.launchToBrowser(context, entity.getPackageName(), entity.getClassName(), downloadUrl);
                    } else if (entity.getType() == 1) {
                        PackageUtil.launchToMarket(context, entity.getPackageName(), context.getPackageName());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout methodItem;
            ImageView methodImage;
            TextView methodName;

            public ViewHolder(View itemView) {
                super(itemView);
                methodItem = itemView.findViewById(R.id.method_ll);
                methodImage = itemView.findViewById(R.id.method_image);
                methodName = itemView.findViewById(R.id.method_text);
            }
        }
    }

    /**
     * Copies each LocalPackageInfo into an UpMethodEntity in the same order, so list positions
     * match the query order. An empty query gives an empty list.
     */
    private List<UpMethodEntity> getMethodList() {
        List<UpMethodEntity> dataList = new ArrayList<>();
        List<LocalPackageInfo> packageInfoList = PackageUtil.getInstalledBrowserPkgs(context);
        for (int i = 0; i < packageInfoList.size(); i++) {
            LocalPackageInfo localPackageInfo = packageInfoList.get(i);
            UpMethodEntity entity = new UpMethodEntity(localPackageInfo.getType(),
                    localPackageInfo.getAppIcon(),
                    localPackageInfo.getAppName(),
                    localPackageInfo.getPackageName(),
                    localPackageInfo.getClassName());
            dataList.add(entity);
        }
        return dataList;
    }

    /**
     * Converts with the context's display metrics; the int cast truncates the result toward zero.
     */
    protected int dp2px(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses COMPLEX_UNIT_SP, so the result also follows the user's font scale, and the int cast
     * truncates it.
     */
    protected int sp2px(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }
}
