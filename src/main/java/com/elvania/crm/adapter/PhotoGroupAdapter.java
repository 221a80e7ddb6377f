/*
 * Lists photo folders, one row per PhotoGroup, showing the folder's cover image, its name and its
 * image count. getView recycles rows through ViewHolder and loads each cover by its
 * getLastImagePath through the shared ImageLoader. clearImageCache walks the same groups and
 * evicts each cover path from the loader's memory cache.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.elvania.crm.data.model.PhotoGroup;
import com.elvania.saas.crm.R;

import java.util.List;

public class PhotoGroupAdapter extends BaseAdapter {
    /**
     * Kept by reference from the constructor; null counts as empty in getCount.
     */
    private List<PhotoGroup> photoGroup;

    private Context context;

    public PhotoGroupAdapter(Context context, List<PhotoGroup> photoGroup) {
        this.context = context;
        this.photoGroup = photoGroup;
    }

    @Override
    public int getCount() {
        return photoGroup != null ? photoGroup.size() : 0;
    }

    @Override
    public PhotoGroup getItem(int position) {
        // No null check here: getCount returns 0 for a null list, so no row is requested then.
        return photoGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        if (contentView == null) {
            contentView = View.inflate(context, R.layout.photo_album_group_item, null);
            holder = new ViewHolder();
            holder.ivFirstImage = (ImageView) contentView.findViewById(R.id.iv_first_image);
            holder.tvFolderName = (TextView) contentView.findViewById(R.id.tv_folder_name);
            holder.tvCount = (TextView) contentView.findViewById(R.id.tv_count);
            contentView.setTag(holder);
        }
        else {
            holder = (ViewHolder) contentView.getTag();
        }
        PhotoGroup item = getItem(position);

        // Built again on every bind: no caching, scaled down by an integer sample factor, RGB_565,
        // and one placeholder for loading, empty URI and failure.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(false) // default
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.mipmap.photo_album_child_null)
                .showImageForEmptyUri(R.mipmap.photo_album_child_null)
                .showImageOnFail(R.mipmap.photo_album_child_null);
        ImageLoader.getInstance().displayImage(item.getLastImagePath(), holder.ivFirstImage,
                builder.build());

        holder.tvFolderName.setText(item.getFolderName());
        // The count is followed by a unit suffix, e.g. a folder with 12 images shows 12 plus the
        // suffix.
        holder.tvCount.setText(item.getImageCounts() + " \u5f20");
        return contentView;
    }

    class ViewHolder {
        private ImageView ivFirstImage;

        private TextView tvFolderName;

        private TextView tvCount;
    }

    /**
     * Evicts each group's cover path from the loader's memory cache; groups with a null path are
     * skipped and a null list does nothing.
     */
    public void clearImageCache() {
        if (photoGroup != null) {
            for (PhotoGroup p : photoGroup) {
                String topImagePath = p.getLastImagePath();
                if (topImagePath != null) {
                    MemoryCacheUtils.removeFromCache(topImagePath, ImageLoader.getInstance()
                            .getMemoryCache());
                }
            }
        }
    }

}
