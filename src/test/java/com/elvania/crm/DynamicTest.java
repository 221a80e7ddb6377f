package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.dynamic.DynamicBaseActivity;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.activity.attendance.AttendanceCheckingInActivity;
import com.elvania.crm.activity.dynamic.DynamicDetailActivity;
import com.elvania.crm.activity.dynamic.DynamicSiginAddCustmerActivity;
import com.elvania.crm.activity.dynamic.DynamicTopicActivity;
import com.elvania.crm.activity.dynamic.DynamicTopicAddActivity;
import com.elvania.crm.activity.dynamic.PrivilegeSettingActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.fragment.WorkingWorldFragment;
import com.elvania.crm.service.SendDynamicService;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The colleagues' circle against the stand-in CRM server: a post written from the circle's add
 * button is sent by the send service and shows in the feed, with the pictures picked in the album
 * or taken there (through the file provider's address) uploaded to the file store and drawn in the
 * feed and the viewer, and the place
 * picked among those the map's search finds around the device; a visit signed
 * in from attendance names the customer picked and the device's place (and without a place is
 * refused); a comment written from a colleague's post (the write screen's first open, whose guide
 * once waited for a hidden button) shows under it, and a reply to a colleague's comment shows in the
 * post's detail. The device's geocoder is AttendanceTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = AttendanceTest.DeviceGeocoder.class)
public class DynamicTest extends SignInSteps {

