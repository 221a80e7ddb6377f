/*
 * Feeds a list widget with custom notifications, always kept newest-first by created time. The
 * list is sorted on construction and again in every notifyDataSetChanged call, so adding, removing
 * and clearing all end in a re-sort before the widget redraws. Each row parses the notification's
 * JSON content with Gson into a payload class chosen by the notification type and picks the row
 * icon in that same switch. It then builds the headline from whichever payload was parsed. Any
 * exception while binding a row is logged, and the row is returned as far as it got filled.
 */
package com.elvania.crm.adapter.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.helper.CustomNotificationManager;
import com.netease.notification.Alter;
import com.netease.notification.Contacter;
import com.netease.notification.Contract;
import com.netease.notification.CustomNotification;
import com.netease.notification.CustomerPool;
import com.netease.notification.Email;
import com.netease.notification.Examine;
import com.netease.notification.Leads;
import com.netease.notification.Opportunity;
import com.netease.notification.Scheduled;
import com.netease.notification.WorkReport;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicNotificationAdapter extends BaseAdapter {
    private final Logger logger    = LoggerFactory.getLogger(DynamicNotificationAdapter.class);
    private List<CustomNotification> items     = new ArrayList<>();
    private Context       context;
    private final Gson gson;

    public DynamicNotificationAdapter(Context c, List<CustomNotification> alerts) {
        context = c;
        // Keeps the caller's list itself, not a copy, so the sort below and every later edit here
        // also reorder and change that list.
        items = alerts;
        if (items != null) {
            // A null list stays null, and the adapter reports zero rows until addAndShowItems
            // creates a list.
            Collections.sort(items, new SystemAlertComparator());
        }
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    public List<CustomNotification> getItems() {
        return items;
    }

    /**
     * Inserts the batch at the front, but the sort inside notifyDataSetChanged then moves each
     * item to its place by created time, so insertion order has no lasting effect. A null batch
     * only ensures the list exists, without a refresh.
     */
    public void addAndShowItems(List<CustomNotification> items) {
        if (this.items == null) {
            this.items = new ArrayList<CustomNotification>();
        }
        if (items != null) {
            this.items.addAll(0, items);
            notifyDataSetChanged();
        }
    }

    public void removeItemAtPosition(int position) {
        if (items != null) {
            // Positions here are one-based: position 1 removes the first item, and position 0 is
            // out of range.
            items.remove(position - 1);
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (items != null) {
            // Re-sorting on every refresh restores newest-first order even after direct edits to
            // the list returned by getItems.
            Collections.sort(items, new SystemAlertComparator());
        }
        super.notifyDataSetChanged();
    }

    class SystemAlertComparator implements Comparator<CustomNotification> {

        @Override
        public int compare(CustomNotification lhs, CustomNotification rhs) {
            // The arguments are swapped so that larger created times sort first, e.g. 200 before
            // 100. Both times must be non-null.
            return rhs.getCreatedTime().compareTo(lhs.getCreatedTime());
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public CustomNotification getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	try {
			ViewHolder holder;
			// Rows are recycled: a view is inflated once with its ViewHolder stored as the tag,
			// and later calls reuse both.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.im_system_alert_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CustomNotification customNotification = items.get(position);
			if (customNotification != null) {
			    String title = null;
			    String content = customNotification.getContent();
			    
			    Alter alter = null;
			    Scheduled scheduled = null;
			    WorkReport workReport = null;
			    Examine examine = null;
			    CustomerPool customerPool = null;
			    Contacter contacter = null;
			    Leads leads = null;
			    Opportunity opportunity = null;
			    Contract contract = null;
			    Schedlue schedlue = null;
			    Customer nearCustomer = null;
			    
			    Long createdTime = customNotification.getCreatedTime();
			    // Each type assigns exactly one payload variable, and that choice selects the
			    // single branch of the chain below that writes the headline. The email case writes
			    // its headline here instead, because it sets no payload variable.
			    switch (customNotification.getType()) {
						case alter:
							alter = gson.fromJson(content, Alter.class);
							title = context.getString(R.string.im_system_alert_dynamic_at_me);
							holder.ivType.setBackgroundResource(R.mipmap.icon_round_at_me);
							break;
						case alter_like:
							alter = gson.fromJson(content, Alter.class);
			                title = context.getString(R.string.im_system_alert_dynamic_like);
							holder.ivType.setBackgroundResource(R.mipmap.icon_round_like_me);
							break;
						case alter_reply:
							alter = gson.fromJson(content, Alter.class);
							title = context.getString(R.string.im_system_alert_dynamic_reply_me);
							holder.ivType.setBackgroundResource(R.mipmap.icon_round_reply_me);
							break;
						case alter_comment:
							alter = gson.fromJson(content, Alter.class);
							title = context.getString(R.string.im_system_alert_dynamic_comment_me);
							holder.ivType.setBackgroundResource(R.mipmap.icon_round_reply_to);
							break;
						case alter_dynamic:
							alter = gson.fromJson(content, Alter.class);
			                title = context.getString(R.string.im_system_alert_dynamic_new);
							holder.ivType.setBackgroundResource(R.mipmap.icon_round_my_concerned);
							break;
						case email:
							// Email content is a JSON array; the TypeToken keeps the Email element
							// type that a plain List.class would lose to erasure.
							Type type = new TypeToken<List<Email>>() {}.getType();
							List<Email> emails = gson.fromJson(content, type);
							// An empty array makes get(0) throw, which the outer catch logs.
							Email email = emails.get(0);
							holder.ivType.setBackgroundResource(R.mipmap.icon_round_email);
							String headline = "";
							// Sender names are joined with 、 and empty names are skipped. For
							// example, senders A and B across 2 emails give A、B给您发了2封新邮件，主题是：
							// followed by the first email's subject.
							for (Email e : emails) {
								if (headline.length() > 0) {
									headline = headline.concat("、");
								}
								if (!TextUtils.isEmpty(e.getSender())) {
									headline = headline.concat(e.getSender());
								}
							}
							headline = headline.concat("给您发了").concat(String.valueOf(emails.size())).concat("封新邮件，主题是：").concat(email.getSubject());
							holder.tvHeadline.setText(headline);
							break;
						case examine:
							examine = gson.fromJson(content, Examine.class);
							holder.ivType.setBackgroundResource(R.mipmap.shortcut_workflow);
							break;
						case scheduled:
							scheduled = gson.fromJson(content, Scheduled.class);
			                holder.ivType.setBackgroundResource(R.mipmap.shortcut_task);
							break;
						case workreport:
							workReport = gson.fromJson(content, WorkReport.class);
			                holder.ivType.setBackgroundResource(R.mipmap.shortcut_work_report);
							break;
						case customer_pool:
							customerPool = gson.fromJson(content, CustomerPool.class);
			                holder.ivType.setBackgroundResource(R.mipmap.shortcut_customer);
							break;
					    case contacter:
					        contacter = gson.fromJson(content, Contacter.class);
			                holder.ivType.setBackgroundResource(R.mipmap.shortcut_contact);
					        break;
					    case leads:
					        leads = gson.fromJson(content, Leads.class);
			                holder.ivType.setBackgroundResource(R.mipmap.shortcut_trail);
					        break;
					    case opportunity:
					        opportunity = gson.fromJson(content, Opportunity.class);
			                holder.ivType.setBackgroundResource(R.mipmap.shortcut_opportunity);
					        break;
					    case contract:
					        contract = gson.fromJson(content, Contract.class);
					        holder.ivType.setBackgroundResource(R.mipmap.shortcut_contracts);
					        break;
					    case calendar:
					        schedlue = gson.fromJson(content, Schedlue.class);
					        holder.ivType.setBackgroundResource(R.mipmap.shortcut_calendar);
					        break;
					    case near_customer:
					        nearCustomer = gson.fromJson(content, Customer.class);
					        holder.ivType.setBackgroundResource(R.mipmap.shortcut_nearbycustomer);
					        break;
					    default:
							break;
			    }
			    
			    if (alter != null) {
			    	float emotionSize = context.getResources().getDimension(R.dimen.emotion_size_small);  
		    		EmojiUtils.getExpressionString(alter.getTitle(), Float.valueOf(emotionSize).intValue());  
			        String fromName = alter.getFromName();
			        // The title string is a format pattern filled with the sender name. The colour
			        // span covers characters 0 to fromName.length(), so the name must sit at the
			        // very start of the formatted text; a 3-character name colours indices 0 to 3.
			        SpannableString spannableString = new SpannableString(String.format(title, fromName));
			        SpanUtil.setTextColor(spannableString, 0, fromName.length(), context.getResources().getColor(R.color.dark_blue));
			        holder.tvHeadline.setText(spannableString);
			    } else if (examine != null) {
			    	holder.tvHeadline.setText(examine.getMsg());
				} else if (scheduled != null) {
					// Scheduled and work-report headlines are composed by the
					// CustomNotificationManager singleton, unlike the types below, which read a
					// msg field.
					title = CustomNotificationManager.getInstance().getScheduledTitle(scheduled);
					holder.tvHeadline.setText(title);
				} else if (workReport != null) {
					title = CustomNotificationManager.getInstance().getWorkReportTitle(workReport);
					holder.tvHeadline.setText(title);
				} else if (customerPool != null) {
					title = customerPool.getMsg();
					holder.tvHeadline.setText(title);
				} else if (contacter != null) {
					title = contacter.getMsg();
				    holder.tvHeadline.setText(title);
				} else if (leads != null) {
				    title = leads.getMsg();
				    holder.tvHeadline.setText(title);
				} else if (opportunity != null) {
				    title = opportunity.getMsg();
				    holder.tvHeadline.setText(title);
				} else if (contract != null) {
				    title = contract.getMsg();
				    holder.tvHeadline.setText(title);
				} else if (schedlue != null) {
				    // startTime is read as epoch milliseconds for the Date. The headline reports
				    // one pending schedule with its start time and its title.
				    title = "您有1个待处理日程，处理时间：" + DateUtils.getDateString(new Date(schedlue.getStartTime()), "yyyy-MM-dd HH:mm:ss") + "，日程内容" + schedlue.getTitle();
				    holder.tvHeadline.setText(title);
				} else if (nearCustomer != null) {
				    title = "您附近还有" + nearCustomer.getNum() + "家客户可拜访，请查看。";
				    holder.tvHeadline.setText(title);
				}
			    
			    // Every parsed notification gets its time line from createdTime; a null
			    // createdTime fails while unboxing here and ends in the catch.
			    holder.tvTime.setText(DateUtils.getDateTimeString(new Date(createdTime)));
			}
    	} catch(Exception e) {
    		// Logging and then returning convertView means a bad payload leaves a partly bound row
    		// instead of stopping the whole list.
    		logger.error(Utils.getStackTrace(e));
    	}
        return convertView;
    }

    /**
     * Caches the icon, time and headline views of one row, so findViewById runs only when a row is
     * inflated.
     */
    final class ViewHolder {
        final ImageView ivType;
        final TextView  tvTime;
        final TextView  tvHeadline;
        public ViewHolder(View view) {
            ivType = (ImageView) view.findViewById(R.id.iv_type);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvHeadline = (TextView) view.findViewById(R.id.tv_headline);
        }
    }
}
