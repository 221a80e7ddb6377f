/*
 * A compound view that shows attachments in two grids, one for pictures and one for other files,
 * split by file extension. It also offers a toggled tool row whose camera, image and file buttons
 * only forward to an OnAddAttachmentListener. init inflates the layout and backs each grid with an
 * adapter over its own list. showFiles and addFile route each attachment to one of the two grids
 * by extension, and getFileList joins both back into one list. Tapping a picture opens a pager
 * over every picture, and tapping a file opens it through FileUtils. isCanAddFile hides the add
 * area and hands the same flag to both adapters as their delete setting.
 */
package com.elvania.crm.widget.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.adapter.task.TaskAttachmentFileAdapter;
import com.elvania.crm.adapter.task.TaskAttachmentPictrueAdapter;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.crm.widget.NoScrollGridView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加附件控件
 */

public class AddAttachView extends LinearLayout implements View.OnClickListener {

    private ImageView       ivAddAttachment;
    private LinearLayout    llAttachmentTools;
    private NoScrollGridView nsgvPictrues;
    private NoScrollGridView nsgvFiles;
    private TextView        tvPictrueCount;
    private TextView        tvFileCount;
    private ImageButton     ibCamera;
    private ImageButton     ibImage;
    private ImageButton     ibFile;
    private RotateAnimation rotateAnimation;

    private ArrayList<TaskAttachment> pictures;
    private ArrayList<TaskAttachment> files;

    private TaskAttachmentPictrueAdapter pictruesAdapter;
    private TaskAttachmentFileAdapter    filesAdapter;

    // 附件按钮上显示的View
    private View                         addAttachLayout;

    // 附件按钮更多操作按钮触发事件
    private OnAddAttachmentListener   listener;

    // 是否可添加文件
    private boolean                      isCanAddFile = true;

    /**
     * Both constructors cast the given Context to Activity, so this view throws ClassCastException
     * unless it is inflated with an Activity. The Activity is needed later for startActivity and
     * overridePendingTransition.
     */
    private Activity                     mContext;

    public AddAttachView(Context context) {
        super(context);
        mContext = (Activity) context;
        init();
    }

    public AddAttachView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = (Activity) context;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // With a non-null root, inflate attaches the layout's children to this view, which is why
        // the findViewById calls below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.approval_add_attach_layout, this);

        addAttachLayout = findViewById(R.id.add_attachment_layout);

        tvPictrueCount = (TextView) findViewById(R.id.tv_pictrue_count);
        tvFileCount = (TextView) findViewById(R.id.tv_file_count);
        ivAddAttachment = (ImageView) findViewById(R.id.iv_add_attachment);
        llAttachmentTools = (LinearLayout) findViewById(R.id.ll_attachment_tools);
        nsgvPictrues = (NoScrollGridView) findViewById(R.id.nsgv_pictrue);
        nsgvFiles = (NoScrollGridView) findViewById(R.id.nsgv_file);
        ibCamera = (ImageButton) findViewById(R.id.ib_camera);
        ibImage = (ImageButton) findViewById(R.id.ib_image);
        ibFile = (ImageButton) findViewById(R.id.ib_file);

        ivAddAttachment.setOnClickListener(this);
        ibCamera.setOnClickListener(this);
        ibImage.setOnClickListener(this);
        ibFile.setOnClickListener(this);
        // The item listeners read the adapter back from the grid, so they depend on the adapters
        // set at the end of init.
        nsgvPictrues.setOnItemClickListener(new OnPictrueItemClickListener());
        nsgvFiles.setOnItemClickListener(new OnFileItemClickListener());

        pictures = new ArrayList<TaskAttachment>();
        files = new ArrayList<TaskAttachment>();

        // Each adapter gets the list created just above and the TextView for its count.
        pictruesAdapter = new TaskAttachmentPictrueAdapter(mContext, pictures, tvPictrueCount);
        filesAdapter = new TaskAttachmentFileAdapter(mContext, files, tvFileCount);