    @Test
    public void aPostWrittenInTheCircleShowsInTheFeed() {
        Activity main = circle();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        send(create, "下午和李娜去星河贸易谈续约");
        assertTrue(ScreenWalker.texts(main).toString(), walker.until(() -> ScreenWalker.texts(main).contains("下午和李娜去星河贸易谈续约")
                && !ScreenWalker.texts(main).contains("发送失败，点击重发"), 10));
        walker.show(main);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aPostThatMentionsAColleagueShowsTheMention() {
        Activity main = circle();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        walker.tap(create, R.id.dynamic_btn_at);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, create).activity;
        walker.awaitText(contacts, "李娜", 10);
        walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), "李娜");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, create);
        android.widget.EditText content = create.findViewById(R.id.et_content);
        content.append("周五的方案请过目");
        walker.until(() -> false, 1);
        assertEquals("@李娜 周五的方案请过目", content.getText().toString());
        walker.tap(create, R.id.tv_right_next);
        assertTrue(walker.until(create::isFinishing, 5));
        ScreenWalker.runStarted(SendDynamicService.class);
        assertTrue(ScreenWalker.texts(main).toString(), walker.until(() -> ScreenWalker.texts(main).contains("@李娜 周五的方案请过目")
                && !ScreenWalker.texts(main).contains("发送失败，点击重发"), 10));
        walker.show(main);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Customers to link a post to, answered without a page, show an empty list instead of stopping the app. */
    @Test
    public void customersToLinkAnsweredWithoutAPageShowNone() {
        Activity main = circle();
        walker.tap(ScreenWalker.fragmentView(main, WorkingWorldFragment.class), R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        standIn.server().on("/customer/getCustomers", call -> null);
        walker.tap(create, R.id.ly_client_association);
        Activity search = walker.awaitStart(BusinessSearchActivity.class, 10, create).activity;
        assertTrue(ScreenWalker.texts(search).toString(), walker.awaitText(search, search.getString(R.string.common_no_data_tips), 10));
    }

    @Test
    public void aBlankPostCannotBeSentAndATopicPast200BytesIsRefused() {
        Activity main = circle();
        walker.tap(ScreenWalker.fragmentView(main, WorkingWorldFragment.class), R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        walker.type(create, R.id.et_content, "   ");
        assertTrue(!create.findViewById(R.id.tv_right_next).isEnabled());
        StringBuilder topic = new StringBuilder("#");
        for (int i = 0; i < 101; i++) {
            topic.append("续");
        }
        walker.type(create, R.id.et_content, topic.append("#").toString());
        walker.tap(create, R.id.tv_right_next);
        assertEquals("话题长度不允许超过200个字符", ShadowToast.getTextOfLatestToast());
        assertTrue(!create.isFinishing());
        walker.show(create);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aCommentOnAColleaguesPostShowsUnderIt() {
        Activity main = circleWithColleaguesPost();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.dynamic_operation);
        walker.tap(popup(R.id.dynamic_comment_ll), R.id.dynamic_comment_ll);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        send(create, "恭喜，明天一起跟进");
        assertTrue(ScreenWalker.texts(main).toString(), walker.awaitText(main, "张伟: 恭喜，明天一起跟进", 10));
        walker.show(main);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aLikedAndCollectedPostShowsTheLikeAndStandsInMyCollection() {
        Activity main = circleWithColleaguesPost();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.dynamic_operation);
        walker.tap(popup(R.id.dynamic_approve_ll), R.id.dynamic_approve_ll);
        assertTrue(ScreenWalker.texts(feed).toString(), walker.awaitText(main, "张伟", 10));
        walker.tapText(feed, "收藏");
        assertTrue(walker.until(() -> main.getString(R.string.dynamic_operation_success).equals(ShadowToast.getTextOfLatestToast()), 10));
        walker.show(main);

        tab(main, "我");
        walker.tap(main, R.id.dynamic_interested);
        Activity collected = walker.awaitStart(DynamicBaseActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(collected).toString(), walker.awaitText(collected, "今天拜访了三家新客户", 10));
        assertTrue(ScreenWalker.texts(collected).toString(), ScreenWalker.texts(collected).contains("张伟"));
        walker.show(collected);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aPostToTheDepartmentStandsInTheDepartmentsFeedAndNotInThePublicOne() {
        Activity main = circle();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        walker.tap(create, R.id.dynamic_btn_open);
        Activity privilege = walker.awaitStart(PrivilegeSettingActivity.class, 10, create).activity;
        android.widget.ListView scopes = ((PullToRefreshListView) privilege.findViewById(R.id.privilege_list)).getRefreshableView();
        assertTrue(walker.awaitText(privilege, "星河贸易", 10));
        walker.show(privilege);
        walker.tapItem(scopes, "星河贸易");
        assertTrue(walker.until(privilege::isFinishing, 5));
        ScreenWalker.returnResult(privilege, create);
        assertEquals("星河贸易", ((android.widget.TextView) create.findViewById(R.id.tv_privilege_setting)).getText().toString());
        send(create, "部门周会改到周四");
        assertTrue(walker.until(() -> ScreenWalker.texts(main).contains("部门周会改到周四")
                && !ScreenWalker.texts(main).contains("发送失败，点击重发"), 10));

        walker.tap(feed, R.id.center_ll);
        walker.until(() -> false, 1);
        walker.tapItem(menuList(R.id.lv_department_menu), "星河贸易");
        assertTrue(walker.until(() -> ScreenWalker.texts(main).contains("部门周会改到周四"), 10));
        walker.show(main);
        walker.tap(feed, R.id.center_ll);
        walker.until(() -> false, 1);
        walker.tap(menuList(R.id.lv_department_menu).getRootView(), R.id.ll_dynamic_public);
        assertTrue(ScreenWalker.texts(main).toString(), walker.until(() -> ScreenWalker.texts(main).contains("暂无数据"), 10));
        walker.show(main);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTopicPickedForAPostListsItsPostsFromMyTopics() {
        Activity main = circle();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        walker.tap(create, R.id.dynamic_btn_add);
        walker.tap(create, R.id.tv_topic);
        Activity topicAdd = walker.awaitStart(DynamicTopicAddActivity.class, 10, create).activity;
        walker.type(topicAdd, R.id.dynamic_topic_content, "星河续约");
        walker.tap(topicAdd, R.id.dynamic_topic_add);
        assertTrue(walker.until(topicAdd::isFinishing, 5));
        ScreenWalker.returnResult(topicAdd, create);
        android.widget.EditText content = create.findViewById(R.id.et_content);
        content.append("合同今天签了");
        walker.until(() -> false, 1);
        assertEquals("#星河续约#合同今天签了", content.getText().toString());
        walker.tap(create, R.id.tv_right_next);
        assertTrue(walker.until(create::isFinishing, 5));
        ScreenWalker.runStarted(SendDynamicService.class);
        assertTrue(walker.until(() -> ScreenWalker.texts(main).contains("#星河续约#合同今天签了")
                && !ScreenWalker.texts(main).contains("发送失败，点击重发"), 10));

        tab(main, "我");
        walker.tap(main, R.id.dynamic_topics);
        Activity topics = walker.awaitStart(DynamicTopicActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(topics).toString(), walker.awaitText(topics, "#星河续约#", 10));
        walker.tap(topics, R.id.dynamic_my_topic);
        assertTrue(walker.until(() -> topics.findViewById(R.id.dynamic_my_topic_bg).isShown()
                && ScreenWalker.texts(topics).contains("#星河续约#"), 10));
        walker.show(topics);
        walker.tapItem(((PullToRefreshListView) topics.findViewById(R.id.dynamic_topic_list)).getRefreshableView(), "#星河续约#");
        Activity topicFeed = walker.awaitStart(DynamicBaseActivity.class, 10, topics).activity;
        assertTrue(ScreenWalker.texts(topicFeed).toString(), walker.awaitText(topicFeed, "#星河续约#合同今天签了", 10));
        walker.show(topicFeed);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aPicturePickedInTheAlbumAndOneTakenThereAreUploadedAndShowInThePost() throws Exception {
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File shelf = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera/货架.jpg");
        shelf.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(shelf)) {
            picture(Color.BLUE, out);
        }
        mediaStore(shelf);
        Activity main = circle();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        walker.type(create, R.id.et_content, "新店陈列完成");

        GridView grid = album(create);
        assertTrue(walker.until(() -> grid.getChildCount() == 2, 10));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Activity album = (Activity) grid.getContext();
        walker.tap(album, R.id.tv_send);
        assertTrue(walker.until(album::isFinishing, 5));
        ScreenWalker.returnResult(album, create);

        GridView takenIn = album(create);
        assertTrue(walker.until(() -> takenIn.getChildCount() == 2, 10));
        Activity cameraAlbum = (Activity) takenIn.getContext();
        takenIn.performItemClick(takenIn.getChildAt(0), 0, takenIn.getItemIdAtPosition(0));
        Intent capture = org.robolectric.Shadows.shadowOf(cameraAlbum).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (OutputStream out = create.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(Color.RED, out);
        }
        org.robolectric.Shadows.shadowOf(cameraAlbum).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(walker.until(cameraAlbum::isFinishing, 5));
        ScreenWalker.returnResult(cameraAlbum, create);
        assertEquals(2, ((GridView) create.findViewById(R.id.gv_attach)).getAdapter().getCount());
        walker.show(create);

        walker.tap(create, R.id.tv_right_next);
        assertTrue(walker.until(create::isFinishing, 5));
        ScreenWalker.runStarted(SendDynamicService.class);
        assertTrue(ScreenWalker.texts(main).toString(), walker.until(() -> ScreenWalker.texts(main).contains("新店陈列完成")
                && ((GridView) feed.findViewById(R.id.dynamic_image)).getCount() == 2 && feed.findViewById(R.id.dynamic_image).isShown()
                && ((ContentFile) ((GridView) feed.findViewById(R.id.dynamic_image)).getAdapter().getItem(0)).getImageUrl().startsWith("http"), 10));
        GridView images = feed.findViewById(R.id.dynamic_image);
        assertTrue("the feed draws the pictures", walker.until(() -> drawn(images.getChildAt(0).findViewById(R.id.image)) == Color.BLUE
                && drawn(images.getChildAt(1).findViewById(R.id.image)) == Color.RED, 10));
        walker.show(main);
        walker.tap(images.getChildAt(1), R.id.image);
        Activity viewer = walker.awaitStart(com.elvania.crm.activity.im.ImagePagerViewActivity.class, 10).activity;
        assertTrue("the viewer draws the tapped picture", viewed(walker, viewer, 1, Color.RED));
        walker.show(viewer);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aVisitSignedInFromAttendanceNeedsAPlaceAndNamesTheCustomerAndThePlaceInTheFeed() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addCustomer(dbid, PHONE, Collections.singletonMap("name", "东方电子有限公司"));
        AttendanceTest.DeviceGeocoder.found.clear();
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_checking_in);
        Activity checking = walker.awaitStart(AttendanceCheckingInActivity.class, 10, main).activity;
        walker.tap(checking, R.id.attendance_cheking_in_sign);
        Activity placeless = walker.awaitStart(DynamicCreateActivity.class, 10, checking).activity;
        visited(placeless, "电子", "东方电子有限公司");
        walker.tap(placeless, R.id.tv_right_next);
        assertEquals("请选择地理位置", ShadowToast.getTextOfLatestToast());
        placeless.onBackPressed();
        assertTrue(placeless.isFinishing());

        // the device has its fix, whose place the geocoder names
        CustomerTest.deviceAt(39.9087, 116.4591);
        android.location.Address place = new android.location.Address(java.util.Locale.CHINA);
        place.setFeatureName("东方电子大厦");
        place.setAddressLine(0, "北京市朝阳区建国路88号");
        AttendanceTest.DeviceGeocoder.found.add(place);
        walker.tap(checking, R.id.attendance_cheking_in_sign);
        Activity visit = walker.awaitStart(DynamicCreateActivity.class, 10, checking).activity;
        assertTrue(walker.until(() -> "东方电子大厦".equals(String.valueOf(((android.widget.TextView) visit.findViewById(R.id.my_localtion)).getText())), 10));
        walker.tap(visit, R.id.tv_right_next);
        assertEquals("请选择关联客户", ShadowToast.getTextOfLatestToast());
        visited(visit, "电子", "东方电子有限公司");
        walker.show(visit);
        walker.tap(visit, R.id.tv_right_next);
        assertTrue(walker.until(visit::isFinishing, 5));
        ScreenWalker.runStarted(SendDynamicService.class);
        assertTrue(walker.until(() -> standIn.console().answered("/feed/createGroup"), 10));

        checking.finish();
        tab(main, "同事圈");
        assertTrue(ScreenWalker.texts(main).toString(), walker.until(() -> ScreenWalker.texts(main).contains("我刚刚拜访了东方电子有限公司")
                && ScreenWalker.texts(main).contains("东方电子大厦 • 北京市朝阳区建国路88号"), 10));
        walker.show(main);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aPostPlacedAtAPlacePickedAroundTheDeviceShowsThePlaceInTheFeed() {
        Activity main = circle();
        CustomerTest.deviceAt(23.1300, 113.2650);
        AttendanceTest.DeviceGeocoder.found.clear();
        AttendanceTest.DeviceGeocoder.found.add(CustomerTest.place("天河城", "天河路", "208号", 23.1305, 113.2655));
        AttendanceTest.DeviceGeocoder.found.add(CustomerTest.place("正佳广场", "天河路", "228号", 23.1310, 113.2665));
        walker.tap(ScreenWalker.fragmentView(main, WorkingWorldFragment.class), R.id.tv_right_next);
        Activity create = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        walker.type(create, R.id.et_content, "在正佳广场等客户");
        walker.tap(create, R.id.dynamic_btn_add);
        walker.tap(create, R.id.tv_location);
        Activity lbs = walker.awaitStart(com.elvania.crm.activity.lbs.LBSMainActivity.class, 10, create).activity;
        View map = ScreenWalker.fragmentView(lbs, com.elvania.crm.fragment.lbs.AMapLBSFragment.class);
        assertTrue("the places around the device show", walker.until(() -> ScreenWalker.texts(map).containsAll(java.util.Arrays.asList("天河城", "正佳广场")), 10));
        walker.show(lbs);
        walker.tapItem(((PullToRefreshListView) map.findViewById(R.id.mapview_list)).getRefreshableView(), "正佳广场");
        assertTrue(walker.until(lbs::isFinishing, 5));
        ScreenWalker.returnResult(lbs, create);
        assertEquals("正佳广场", String.valueOf(((android.widget.TextView) create.findViewById(R.id.tv_dynamic_position)).getText()));
        walker.tap(create, R.id.tv_right_next);
        assertTrue(walker.until(create::isFinishing, 5));
        ScreenWalker.runStarted(SendDynamicService.class);
        assertTrue(ScreenWalker.texts(main).toString(), walker.until(() -> ScreenWalker.texts(main).contains("在正佳广场等客户")
                && ScreenWalker.texts(main).contains("正佳广场 • 天河路228号"), 10));
        walker.show(main);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Picks the visit's customer, found by the words of its name searched in the visit's customer search. */
    private void visited(Activity visit, String words, String customer) {
        walker.tap(visit, R.id.ll_customer_name);
        Activity customers = walker.awaitStart(DynamicSiginAddCustmerActivity.class, 10, visit).activity;
        android.widget.EditText keywords = customers.findViewById(R.id.et_keywords);
        keywords.setText(words);
        keywords.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(ScreenWalker.texts(customers).toString(), walker.awaitText(customers, customer, 10));
        walker.show(customers);
        walker.tapText(customers.findViewById(R.id.dynamic_sigin_add_custmer_listView), customer);
        assertTrue(walker.until(customers::isFinishing, 5));
        ScreenWalker.returnResult(customers, visit);
        assertEquals("我刚刚拜访了" + customer, String.valueOf(((android.widget.EditText) visit.findViewById(R.id.et_content)).getHint()));
    }

    /** Opens the album from the write screen's add panel; its grid of pictures. */
    private GridView album(Activity create) {
        if (!create.findViewById(R.id.tv_image).isShown()) {
            walker.tap(create, R.id.dynamic_btn_add);
        }
        walker.tap(create, R.id.tv_image);
        return walker.awaitStart(PhotoAlbumActivity.class, 10, create).activity.findViewById(R.id.child_grid);
    }

    /** A picture of one colour, as a camera writes it. */
    static void picture(int color, OutputStream out) {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }

    /** The colour (red, green or blue, whichever leads) in the middle of the picture the view draws, or 0 while it draws none or a grey one. */
    static int drawn(View view) {
        android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) view).getDrawable();
        if (!(drawable instanceof android.graphics.drawable.BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        int most = Math.max(red, Math.max(green, blue));
        return most - Math.min(red, Math.min(green, blue)) < 128 ? 0 : most == red ? Color.RED : most == blue ? Color.BLUE : Color.GREEN;
    }

    /** Whether the image viewer's page of the position comes to draw its picture in the colour. */
    static boolean viewed(ScreenWalker walker, Activity viewer, int position, int color) {
        View page = ChatTest.page(viewer, position);
        return walker.until(() -> drawn(page.findViewById(R.id.image_detail)) == color, 10);
    }

    /** The device's media store: it lists the pictures given. */
    private static void mediaStore(File... pictures) {
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new android.content.ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                for (File picture : pictures) {
                    cursor.addRow(new Object[] {picture.getAbsolutePath()});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, android.content.ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** The list of the id in the group menu dialog shown last. */
    private static android.widget.ListView menuList(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return (android.widget.ListView) dialog.getWindow().getDecorView().findViewById(id);
    }

    /** The company registered and the colleague's post of {@link #circleWithColleaguesPost()}. */
    private long company;
    private String colleaguesPost;

    /** Registers, adds a colleague who posts, logs in and opens the circle with the colleague's post. */
    private Activity circleWithColleaguesPost() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        company = dbid;
        colleaguesPost = standIn.console().postFeed(dbid, "13900139000", "今天拜访了三家新客户");
        Activity main = logInToMain();
        tab(main, "同事圈");
        assertTrue(walker.awaitText(main, "今天拜访了三家新客户", 10));
        return main;
    }

    @Test
    public void aRepostShowsThePostItRepostsWhoseDetailHoldsItsCommentsAndTakesAReply() {
        Activity main = circleWithColleaguesPost();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.dynamic_operation);
        walker.tap(popup(R.id.dynamic_comment_ll), R.id.dynamic_comment_ll);
        Activity comment = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        walker.type(comment, R.id.et_content, "恭喜，明天一起跟进");
        walker.tap(comment, R.id.tv_right_next);
        ScreenWalker.runStarted(SendDynamicService.class);
        assertTrue(walker.awaitText(main, "张伟: 恭喜，明天一起跟进", 10));

        walker.tapText(feed, "转发");
        Activity repost = walker.awaitStart(DynamicCreateActivity.class, 10).activity;
        send(repost, "大家学习一下");
        assertTrue(walker.until(() -> ScreenWalker.texts(main).contains("大家学习一下")
                && ScreenWalker.texts(main).contains("李娜: 今天拜访了三家新客户")
                && !ScreenWalker.texts(main).contains("发送失败，点击重发"), 10));
        walker.show(main);

        walker.tapText(feed, "李娜: 今天拜访了三家新客户");
        Activity detail = walker.awaitStart(DynamicDetailActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "今天拜访了三家新客户", 10));
        assertTrue(ScreenWalker.texts(detail).toString(), ScreenWalker.texts(detail).contains("张伟: 恭喜，明天一起跟进"));
        walker.show(detail);

        // the colleague answers meanwhile; pulling the detail down fetches it
        standIn.console().commentFeed(company, "13900139000", colleaguesPost, "谢谢，下周一起回访");
        ((PullToRefreshListView) detail.findViewById(R.id.dynamic_list)).setRefreshing();
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "李娜: 谢谢，下周一起回访", 10));

        walker.tapText(detail.findViewById(R.id.dynamic_main), "李娜: 谢谢，下周一起回访");
        Activity reply = walker.awaitStart(DynamicCreateActivity.class, 10, detail).activity;
        assertEquals("回复李娜:", String.valueOf(((android.widget.EditText) reply.findViewById(R.id.et_content)).getHint()));
        send(reply, "好的，周一见");
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "张伟回复李娜: 好的，周一见", 10));
        walker.show(detail);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aColleaguesPageShowsTheirPostsAndCountsTheFollowerWhoFollows() {
        Activity main = circleWithColleaguesPost();
        View feed = ScreenWalker.fragmentView(main, WorkingWorldFragment.class);
        walker.tap(feed, R.id.dynamic_user);
        Activity page = walker.awaitStart(UserDynamicActivity.class, 10).activity;
        View root = page.getWindow().getDecorView();
        assertTrue(ScreenWalker.texts(page).toString(), walker.until(() -> ScreenWalker.texts(page).contains("李娜")
                && shows(root, "今天拜访了三家新客户") && shows(root, "粉丝 0"), 10));
        walker.tap(page, R.id.dynamic_attention_layout);
        assertTrue(ScreenWalker.texts(page).toString(), walker.until(() -> shows(root, "粉丝 1"), 10));
        walker.show(page);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Whether a shown view under the root (on screen or below it, as in a list's header) holds the text. */
    private static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString().trim())) {
            return true;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Types the text on the writing screen and sends it: the screen closes and the sending service runs. */
    private void send(Activity create, String text) {
        walker.type(create, R.id.et_content, text);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(walker.until(create::isFinishing, 5));
        ScreenWalker.runStarted(SendDynamicService.class);
    }

    /** The root view of the pop-up window that holds the view of the id. */
    private static View popup(int id) {
        for (View root : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            if (root.findViewById(id) != null && root.findViewById(id).isShown()) {
                return root;
            }
        }
        throw new AssertionError("no pop-up shows");
    }

    @After
    public void close() {
        ScreenWalker.closeAll();
    }

    /** Registers, adds a colleague, logs in and opens the circle tab. */
    private Activity circle() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        tab(main, "同事圈");
        return main;
    }
}
