package jp.co.jalmevik.android.aries.localNotification;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One local notification as the game sends it, and as the manager saves it.
 * Times are in ms since the epoch, repeat in ms. A fireDateList, when given, is taken as it is;
 * otherwise the list runs from time every repeat ms up to end, leaving out times before start.
 */
public class LocalNotificationInfo
{
	private String mId;
	private String mTitle;
	private String mBody;
	private String mSound;
	private String mAction;
	private String mSmallIcon;
	private String mLargeIcon;
	private long mTime;
	private long mRepeat;
	private long mStart;
	private long mEnd;
	private List<Long> mFireDateList = new ArrayList<Long>();

	public LocalNotificationInfo(JSONObject obj)
	{
		mId = obj.optString("id", "");
		mTitle = obj.optString("title", "");
		mBody = obj.optString("body", "");
		// The receiver parses any other value as a sound URI, so a missing sound means the default.
		mSound = obj.optString("sound", "default");
		mAction = obj.optString("action", "");
		mSmallIcon = obj.optString("s_icon", "");
		mLargeIcon = obj.optString("l_icon", "");
		mTime = obj.optLong("time", 0);
		mRepeat = obj.optLong("repeat", 0);
		mStart = obj.optLong("start", 0);
		mEnd = obj.optLong("end", 0);

		// A fireDateList, even an empty one, wins over time and repeat. An empty list leaves no
		// times, and isValid is then false.
		JSONArray list = obj.optJSONArray("fireDateList");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				mFireDateList.add(list.optLong(i));
			}
		}
		else if (mTime > 0) {
			// For example, time 3 h, repeat 24 h and end 51 h give 3 h, 27 h and 51 h; the next
			// step, 75 h, is past end.
			for (long time = mTime; ; time += mRepeat) {
				// Times before start are skipped but the loop goes on, so later steps can still be
				// kept.
				if (time >= mStart) {
					mFireDateList.add(time);
				}
				// A repeat of 0 or less, or an end below time + repeat (such as the default 0),
				// gives time alone.
				if (mRepeat <= 0 || time + mRepeat > mEnd) {
					break;
				}
			}
		}
	}

	/**
	 * An entry needs an id to be found again and at least one fire time.
	 */
	public boolean isValid()
	{
		return !TextUtils.isEmpty(mId) && !mFireDateList.isEmpty();
	}

	public String getId() { return mId; }
	public String getTitle() { return mTitle; }
	public String getBody() { return mBody; }
	public String getSound() { return mSound; }
	public String getAction() { return mAction; }
	public String getSmallIcon() { return mSmallIcon; }
	public String getLargeIcon() { return mLargeIcon; }
	public long getTime() { return mTime; }
	public long getRepeat() { return mRepeat; }
	public long getStart() { return mStart; }
	public long getEnd() { return mEnd; }
	public List<Long> getFireDateList() { return mFireDateList; }
}