        nsgvPictrues.setAdapter(pictruesAdapter);
        nsgvFiles.setAdapter(filesAdapter);
    }
    
    /**
     * 获取附件列表
     * @return
     */
    public List<TaskAttachment> getFileList() {
    	// The method always returns a new list, never null: picture items first, then file items,
    	// and a null or empty adapter list adds nothing. For example, 2 pictures and 1 file give 3
    	// items, with the pictures at index 0 and 1.
    	List<TaskAttachment> items = new ArrayList<>();
    	
    	List<TaskAttachment> picList = pictruesAdapter.getItems();
        List<TaskAttachment> fileList = filesAdapter.getItems();
        if (picList != null && picList.size() > 0) {
        	items.addAll(picList);
        }
        
        if (fileList != null && fileList.size() > 0) {
        	items.addAll(fileList);
        }
		return items;
    }

    /**
     * 展示可以编辑的附件列表
     *
     * @param result
     */
    public void showFiles(List<TaskAttachment> result) {
        // Items are appended to whatever the two lists already hold, because nothing is cleared
        // first. A null argument adds nothing but still refreshes both adapters.
        if (result != null) {
            for (TaskAttachment taskAtt : result) {
                // An attachment goes to the picture grid when FileUtils.isPictrue accepts the
                // extension of its file name, and to the file grid otherwise.
                String fileExt = FileUtils.getExtension(taskAtt.getFileName());
                if (FileUtils.isPictrue(fileExt)) {
                    pictures.add(taskAtt);
                } else {
                    files.add(taskAtt);
                }
            }
        }

        // The adapters are given back the same list objects that were just filled, then told to
        // redraw.
        pictruesAdapter.setItems(pictures);
        pictruesAdapter.notifyDataSetChanged();

        filesAdapter.setItems(files);
        filesAdapter.notifyDataSetChanged();
    }

    /**
     * 设置添加附件动作的回调
     *
     * @param listener
     */
    public void setOnAddAttachListener(OnAddAttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * 是否可以添加文件
     *
     * @param isCanAddFile
     */
    public void isCanAddFile(boolean isCanAddFile) {
        // The add area is shown or hidden by this flag, and the same flag is passed to both
        // adapters' setIsCanDeleteFile.
        this.isCanAddFile = isCanAddFile;
        if (!isCanAddFile) {
            addAttachLayout.setVisibility(View.GONE);
        } else {
            addAttachLayout.setVisibility(View.VISIBLE);
        }

        pictruesAdapter.setIsCanDeleteFile(this.isCanAddFile);
        filesAdapter.setIsCanDeleteFile(this.isCanAddFile);
    }

    /**
     * 新增附件
     *
     * @param attachmentPath
     */
    public void addFile(String attachmentPath) {
        // A null path is ignored without any effect.
        if (attachmentPath != null) {
            String extension = FileUtils.getExtension(attachmentPath);
            if (FileUtils.isPictrue(extension)) {
                if (pictruesAdapter != null) {
                    String uri = "file://" + attachmentPath;
                    TaskAttachment item = new TaskAttachment();
                    item.setFilePath(uri);
                    pictruesAdapter.addPictrue(item);
                }
            } else {
                if (filesAdapter != null) {
                    // A non-picture is stored with its name, size and plain path. For
                    // /sdcard/a.pdf the name is "a.pdf", and File.length gives 0 if the file does
                    // not exist.
                    File f = new File(attachmentPath);
                    TaskAttachment file = new TaskAttachment();
                    file.setFileName(f.getName());
                    file.setFileSize(f.length());
                    file.setFilePath(f.getPath());
                    filesAdapter.addFile(file);
                }
            }
        }
    }

    /**
     * 添加文件列表
     *
     * @param files
     */
    public void addFiles(List<TaskAttachment> files) {
        // The list is not sorted by extension, so the caller must pass only non-picture
        // attachments.
        filesAdapter.addFiles(files);
    }

    /**
     * 添加图片列表
     *
     * @param files
     */
    public void addPictures(List<TaskAttachment> files) {
        // Again there is no extension check, so the caller must pass only picture attachments.
        pictruesAdapter.addPictrues(files);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_add_attachment:
            // The tool row's tag records the toggle state: null means closed and "on" means open.
            // The listener's onAddAttachmentShow fires only when the row opens.
            Object tag = llAttachmentTools.getTag();
            if (tag == null) {
                llAttachmentTools.setVisibility(View.VISIBLE);
                llAttachmentTools.setTag("on");
                if (listener != null) {
                    listener.onAddAttachmentShow();
                }

                // The add icon turns from 0 to -45 degrees around its own centre (pivot 0.5, 0.5
                // relative to itself) on opening, and back from -45 to 0 on closing.
                view.startAnimation(animRotate(0, -45, 0.5f, 0.5f));
            } else {
                llAttachmentTools.setVisibility(View.GONE);
                llAttachmentTools.setTag(null);

                view.startAnimation(animRotate(-45, 0, 0.5f, 0.5f));
            }
            break;
        case R.id.ib_camera:
            if (listener != null) {
                listener.onTakePhoto();
            }
            break;
        case R.id.ib_image:
            if (listener != null) {
                listener.onChooseImage();
            }
            break;
        case R.id.ib_file:
            if (listener != null) {
                listener.onChooseFile();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 动画旋转
     */
    protected Animation animRotate(float fromDegress, float toDegrees, float pivotXValue,
            float pivotYValue) {
        // Each call builds a new animation and keeps it in rotateAnimation. It lasts 300 ms, and
        // its end listener turns on fill-after for the animation held in that field.
        rotateAnimation = new RotateAnimation(fromDegress, toDegrees, RotateAnimation.RELATIVE_TO_SELF, pivotXValue, RotateAnimation.RELATIVE_TO_SELF, pivotYValue);
        rotateAnimation.setDuration(300);// 动画时长300毫秒
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rotateAnimation.setFillAfter(true);// 设置动画结束后停留在动画结束的位置
            }
        });

        return rotateAnimation;
    }

    /**
     * Callbacks for the three tool buttons, plus one when the tool row is opened. All four are
     * skipped while no listener is set.
     */
    public interface OnAddAttachmentListener {

        public void onTakePhoto();

        public void onChooseImage();

        public void onChooseFile();

        public void onAddAttachmentShow();
    }

    @SuppressWarnings("rawtypes")
    class OnFileItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Adapter adapter = parent.getAdapter();
            // The grid's adapter is the TaskAttachmentFileAdapter set in init. The tapped item is
            // turned into a MailAttachment so that the mail attachment opener can show it.
            TaskAttachmentFileAdapter fileAdapter = (TaskAttachmentFileAdapter) adapter;
            if (fileAdapter != null) {
                TaskAttachment item = fileAdapter.getItem(position);
                MailAttachment mailAttachment = FileUtils.toMailAttachment(item);
                FileUtils.openMailAttachment(mContext, mailAttachment);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    class OnPictrueItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Adapter adapter = parent.getAdapter();
            TaskAttachmentPictrueAdapter pictrueAdapter = (TaskAttachmentPictrueAdapter) adapter;
            if (pictrueAdapter != null) {
                // Every picture becomes a URI, and the tapped position is sent as the starting
                // index in "image_index". If the URI array is null or empty, nothing opens.
                List<TaskAttachment> items = pictrueAdapter.getItems();
                String[] uris = TaskUtils.getUriArray(items);
                if (uris != null && uris.length > 0) {
                    Intent intent = new Intent(mContext, ImagePagerViewActivity.class);
                    intent.putExtra("image_index", position);
                    intent.putExtra("image_urls", uris);
                    intent.putExtra("show_indicator", true);
                    mContext.startActivity(intent);
                    mContext.overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
                }
            }
        }
    }
}
