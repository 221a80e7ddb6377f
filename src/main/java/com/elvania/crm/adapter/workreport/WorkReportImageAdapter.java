/*
 * Shows a work report's image attachments as square thumbnails and opens a pager when one is
 * tapped. The adapter keeps its own copy of the attachment list, filled by the constructor and by
 * setItems. getView reads that list together with the isSendFail flag and the isComment size
 * choice. When isSendFail is 1 or 2 the thumbnail is decoded through ImageUtil and cannot be
 * clicked. Otherwise Universal Image Loader fetches it, and an ImageViewOnclickListener builds a
 * deduplicated URL list and starts ImagePagerViewActivity at the tapped image.
 */
package com.elvania.crm.adapter.workreport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 *<p>
 * 工作报告图片适配器
 *</p>
 */
public class WorkReportImageAdapter extends BaseAdapter {
    private FragmentActivity context;
    /**
     * The adapter's own list: addAll copies element references, so later changes to the caller's
     * list are not seen until setItems runs.
     */
    private List<WorkReportAttachment> imageFileList = new ArrayList<>();
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * 1 and 2 select the direct-decode path in getView, which cannot be clicked; any other value
     * uses the image loader.
     */
    private int isSendFail;
    private boolean isComment;
    /**
     * Side in pixels of the square thumbnail; getView overwrites it on every call, with 87 dp for
     * comments and 90 dp otherwise.
     */
    int imageWidth = DisplayUtil.dip2px(90);

    public WorkReportImageAdapter(FragmentActivity context, int isSendFail, List<WorkReportAttachment> imageFileList,
            boolean isComment) {
        this.context = context;
        this.isSendFail = isSendFail;
        this.isComment = isComment;
        this.imageFileList.clear();
        if (imageFileList != null) {
            this.imageFileList.addAll(imageFileList);
        }
        imageLoader = ImageLoader.getInstance();
        // One placeholder covers loading, an empty URI and failure. RGB_565 uses two bytes per
        // pixel, IN_SAMPLE_INT decodes with an integer sample size, and EXIF orientation is
        // honoured.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.photo_album_child_null)
                .showImageForEmptyUri(R.mipmap.photo_album_child_null)
                .showImageOnFail(R.mipmap.photo_album_child_null)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中，加载图片时会影响内存
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中  
                .considerExifParams(true)
                .build();// 构建完成  

    }

    @Override
    public int getCount() {
        return imageFileList.size();
    }

    @Override
    public WorkReportAttachment getItem(int position) {
        return imageFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the flag and the contents but does not notify observers, so the caller must call
     * notifyDataSetChanged for the view to redraw; a null list leaves the adapter empty.
     */
    public void setItems(int isSendFail, List<WorkReportAttachment> dynamicImageInfoList) {
        this.isSendFail = isSendFail;
        this.imageFileList.clear();
        if (dynamicImageInfoList != null) {
            this.imageFileList.addAll(dynamicImageInfoList);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.dynamic_image_item, null);
            holder.mImageView = (ImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (isComment) {
            imageWidth = DisplayUtil.dip2px(87);
        } else {
            imageWidth = DisplayUtil.dip2px(90);
        }

        // The cast assumes the image's parent in dynamic_image_item is a LinearLayout; any other
        // parent throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mImageView.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageWidth;
        holder.mImageView.setLayoutParams(layoutParams);

        WorkReportAttachment image = imageFileList.get(position);
        if (image != null) {
            String imgUrl = image.getSourceId();
            String smallImgUrl = image.getSourceId();
            if (isSendFail == 1 || isSendFail == 2) {
                holder.mImageView.setImageBitmap(ImageUtil.readBitmap(smallImgUrl, imageWidth, imageWidth));
                // Clearing the listener removes one left on a recycled view by an earlier
                // position.
                holder.mImageView.setOnClickListener(null);
            } else {
                imageLoader.displayImage(smallImgUrl, holder.mImageView, options);
                // A new listener is built on each bind and gets the whole list, so a tap can page
                // through every attachment.
                holder.mImageView.setOnClickListener(new ImageViewOnclickListener(imageFileList, imgUrl));
            }

        }
        return view;
    }

    class ViewHolder {
        ImageView mImageView;
    }

    private final class ImageViewOnclickListener implements View.OnClickListener {
        private String imageUrl;

        /**
         * Both lists live on the listener, so repeated taps keep adding to them; the contains
         * checks stop duplicates.
         */
        private List<String> smallImgUrls = new ArrayList<>();
        private List<String> imageUrls = new ArrayList<>();
        List<WorkReportAttachment> fileList;

        public ImageViewOnclickListener(List<WorkReportAttachment> fileList, String imageUrl) {
            if (fileList == null || fileList.isEmpty()) {
                return;
            }
            this.imageUrl = imageUrl;
            this.fileList = fileList;
        }

        @Override
        public void onClick(View v) {

            for (WorkReportAttachment image : fileList) {
                if (image.getSourceId() != null && !imageUrls.contains(image.getSourceId())) {
                    imageUrls.add(image.getSourceId());
                }

                String smallImgUrl = image.getSourceId();
                if (smallImgUrl != null && !smallImgUrls.contains(image.getSourceId())) {
                    smallImgUrls.add(smallImgUrl);
                }
            }

            // Example: source ids a, b, a, c with b tapped give imageUrls a, b, c and index 1; an
            // id not in the list gives -1.
            int index = imageUrls.indexOf(imageUrl);
            Intent intent = new Intent(context.getApplicationContext(), ImagePagerViewActivity.class);
            int i = 0;
            // i is still 0 when it is read, so image_index is the index itself.
            intent.putExtra("image_index", index + i++);
            if (smallImgUrls != null && smallImgUrls.size() > 0) {
                intent.putExtra("smallImgUrls", smallImgUrls.toArray(new String[] {}));
            }
            intent.putExtra("image_urls", imageUrls.toArray(new String[] {}));
            // The pager indicator shows only when there are two or more distinct images.
            intent.putExtra("show_indicator", imageUrls.size() > 1);
            context.startActivity(intent);
            // Called after startActivity so the scale and fade animations apply to that
            // transition.
            context.overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
        }
    }
}
