/*
 * Resolves a user's head picture and shows it in the views. The path comes from the caller or from
 * the employee store. It is used as it is when it already has a scheme, and is otherwise joined to
 * the image server with a size segment. getUserIcon then chooses among three outcomes: the loaded
 * picture, the last character of the name in the text view, or the default picture.
 * displayUserIcon and loadUserIcon follow the same lookup for callers that have only an image view
 * or a listener.
 */
package com.elvania.crm.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.saas.crm.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The users' head pictures: their addresses on the image server, or, for a user without one, the
 * last character of the name on a coloured circle.
 */
public class UserIconUtil {

    /**
     * The size of a picture on the image server, as a path segment before the picture's path.
     */
    public enum SizeType {
        small("/small"), middle("/middle"), large("/large");

        private final String value;

        SizeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private UserIconUtil() {
    }

    /**
     * The stored picture path of the user, or null when the user has none.
     */
    public static String getPhotoUrl(Long userId, Long dbId) {
        if (userId == null) {
            return null;
        }
        // The employee store is looked up by the id as text.
        return EmployeeDaoImpl.getInstance().getPhotoUrl(String.valueOf(userId));
    }

    /**
     * The full address of the user's picture in the size, or null when the user has none.
     */
    private static String getIconUrl(Long userId, String photoUrl, SizeType size) {
        // A path passed in by the caller wins over the stored one.
        String path = StringUtils.hasLength(photoUrl) ? photoUrl : getPhotoUrl(userId, DataUtils.getDbId());
        if (!StringUtils.hasLength(path)) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("drawable://")
                || path.startsWith("file://")) {
            return path;
        }
        // With a stored path of "/photo/x.jpg" and small size, the result is the image server
        // address followed by "/small/photo/x.jpg".
        return DataUtils.getImageServer().concat(size.getValue()).concat(path);
    }

    public static void getUserIcon(Long userId, String name, ImageView imageView, TextView textView) {
        getUserIcon(userId, name, null, imageView, textView, true);
    }

    public static void getUserIcon(String userId, String name, ImageView imageView, TextView textView) {
        Long id = null;
        try {
            // An id that does not parse is treated as no id at all, which leads to the name or the
            // default picture.
            id = userId == null ? null : Long.valueOf(userId.trim());
        } catch (NumberFormatException e) {
            id = null;
        }
        getUserIcon(id, name, null, imageView, textView, true);
    }

    /**
     * Shows the user's picture in the image view; a user without one gets the last character of
     * the name in the text view instead, and without a name the default picture.
     */
    public static void getUserIcon(Long userId, String name, String photoUrl, ImageView imageView, TextView textView,
            boolean circle) {
        // With neither an id nor a path there is nothing to look up, and the name or default
        // branch follows.
        String url = userId == null && photoUrl == null ? null : getIconUrl(userId, photoUrl, SizeType.small);
        if (url != null) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                ImageUtil.loadImage(url, imageView, circle ? 200 : 12, defaultIcon(circle), defaultIcon(circle),
                        defaultIcon(circle), null);
            }
            return;
        }
        if (StringUtils.hasLength(name) && textView != null) {
            textView.setVisibility(View.VISIBLE);
            // For "张三" the text view shows "三". A name of only spaces passes hasLength but trims
            // to nothing, so the untrimmed name is shown.
            textView.setText(name.trim().length() > 0 ? name.trim().substring(name.trim().length() - 1) : name);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            return;
        }
        // Reached when there is no name, or a name but no text view to show it in.
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(defaultIcon(circle));
        }
    }

    /**
     * Shows the user's picture, or the default one.
     */
    public static void displayUserIcon(Long userId, ImageView imageView, boolean circle) {
        if (imageView == null) {
            return;
        }
        String url = getIconUrl(userId, null, SizeType.small);
        if (url == null) {
            imageView.setImageResource(defaultIcon(circle));
        } else {
            ImageUtil.loadImage(url, imageView, circle ? 200 : 12, defaultIcon(circle), defaultIcon(circle), defaultIcon(circle), null);
        }
    }

    /**
     * Loads the user's picture and hands it to the listener.
     */
    public static void loadUserIcon(Long userId, ImageLoadingListener listener) {
        String url = getIconUrl(userId, null, SizeType.small);
        if (url == null) {
            if (listener != null) {
                // A user without a picture is reported to the listener as a failure with null
                // arguments.
                listener.onLoadingFailed(null, null, null);
            }
            return;
        }
        ImageLoader.getInstance().loadImage(url, listener);
    }

    private static int defaultIcon(boolean circle) {
        return circle ? R.mipmap.icon_user_default_circle : R.mipmap.icon_user_default;
    }
}
