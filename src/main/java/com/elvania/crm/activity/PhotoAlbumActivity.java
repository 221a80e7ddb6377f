/*
 * Shows the device's local images in a grid, grouped by folder, lets the user pick up to nine or
 * take a new photo, and returns the chosen file URIs to the caller as the activity result.
 * onCreate starts a background MediaStore scan that fills allUri and mGruopMap, then posts SCAN_OK
 * so the handler, on the main thread, shows every image and builds the folder list. Tapping the
 * folder label slides that list in; picking a folder swaps the grid's URLs and clears the
 * selection. Send, preview and the compression dialog all read the selection held by the grid
 * adapter.
 */
package com.elvania.crm.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.PhotoChildAdapter;
import com.elvania.crm.adapter.PhotoGroupAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.PhotoGroup;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 本地相册
 */
public class PhotoAlbumActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Message code posted by the scan thread when allUri and mGruopMap are complete.
     */
    private static final int SCAN_OK = 1;

    private ImageView ivBack;
    private TextView tvSend;
    private TextView tvCompressibility;
    private TextView tvFolder;
    private TextView tvPreView;

    private ListView lvGroup;
    private GridView gvChild;
    private View shade;

    private PhotoGroupAdapter groupAdapter;
    private PhotoChildAdapter childAdapter;

    private List<String> allUri = new ArrayList<>();
    /**
     * Folder label to its image URIs, filled on the scan thread and read on the main thread only
     * after SCAN_OK.
     */
    private HashMap<String, List<String>> mGruopMap = new HashMap<String, List<String>>();
    /**
     * Rows of the folder list, with the all-images entry first once the scan has found at least
     * one image.
     */
    private List<PhotoGroup> list = new ArrayList<PhotoGroup>();

    /**
     * Quality sent back with a picked selection; the compression dialog switches it between
     * STANDARD and ORIGINAL.
     */
    private Common.ImageCompressibility compressibility = Common.ImageCompressibility.STANDARD;

    /**
     * Set from the "flag" extra; when true, a camera photo is compressed before it is returned.
     */
    private boolean isAddWaterMark = false;

    private ProgressDialog progressDialog;
    /**
     * Set when the camera is launched and read back in onActivityResult for request 1002.
     */
    private Uri takePhotoUri;

    /**
     * Runs on the main thread, so the scan results are only read and shown after the worker thread
     * has finished writing them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_OK:
                    progressDialog.dismiss();
                    List<String> allUrls = allUri;
                    // Shows all images first; this also puts the null camera entry at the head of
                    // allUri.
                    showGridView(allUrls, "所有图片");

                    if (allUrls != null && allUrls.size() > 0) {
                        PhotoGroup group = new PhotoGroup();
                        group.setFolderName("所有图片");
                        group.setImageCounts(allUrls.size());
                        // The scan sorts by modification date descending, so the last element is
                        // the least recently modified image.
                        group.setLastImagePath(allUrls.get(allUrls.size() - 1));

                        // mGruopMap has an entry for each scanned path, so when allUrls is
                        // non-empty this never returns null and the insert below is safe.
                        list = subGroupOfImage(mGruopMap);
                        list.add(0, group);
                    }

                    break;
            }
        }

    };

    /**
     * Looks up the tapped row's folder name and shows that folder's images, using allUri for the
     * all-images row and the map for any other.
     */
    private class OnGroupItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores taps while the list is hidden or sliding out.
            if (lvGroup.getVisibility() == View.VISIBLE) {
                hideGroup();
                String groupName = getGroupName(position);
                if (groupName != null) {
                    List<String> urls = null;
                    if (groupName.equals("所有图片")) {
                        urls = allUri;
                    } else {
                        urls = mGruopMap.get(groupName);
                    }

                    if (urls != null && urls.size() > 0)
                        showGridView(urls, groupName);
                }
            }
        }
    }

    /**
     * Maps a list position to its folder name; returns null when the list is empty or the row
     * holds no group.
     */
    private String getGroupName(int position) {
        if (list != null && list.size() > 0) {
            PhotoGroup photoGroup = list.get(position);
            if (photoGroup != null) {
                return photoGroup.getFolderName();
            }
        }
        return null;
    }

    /**
     * Shows the given URLs in the grid under a folder title; reselecting the folder already shown
     * does nothing, so its selection is kept.
     */
    private void showGridView(List<String> urls, String groupName) {
        if (childAdapter != null && groupName != null) {
            String currentGroup = childAdapter.getCurrentGroup();
            if (groupName.equals(currentGroup)) {
                return;
            }
        }

        // Inserts into the caller's list itself, so allUri and map lists keep the null head; the
        // check stops a second insert when a folder is shown again, e.g. [a, b] becomes [null, a,
        // b] and stays so.
        if (urls != null && urls.size() > 0) {
            String url = urls.get(0);// 第一个url为空是用来显示相机的
            if (StringUtils.hasLength(url)) {
                urls.add(0, null);
            }
        } else {
            // An empty folder still gets a grid holding just the camera entry.
            urls = new ArrayList<String>();
            urls.add(0, null);
        }

        tvFolder.setText(groupName);
        tvPreView.setText("预览");

        if (childAdapter == null) {
            childAdapter = new PhotoChildAdapter(this, urls);
            childAdapter.setCurrentGroup(groupName);
            gvChild.setAdapter(childAdapter);
        } else {
            // Switching folders drops the previous selection, so send and preview only see images
            // of the shown folder.
            childAdapter.getSelectedUrls().clear();
            childAdapter.setCurrentGroup(groupName);
            childAdapter.setUrls(urls);
            childAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_album);
        findView();
        setOnClickListener();

        // The scan is started here and runs on its own thread; failures are only printed and leave
        // the grid empty.
        try {
            getImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isAddWaterMark = getIntent().getBooleanExtra("flag", false);
    }

    @Override
    protected void onDestroy() {
        clearImageCache();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002 is the request code passed to ImageUtil.takePhoto; any other result, or a cancelled
        // capture, leaves the activity open.
        if (resultCode == RESULT_OK && requestCode == 1002) {
            if (takePhotoUri != null) {
                Intent intent = new Intent();
                ArrayList<String> uris = new ArrayList<>();
                uris.add(takePhotoUri.toString());
                intent.putExtra("uris", uris);
                intent.putExtra("compressibility", Common.ImageCompressibility.STANDARD);
                // May replace the single URI with a compressed copy before the result is set.
                isAddWaterMark(uris);
                setResult(RESULT_OK, intent);

                String path = takePhotoUri.getPath();
                // Registers the new photo with the gallery using the file path from the URI.
                ImageUtil.galleryAddPic(path);
                finish();
            }
        }
    }

    /**
     * When the watermark flag is on, swaps the camera photo's URI for a STANDARD-compressed copy
     * and registers that copy with the gallery.
     */
    private void isAddWaterMark(ArrayList<String> uris) {
        // 增加水印
        if (isAddWaterMark && takePhotoUri != null) {
            uris.clear();
            String filePath = takePhotoUri.toString();
            if (StringUtils.hasLength(filePath) && filePath.indexOf("file://") != -1) {
                filePath = filePath.replace("file://", "");
            }
            File file = ImageUtil.compressImage(filePath, Common.ImageCompressibility.STANDARD);
            String path = "file://" + file;
            uris.add("file://" + file);
            ImageUtil.galleryAddPic(path);
        }
    }

    private void findView() {
        lvGroup = (ListView) findViewById(R.id.lv_photo_album);
        gvChild = (GridView) findViewById(R.id.child_grid);

        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvSend = (TextView) findViewById(R.id.tv_send);
        tvFolder = (TextView) findViewById(R.id.tv_folder);
        tvPreView = (TextView) findViewById(R.id.tv_preview);
        tvCompressibility = (TextView) findViewById(R.id.tv_compressibility);
        shade = findViewById(R.id.shade);

        TextView photoStatus = (TextView) findViewById(R.id.photo_status);
        DisplayUtil.translucentStatus(this, photoStatus);
    }

    private void setOnClickListener() {
        lvGroup.setOnItemClickListener(new OnGroupItemClickListener());
        gvChild.setOnItemClickListener(this);
        ivBack.setOnClickListener(this);
        tvSend.setOnClickListener(this);
        tvFolder.setOnClickListener(this);
        tvPreView.setOnClickListener(this);
        tvCompressibility.setOnClickListener(this);
        shade.setOnClickListener(this);
    }

    /**
     * Only the folder list adapter holds an image cache here, so nothing happens until the list
     * has been shown.
     */
    public void clearImageCache() {
        if (groupAdapter != null) {
            groupAdapter.clearImageCache();
        }
    }

    /**
     * 获取本地所有的图片文件路径
     *
     * @throws Exception
     */
    private void getImages() throws Exception {
        // Without mounted external storage no scan runs and no SCAN_OK arrives, so the grid stays
        // empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The dialog is dismissed by the handler on SCAN_OK.
            progressDialog = ProgressDialog.show(this, null, "正在加载...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver mContentResolver = getContentResolver();
                    // Selects JPEG, PNG, JPG and GIF rows, newest modification first, so allUri
                    // comes out in that order.
                    Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=? ", new String[] {"image/jpeg", "image/png", "image/jpg", "image/gif"},
                        MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    if (mCursor != null) {
                        while (mCursor.moveToNext()) {
                            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            if (StringUtils.hasLength(path)) {
                                path = "file://".concat(path);
                                allUri.add(path);

                                File file = new File(path);
                                // Groups by the image's parent directory name; the checks below
                                // relabel a few known directories so they match the labels
                                // subGroupOfImage sorts to the front.
                                String parentName = file.getParentFile().getName();
                                if ("camera".equalsIgnoreCase(parentName)) {
                                    parentName = "相机照片";
                                } else if ("screenshots".equalsIgnoreCase(parentName)) {
                                    parentName = "系统截图";
                                } else if ("winbonsiCRM".equalsIgnoreCase(parentName)) {
                                    parentName = "示例云";
                                } else if ("elvania".equalsIgnoreCase(parentName)) {
                                    parentName = "示例";
                                }

                                // Builds the folder map in scan order, so each folder's list is
                                // also newest first.
                                if (!mGruopMap.containsKey(parentName)) {
                                    List<String> chileList = new ArrayList<String>();
                                    chileList.add(path);
                                    mGruopMap.put(parentName, chileList);
                                } else {
                                    mGruopMap.get(parentName).add(path);
                                }
                            }
                        }
                        mCursor.close();
                    }
                    // Sent even when the cursor is null, so the dialog is always dismissed.
                    mHandler.sendEmptyMessage(SCAN_OK);
                }

            }).start();
        }
    }

    /**
     * 存储图片的文件夹名和文件夹中的个数
     */
    private List<PhotoGroup> subGroupOfImage(HashMap<String, List<String>> mGruopMap) {
        if (mGruopMap.size() == 0) {
            return null;
        }
        List<PhotoGroup> list = new ArrayList<PhotoGroup>();
        Iterator<Map.Entry<String, List<String>>> it = mGruopMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();
            PhotoGroup mPhotoAlbum = new PhotoGroup();
            String key = entry.getKey();
            List<String> value = entry.getValue();
            mPhotoAlbum.setFolderName(key);
            mPhotoAlbum.setImageCounts(value.size());
            mPhotoAlbum.setLastImagePath(value.get(value.size() - 1));

            // The camera folder always goes first; screenshots go right after it, or first if it
            // has not been placed yet; other folders follow in HashMap order. Example: order [A,
            // screenshots, camera] gives [A], then [screenshots, A], then [camera, screenshots,
            // A].
            if ("相机照片".equalsIgnoreCase(key)) {
                list.add(0, mPhotoAlbum);
            } else if ("系统截图".equalsIgnoreCase(key)) {
                int index = -1;
                for (int i = 0; i < list.size(); i++) {
                    if ("相机照片".equalsIgnoreCase(list.get(i).getFolderName())) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    list.add(index + 1, mPhotoAlbum);
                } else {
                    list.add(0, mPhotoAlbum);
                }
            } else {
                list.add(mPhotoAlbum);
            }

        }
        return list;
    }

    /**
     * Rebuilds the folder adapter each time and slides the list in from the bottom over the
     * faded-in shade; does nothing until the scan has produced groups.
     */
    private void showGroup() {
        if (list != null && list.size() > 0) {
            groupAdapter = new PhotoGroupAdapter(this, list);
            lvGroup.setAdapter(groupAdapter);

            // The list fills four fifths of the window height less 100dp; e.g. a 1920px window
            // where 100dp is 300px gives (1920 − 300) × 4 / 5 = 1296px.
            int hight = (DisplayUtil.getWindowHight() - DisplayUtil.dip2px(100)) * 4 / 5;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hight);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lvGroup.setLayoutParams(layoutParams);

            Animation inAnimtion = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in_emp);
            inAnimtion.setFillAfter(false);
            lvGroup.startAnimation(inAnimtion);
            lvGroup.setVisibility(View.VISIBLE);
            shadeAnimation(true);
        }
    }

    private void hideGroup() {
        Animation outAnimtion = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out_emp);
        outAnimtion.setFillAfter(false);
        lvGroup.startAnimation(outAnimtion);
        lvGroup.setVisibility(View.GONE);
        shadeAnimation(false);
    }

    /**
     * Fades the shade in or out over 300 ms; fillAfter is false, so the visibility set afterwards
     * decides its final state.
     */
    private void shadeAnimation(boolean in) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(in ? 0 : 1, in ? 1 : 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(false);
        shade.startAnimation(alphaAnimation);
        shade.setVisibility(in ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Returns the selected URIs and the chosen compressibility to the caller, refusing
            // more than nine whether or not the reportAttach extra is set.
            case R.id.tv_send:
                ArrayList<String> uris = null;
                if (childAdapter != null)
                    uris = childAdapter.getSelectedUrls();
                if (uris != null && uris.size() > 0) {
                    boolean reportAttach = false;
                    Intent intent = getIntent();
                    if (null != intent)
                        reportAttach = getIntent().getBooleanExtra("reportAttach", false);
                    if (reportAttach && uris.size() > 9) {
                        Toast.makeText(this, "一次最多选取9张", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!reportAttach) {
                        if (uris.size() > 9) {
                            Toast.makeText(this, "一次最多选取9张", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    intent = new Intent();
                    intent.putExtra("uris", uris);
                    intent.putExtra("compressibility", compressibility);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(this, "未选中图片", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shade:
                if (lvGroup.getVisibility() == View.VISIBLE) {
                    hideGroup();
                }
                break;
            // Toggles the folder list; hiding it here also frees the folder adapter's image cache.
            case R.id.tv_folder:
                if (lvGroup.getVisibility() == View.GONE) {
                    showGroup();
                } else {
                    hideGroup();
                    clearImageCache();
                }
                break;
            // Opens the selected images in a pager starting at the first one.
            case R.id.tv_preview:
                ArrayList<String> selectedUrls = null;
                if (childAdapter != null)
                    selectedUrls = childAdapter.getSelectedUrls();
                if (selectedUrls != null && selectedUrls.size() > 0) {
                    Intent intent = new Intent(this, ImagePagerViewActivity.class);
                    intent.putExtra("image_index", 0);
                    intent.putExtra("image_urls", selectedUrls.toArray(new String[0]));
                    intent.putExtra("show_indicator", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
                } else {
                    Toast.makeText(this, "未选中图片", Toast.LENGTH_LONG).show();
                }
                break;
            // Offers standard and original quality, each labelled with the total size of the
            // selection at that quality; the sizes stay 0 unless getFileLength returns exactly two
            // values.
            case R.id.tv_compressibility:
                if (childAdapter != null) {
                    List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors;
                    selectedUrls = childAdapter.getSelectedUrls();
                    if (selectedUrls != null && selectedUrls.size() != 0) {
                        long standardLength = 0;
                        long originalLength = 0;
                        long[] fileLength = ImageUtil.getFileLength(selectedUrls);

                        if (fileLength != null && fileLength.length == 2) {
                            standardLength = fileLength[0];
                            originalLength = fileLength[1];
                        }
                        itemWithColors = new ArrayList<>();
                        boolean standardSelected = compressibility == Common.ImageCompressibility.STANDARD ? true : false;
                        boolean originalSelected = compressibility == Common.ImageCompressibility.ORIGINAL ? true : false;

                        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(getString(R.string.compressibility_standard)
                            + " (约" + NumberUtils.displayFileSize(standardLength, null) + ")", R.color.dialog_bg_normal, standardSelected));
                        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(getString(R.string.compressibility_original)
                            + " (" + NumberUtils.displayFileSize(originalLength, null) + ")", R.color.dialog_bg_normal, originalSelected));

                        final ListDialog mDialog = new ListDialog(this);
                        mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
                        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (mDialog != null)
                                    mDialog.dismiss();
                                // Row positions match the order the two items were added above.
                                switch (position) {
                                    case 0:
                                        compressibility = Common.ImageCompressibility.STANDARD;
                                        tvCompressibility.setText(getString(R.string.compressibility_standard));
                                        break;
                                    case 1:
                                        compressibility = Common.ImageCompressibility.ORIGINAL;
                                        tvCompressibility.setText(R.string.compressibility_original);
                                        break;
                                }
                            }
                        });
                        mDialog.show();
                    } else {
                        Toast.makeText(this, "未选中图片", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
        // Nine counts contract attachments plus selected images; e.g. 4 attachments and 5 selected
        // reach the cap, after which taps can only remove an image already selected and the camera
        // tile does nothing.
        if (ContractUtil.getContractAttachment().size() + childAdapter.getSelectedUrls().size() >= 9) {
            ArrayList<String> selectedUrls = childAdapter.getSelectedUrls();
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
            View shade = convertView.findViewById(R.id.shade);

            String url = (String) checkBox.getTag();

            // At the cap an image outside the selection is neither added nor checked.
            if (selectedUrls.contains(url)) {
                if (checkBox.isChecked()) {
                    selectedUrls.remove(url);
                    checkBox.setChecked(false);
                    shade.setVisibility(View.GONE);
                } else {
                    if (!selectedUrls.contains(url)) {
                        selectedUrls.add(url);
                        shade.setVisibility(View.VISIBLE);
                    }
                    checkBox.setChecked(true);
                }
            }
            // Shows the selection count, e.g. three selected reads "预览(3)".
            tvPreView.setText("预览".concat("(" + selectedUrls.size() + ")"));
        } else {
            // Position 0 is the camera entry that showGridView puts at the head of the list.
            if (position == 0) {
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    takePhotoUri = ImageUtil.takePhoto(this, 1002);
                    // On N and later the camera URI is a FileProvider content URI; its prefix is
                    // stripped and the rest appended to the album directory so onActivityResult
                    // gets a file URI it can read a path from.
                    if (Utils.isVersion(Build.VERSION_CODES.N)) {
                        // android api 大于23时 使用的是 FileProvider
                        // 所以此处做兼容处理
                        String path = takePhotoUri.toString().replaceAll("content://com.elvania.saas.crm.fileprovider/camera_photos/Pictures/winbonsiCRM", "");
                        path = ImageUtil.getAlbumDir() + path;
                        takePhotoUri = Uri.fromFile(new File(path));
                    }
                }
                if (takePhotoUri == null) {
                    Utils.showToast(R.string.photo_album_take_pic_error);
                }
                // The event is reported whether or not the camera started.
                MobclickAgent.onEvent(this, "as_Camera");

            } else {
                // Below the cap a tap toggles the image by its checkbox state, keeping the
                // selection list, checkbox and shade in step.
                ArrayList<String> selectedUrls = childAdapter.getSelectedUrls();
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
                View shade = convertView.findViewById(R.id.shade);

                String url = (String) checkBox.getTag();
                if (checkBox.isChecked()) {
                    selectedUrls.remove(url);
                    checkBox.setChecked(false);
                    shade.setVisibility(View.GONE);
                } else {
                    if (!selectedUrls.contains(url)) {
                        selectedUrls.add(url);
                        shade.setVisibility(View.VISIBLE);
                    }
                    checkBox.setChecked(true);
                }
                tvPreView.setText("预览".concat("(" + selectedUrls.size() + ")"));
            }
        }
    }
}
