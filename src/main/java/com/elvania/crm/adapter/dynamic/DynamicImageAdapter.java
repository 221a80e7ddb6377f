/*
 * Shows square image thumbnails from a list of ContentFile entries and opens a full-screen pager
 * when a thumbnail is tapped. The constructor and setItems fill the adapter's own list. getView
 * reads from that list to size each cell, pick the thumbnail URL and choose how to load it. A
 * clickable cell gets an ImageViewOnclickListener that holds that same list, so it sees whatever
 * setItems last put there. On click it builds the full and small URL arrays and starts
 * ImagePagerViewActivity through the FragmentActivity.
 */
package com.elvania.crm.adapter.dynamic;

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
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class DynamicImageAdapter extends BaseAdapter {
    private FragmentActivity context;
    /**
     * Only the values 1 and 2 change behaviour: thumbnails are then decoded with ImageUtil and
     * cells are not clickable. Any other value loads through ImageLoader and opens the pager on
     * tap.
     */
    private int isSendFail;
    private List<ContentFile> imageFileList = new ArrayList<ContentFile>();
    /**
     * Cell side in pixels. getView overwrites it on every call, with 87 dp when isComment is true
     * and 90 dp otherwise, so this starting value is only seen before the first row is drawn.
     */
    int imageWidth = DisplayUtil.dip2px(90);
    private boolean isComment;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public DynamicImageAdapter(FragmentActivity context, int isSendFail, List<ContentFile> imageFileList, boolean isComment) {
        this.context = context;
        this.isSendFail = isSendFail;
        this.isComment = isComment;
        // The entries go into the adapter's own list, so later changes to the caller's list do not
        // show here; a null list leaves the adapter empty.
        this.imageFileList.clear();
        if (imageFileList != null) {
            this.imageFileList.addAll(imageFileList);
        }
        imageLoader = ImageLoader.getInstance();
        // All three placeholder states use the same empty-album image. RGB_565 and IN_SAMPLE_INT
        // lower the memory each bitmap takes, and results are cached both in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.photo_album_child_null)
                .showImageForEmptyUri(R.mipmap.photo_album_child_null).showImageOnFail(R.mipmap.photo_album_child_null).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    @Override
    public int getCount() {
        return imageFileList.size();
    }

    @Override
    public ContentFile getItem(int position) {
        return imageFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the entries and the isSendFail mode in place; the view refreshes only after the
     * caller calls notifyDataSetChanged.
     */
    public void setItems(int isSendFail, List<ContentFile> imageFileList) {
        this.isSendFail = isSendFail;
        this.imageFileList.clear();
        if (imageFileList != null) {
            this.imageFileList.addAll(imageFileList);
        }
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view carries its ViewHolder in the tag, so findViewById runs only once per
        // inflated cell.
        if (contentView == null) {
            holder = new ViewHolder();
            contentView = View.inflate(context, R.layout.dynamic_image_item, null);
            holder.mImageView = (ImageView) contentView.findViewById(R.id.image);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        if (isComment) {
            imageWidth = DisplayUtil.dip2px(87);
        } else {
            imageWidth = DisplayUtil.dip2px(90);
        }
        // The cast requires the ImageView's parent in dynamic_image_item to be a LinearLayout.
        // Width and height get the same value, so every cell is square.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mImageView.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageWidth;
        holder.mImageView.setLayoutParams(layoutParams);

        ContentFile contentFile = imageFileList.get(position);
        if (contentFile != null) {
            String imageUrl = contentFile.getImageUrl();
            String smallImageUrl = contentFile.getSmallImgUrl();

            // A missing URL falls back to getFileUrl, so an entry with only a file URL uses it
            // both as the thumbnail and as the full image.
            if (imageUrl == null) {
                imageUrl = contentFile.getFileUrl();
            }
            if (smallImageUrl == null) {
                smallImageUrl = contentFile.getFileUrl();
            }
            // In modes 1 and 2 the bitmap is decoded right here, on the calling thread, at
            // imageWidth by imageWidth. The listener is cleared because a recycled cell may still
            // hold one from an earlier row.
            if (isSendFail == 1 || isSendFail == 2) {
                holder.mImageView.setImageBitmap(ImageUtil.readBitmap(smallImageUrl, imageWidth, imageWidth));

                holder.mImageView.setOnClickListener(null);
            } else {
                // Otherwise ImageLoader loads the small image asynchronously with the placeholder
                // options. A new listener is bound with this row's full-size URL so the pager can
                // open on it.
                imageLoader.displayImage(smallImageUrl, holder.mImageView, options);

                holder.mImageView.setOnClickListener(new ImageViewOnclickListener(imageFileList, imageUrl));

            }
        }
        return contentView;
    }

    /**
     * Builds the pager's URL lists from the whole entry list at click time and starts the image
     * pager positioned on the tapped image.
     */
    private final class ImageViewOnclickListener implements View.OnClickListener {
        List<ContentFile> fileList;
        private String imageUrl;

        /**
         * These lists live as long as the listener, so a repeated click reuses them. The contains
         * checks keep each URL once, which also merges entries that share a URL into one pager
         * page.
         */
        private List<String> smallImgUrls = new ArrayList<String>();
        private List<String> imageUrls = new ArrayList<String>();

        public ImageViewOnclickListener(List<ContentFile> fileList, String imageUrl) {
            // With a null or empty list, both fields stay null.
            if (fileList != null && !fileList.isEmpty()) {
                this.imageUrl = imageUrl;
                this.fileList = fileList;
            }
        }

        @Override
        public void onClick(View v) {
            // Each entry contributes its image URL, or its file URL when the image URL is null. It
            // likewise contributes its small URL or its file URL. An entry with neither is left
            // out of that list.
            for (ContentFile cf : fileList) {
                if (cf.getImageUrl() != null) {
                    if (!imageUrls.contains(cf.getImageUrl())) {
                        imageUrls.add(cf.getImageUrl());
                    }
                } else {
                    if (cf.getFileUrl() != null && !imageUrls.contains(cf.getFileUrl())) {
                        imageUrls.add(cf.getFileUrl());
                    }
                }

                String smallImgUrl = cf.getSmallImgUrl();
                if (smallImgUrl != null) {
                    if (!smallImgUrls.contains(smallImgUrl)) {
                        smallImgUrls.add(smallImgUrl);
                    }
                } else {
                    if (cf.getFileUrl() != null && !smallImgUrls.contains(cf.getFileUrl())) {
                        smallImgUrls.add(cf.getFileUrl());
                    }
                }
            }

            // Position of the tapped image among the deduplicated full URLs. For example, entries
            // A, A, B tapped on B give index 1. indexOf returns -1 when the URL is not in the
            // list.
            int index = imageUrls.indexOf(imageUrl);

            Intent intent = new Intent(context.getApplicationContext(), ImagePagerViewActivity.class);
            intent.putExtra("image_index", index++);
            // Small URLs are sent only when at least one exists. The full URLs are always sent,
            // and the indicator is shown only for more than one image.
            if (smallImgUrls != null && smallImgUrls.size() > 0) {
                intent.putExtra("smallImgUrls", smallImgUrls.toArray(new String[] {}));
            }
            intent.putExtra("image_urls", imageUrls.toArray(new String[] {}));
            intent.putExtra("show_indicator", imageUrls.size() > 1);
            context.startActivity(intent);
            // overridePendingTransition has to follow startActivity directly to replace the
            // default enter animation.
            context.overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
        }
    }

    class ViewHolder {
        ImageView mImageView;
    }
}
