/*
 * Keyword search screen for IM contacts and groups: text typed or dictated into the search box is
 * trimmed on every change and, depending on the SearchMode read from the launching intent, filters
 * employees from the local employee store and groups from the team cache into separate result
 * sections. In ALL mode each section shows a "more" row once it has more than three hits, and
 * tapping that row opens IMSearchActivity2 with a single mode and the current keyword. The keyword
 * field is the shared state: the text watcher writes it, and the loaders, adapters and "more"
 * launches read it. Touches on the lists, the "more" rows or the bare activity, and the Enter key,
 * hide the soft keyboard.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.netease.cache.TeamDataCache;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索界面
 */
public class IMSearchActivity extends CommonActivity implements View.OnClickListener, FlyTekSpeechUtil.FlyTekRecordListener {
	/**
	 * 搜索模式
	 */
	public static enum SearchMode {
		ALL, EMP, TEAM, MSG
	};

	protected ImageView btnBack;
	protected ImageView btnMicrophone;
	protected ImageView btnClear;
	protected EditText etKeywords;
	private LinearLayout empArea;
	private LinearLayout teamArea;
	private LinearLayout msgArea;
	private NoScrollListView nslvEmp;
	private NoScrollListView nslvTeam;
	private NoScrollListView nslvMsg;
	private LinearLayout moreEmp;
	private LinearLayout moreTeam;
	private LinearLayout moreMsg;

	private EmpSearchResultAdapter empSearchResultAdapter;
	private TeamSearchResultAdapter teamSearchResultAdapter;
	private MsgSearchResultAdapter msgSearchResultAdapter;

	/**
	 * Trimmed copy of the search box text, rewritten on every text change; the "more" launches
	 * pass it on and showTeam matches against it.
	 */
	private String keyword;
	private FlyTekSpeechUtil speechUtil;
	private SearchMode mode;

	/**
	 * Cache mapping IM account id to employee display name, filled lazily by loadTeam so that team
	 * members can be matched by name.
	 */
	private Map<String, String> namesMap = new HashMap<String, String>();

	@Override
	public void onResult(String text, RecognizerResult recognizerResult, boolean isAppend) {
		// Recognized speech is inserted at the caret, e.g. "x" into "ab" with the caret at 1 gives
		// "axb"; a caret at the end or with no selection (-1) falls back to append, which has the
		// same effect at the end.
		int cursor = etKeywords.getSelectionStart();
		Editable e = etKeywords.getEditableText();
		if (cursor >= 0 && cursor < e.length()) {
			e.insert(cursor, text);
		} else {
			e.append(text);
		}
	}

	@Override
	public void onError(SpeechError rerror) {
	}

	@Override
	public void onInitError(int errorCode) {
	}

