/*
 * Supplies two tabs, each a ReadNoticeFragment built from one array of the object given to
 * setReadNoticeMember: position 0 takes the unread members and position 1 the read members. Each
 * tab title adds that array's length in brackets.
 */
package com.pelbevio.circle;

import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadNoticePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	private String[] titles = new String[] { "未读", "已读" };
	private JSONObject readNoticeMember;

	public ReadNoticePagerAdapter(android.support.v4.app.FragmentManager fm) {
		super(fm);
	}

	public void setReadNoticeMember(JSONObject object) {
		this.readNoticeMember = object;
	}

	@Override
	public Fragment getItem(int position) {
		// setReadNoticeMember must run before the pager asks for a page, because the object is
		// read here without a null check.
		return (position == 0) ? new ReadNoticeFragment(
				this.readNoticeMember.optJSONArray(ReadNoticeFragment.UN_READ_MEMBER_KEY))
				: new ReadNoticeFragment(
						this.readNoticeMember.optJSONArray(ReadNoticeFragment.READ_MEMBER_KEY));
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	private void appendMemberCount(StringBuffer title, JSONArray members) {
		if (members != null) {
			title.append(members.length());
		} else {
			title.append(0);
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// For example, an unread array of 3 gives "未读(3)" and a missing array gives "(0)". With no
		// object set, only the bare title is returned.
		StringBuffer title = new StringBuffer(titles[position]);

		if (readNoticeMember != null) {
			title.append("(");
			if (position == 0) {
				// 未读
				JSONArray unReadMembers = this.readNoticeMember
						.optJSONArray(ReadNoticeFragment.UN_READ_MEMBER_KEY);
				appendMemberCount(title, unReadMembers);
			} else {
				// 已读
				JSONArray readMembers = this.readNoticeMember
						.optJSONArray(ReadNoticeFragment.READ_MEMBER_KEY);
				appendMemberCount(title, readMembers);
			}

			title.append(")");
		}
		return title;
	}
}