	/**
	 * The extras are expected to carry "mode" (a SearchMode) and "keyword", which initData reads
	 * back.
	 */
	public static void create(Context ctx, Bundle extras) {
		Intent intent = new Intent(ctx, IMSearchActivity.class);
		intent.putExtras(extras);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	/**
	 * Relies on etKeywords and the three "more" rows already being bound, since it touches them
	 * directly.
	 */
	private void initData() {
		etKeywords.requestFocus();

		// Team member lists must be cached before showTeam asks TeamDataCache for each team's
		// members.
		if (TeamDataCache.getInstance().isTeamMemberUnCached()) {
			TeamDataCache.getInstance().buildTeamMemberCach();
		}

		mode = (SearchMode) getIntent().getSerializableExtra("mode");
		// Only ALL mode may show "more" rows; single-mode screens already list everything, so the
		// rows start hidden.
		if (mode != SearchMode.ALL) {
			moreEmp.setVisibility(View.GONE);
			moreTeam.setVisibility(View.GONE);
			moreMsg.setVisibility(View.GONE);
		}

		keyword = getIntent().getStringExtra("keyword");
		// If the text watcher is already attached, setting the passed keyword here fires a search
		// for it straight away; the selection then puts the caret after the text.
		etKeywords.setText(keyword);
		etKeywords.setSelection(etKeywords.getText().length());
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.im_search;
	}

	@Override
	protected void findView() {
		super.findView();
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnMicrophone = (ImageView) findViewById(R.id.btn_microphone);
		btnClear = (ImageView) findViewById(R.id.btn_clear);
		etKeywords = (EditText) findViewById(R.id.et_keywords);
		empArea = (LinearLayout) findViewById(R.id.ll_emp_area);
		teamArea = (LinearLayout) findViewById(R.id.ll_team_area);
		msgArea = (LinearLayout) findViewById(R.id.ll_msg_area);

		nslvEmp = (NoScrollListView) findViewById(R.id.nslv_emp);
		nslvTeam = (NoScrollListView) findViewById(R.id.nslv_team);
		nslvMsg = (NoScrollListView) findViewById(R.id.nslv_msg);

		moreEmp = (LinearLayout) findViewById(R.id.ll_more_emp);
		moreTeam = (LinearLayout) findViewById(R.id.ll_more_team);
		moreMsg = (LinearLayout) findViewById(R.id.ll_more_msg);
		TextView commonStatus = (TextView) findViewById(R.id.status);
		DisplayUtil.translucentStatus(this, commonStatus);
	}

	@Override
	protected void setListener() {
		super.setListener();
		btnBack.setOnClickListener(this);
		btnMicrophone.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		etKeywords.addTextChangedListener(new OnKeywordsChangeListener());
		nslvEmp.setOnItemClickListener(new OnEmpItemClickListener());
		nslvTeam.setOnItemClickListener(new OnTeamItemClickListener());
		nslvMsg.setOnItemClickListener(new OnMsgItemClickListener());
		moreEmp.setOnClickListener(this);
		moreTeam.setOnClickListener(this);
		moreMsg.setOnClickListener(this);

		// One shared instance is enough because it keeps no state; it only hides the keyboard.
		OnTouchListener listener = new OnTouchListener();
		nslvEmp.setOnTouchListener(listener);
		nslvTeam.setOnTouchListener(listener);
		nslvMsg.setOnTouchListener(listener);
		moreEmp.setOnTouchListener(listener);
		moreTeam.setOnTouchListener(listener);
		moreMsg.setOnTouchListener(listener);

		etKeywords.setOnKeyListener(new OnkeyListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the keyboard for touches that reach the activity outside the views that have their
		// own touch listener.
		ViewHelper.retractKeyboard(IMSearchActivity.this);
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_microphone:
			MobclickAgent.onEvent(this, "g_Voice_input");
			if (speechUtil == null) {
				speechUtil = new FlyTekSpeechUtil(this);
			}
			speechUtil.initFlyTechEngin();
			speechUtil.setParameter("vad_eos", "3000");
			speechUtil.setParameter("asr_ptt", "0");
			speechUtil.startSpeech(IMSearchActivity.this);
			// 无 break，继续清空输入框
		case R.id.btn_clear:
			etKeywords.setText(null);
			break;
		case R.id.ll_more_emp:
			Bundle empExtras = new Bundle();
			empExtras.putSerializable("mode", SearchMode.EMP);
			empExtras.putString("keyword", keyword);
			IMSearchActivity2.create(this, empExtras);
			break;
		case R.id.ll_more_team:
			Bundle teamExtras = new Bundle();
			teamExtras.putSerializable("mode", SearchMode.TEAM);
			teamExtras.putString("keyword", keyword);
			IMSearchActivity2.create(this, teamExtras);
			break;
		case R.id.ll_more_msg:
			Bundle msgExtras = new Bundle();
			msgExtras.putSerializable("mode", SearchMode.MSG);
			msgExtras.putString("keyword", keyword);
			IMSearchActivity2.create(this, msgExtras);
			break;
		default:
			break;
		}
	}

	private class OnKeywordsChangeListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// Runs on each edit and queries storage on the UI thread, so each keystroke re-filters
			// the enabled sections.
			keyword = charSequence.toString().trim();

			if (keyword.length() > 0) {
				btnMicrophone.setVisibility(View.GONE);
				btnClear.setVisibility(View.VISIBLE);

				switch (mode) {
				case ALL:
					loadEmp(keyword);
					loadTeam(keyword);
					loadMsg(keyword);
					break;
				case EMP:
					loadEmp(keyword);
					break;
				case TEAM:
					loadTeam(keyword);
					break;
				case MSG:
					loadMsg(keyword);
					break;
				default:
					break;
				}

			} else {
				btnMicrophone.setVisibility(View.VISIBLE);
				btnClear.setVisibility(View.GONE);
				empArea.setVisibility(View.GONE);
				teamArea.setVisibility(View.GONE);
				msgArea.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 联系人列表点击事件
	 */
	class OnEmpItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's items are Employee objects, so the cast holds; chat opens as a
			// one-to-one session keyed by the IM account id.
			Employee emp = (Employee) parent.getAdapter().getItem(position);
			IMManager.toChat(IMSearchActivity.this, emp.getImAccountId(), emp.getDisplayName(), SessionTypeEnum.P2P);
		}
	}

	/**
	 * 群列表点击事件
	 */
	class OnTeamItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items here are Team objects; the chat is opened as a team session keyed by the team
			// id.
			Team team = (Team) parent.getAdapter().getItem(position);
			IMManager.toChat(IMSearchActivity.this, team.getId(), team.getName(), SessionTypeEnum.Team);
		}
	}

	/**
	 * 消息列表点击事件
	 */
	class OnMsgItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	}

	class OnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ViewHelper.retractKeyboard(IMSearchActivity.this);
			// Returning false leaves the event unconsumed, so lists still scroll and the rows
			// still receive their clicks.
			return false;
		}
	}

	class OnkeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// 回车键收起键盘
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				ViewHelper.retractKeyboard(IMSearchActivity.this);
			}
			// Returning false lets the EditText still handle the Enter key itself after the
			// keyboard is hidden.
			return false;
		}
	}

	/**
	 * 根据关键字过滤联系人
	 * 
	 * @param keyword
	 */
	private void loadEmp(String keyword) {
		List<Employee> emps = EmployeeDaoImpl.getInstance().getEmployeeByKeyword(keyword);
		if (emps != null && !emps.isEmpty()) {
			empArea.setVisibility(View.VISIBLE);
			// The "more" row needs both ALL mode and over three hits: 5 matches show it, exactly 3
			// do not.
			if (mode == SearchMode.ALL && emps.size() > 3) {
				moreEmp.setVisibility(View.VISIBLE);
			} else {
				moreEmp.setVisibility(View.GONE);
			}
			// The adapter is built once and then reused, with its items and highlight keyword
			// swapped before notifying.
			if (empSearchResultAdapter == null) {
				empSearchResultAdapter = new EmpSearchResultAdapter(this, emps, mode, keyword);
				nslvEmp.setAdapter(empSearchResultAdapter);
			} else {
				empSearchResultAdapter.setItems(emps);
				empSearchResultAdapter.setKeyword(keyword);
				empSearchResultAdapter.notifyDataSetChanged();
			}
		} else {
			empArea.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据关键字过滤群
	 * 
	 * @param keyword
	 */
	private void loadTeam(String keyword) {
		// 获取所有联系人，保持在一个map中，以便后用
		if (namesMap.isEmpty()) {
			List<Employee> emps = EmployeeDaoImpl.getInstance().getAllData();
			if (emps != null) {
				for (Employee emp : emps) {
					namesMap.put(emp.getImAccountId(), emp.getDisplayName());
				}
			}
		}

		// 获取所有群
		List<Team> teams = TeamDataCache.getInstance().getAllTeams();
		// A fresh map per search, so groups from an earlier keyword never carry over.
		Map<Team, List<String>> items = new HashMap<Team, List<String>>();
		showTeam(teams, items);
	}

	/**
	 * 显示符合要求的群和其成员
	 * 
	 * @param teams
	 * @param items
	 */
	private void showTeam(List<Team> teams, Map<Team, List<String>> items) {
		// A group qualifies if its name contains the keyword (kept with an empty name list) or if
		// any member's display name does (the matched names replace that list). With keyword "Li":
		// group "Sales" with member "Li Ming" gives Sales -> ["Li Ming"]; group "Lin team" with no
		// matching member gives Lin team -> []. Matching uses String.contains, so it is
		// case-sensitive.
		for (Team team : teams) {
			if (team.getName().contains(keyword) && items.get(team) == null) {
				items.put(team, new ArrayList<String>());
			}
			List<TeamMember> members = TeamDataCache.getInstance().getTeamMemberList(team.getId());
			List<String> memberNames = new ArrayList<String>();
			for (TeamMember teamMember : members) {
				// Members whose account is absent from namesMap have no name and are skipped.
				String name = namesMap.get(teamMember.getAccount());
				if (name != null && name.contains(keyword)) {
					memberNames.add(name);
				}
			}
			if (memberNames.size() > 0) {
				items.put(team, memberNames);
			}
		}

		showTeam(items);
	}

	/**
	 * 显示群
	 * 
	 * @param items
	 */
	private void showTeam(Map<Team, List<String>> items) {
		if (!items.isEmpty()) {
			teamArea.setVisibility(View.VISIBLE);
			// Counts groups, not member names: four qualifying groups in ALL mode show the "more"
			// row.
			if (mode == SearchMode.ALL && items.size() > 3) {
				moreTeam.setVisibility(View.VISIBLE);
			} else {
				moreTeam.setVisibility(View.GONE);
			}
			// Like the employee adapter, it is created on the first hit and then refreshed in
			// place with the new map and keyword.
			if (teamSearchResultAdapter == null) {
				teamSearchResultAdapter = new TeamSearchResultAdapter(this, items, mode, keyword);
				nslvTeam.setAdapter(teamSearchResultAdapter);
			} else {
				teamSearchResultAdapter.setItems(items);
				teamSearchResultAdapter.setKeyword(keyword);
				teamSearchResultAdapter.notifyDataSetChanged();
			}
		} else {
			teamArea.setVisibility(View.GONE);
		}
	}

	/**
	 * 在所有消息中过滤消息
	 * 
	 * @param keyword
	 */
	private void loadMsg(String keyword) {

	}

	/**
	 * 消息数对象
	 */
	public class MsgCount {
		public String account;
		public int count;
		public SessionTypeEnum sessionType;
	}
}
