/*
 * Supplies MINA's keep-alive filter with heartbeats. getRequest builds a JSON "HEART" message for
 * the logged-in user, and isResponse recognises the server's "HEART_RESP" reply. isRequest always
 * returns false, so incoming messages are never treated as heartbeat requests and getResponse
 * produces nothing.
 */
package com.pelbevio.common.service;

import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.manager.UserSession;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgKeepAliveFactoryImp implements KeepAliveMessageFactory {
	
	private String TAG = this.getClass().getSimpleName();
	private  int mMessageId =0;
	
	public ChatMsgKeepAliveFactoryImp() {
		
	}
	
	@Override
	public boolean isRequest(IoSession session, Object message) {

		return false;
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {

		boolean result = false;
		try{
			if (message instanceof String) {
				String messageString = message.toString();
				// The brace check lets plain text skip JSON parsing; for example
				// {"MSG_TYPE":"HEART_RESP"} gives true and {"MSG_TYPE":"CHAT"} gives false.
				if (messageString.startsWith("{") && messageString.endsWith("}")) {
					JSONObject response = new JSONObject(message.toString());
					String type = response.optString("MSG_TYPE");
					if (response.has("MSG_TYPE")) {
						if (type.equals("HEART_RESP")) {
							result = true;
						}
					}
				}

			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Object getRequest(IoSession session) {
		JSONObject bodyResponse = new JSONObject();
		try {
			JSONObject userInfo = UserSession.getUserInfo();
			if(userInfo == null){
				// With no logged-in user, no heartbeat body is produced.
				return null;
			}
			//生成消息id：用户编号 ＋ "_" ＋ 时间戳 ＋ "_" ＋ 序号
			int userId = UserSession.getUserInfo().optInt("userId");
			// The sequence runs 1 to 1001 and then restarts: at 1001 it resets to 0 and the
			// increment gives 1, so user 42 gets ids like "42_<timestamp>_1".
			mMessageId = mMessageId > 1000?0:mMessageId;
			String messageId = userId + "_" + FriendlyDateUtils.nowShortTimestamp() + "_" + (++mMessageId);
			
			bodyResponse.putOpt("MSG_ID",messageId);
			//心跳消息
			bodyResponse.putOpt("MSG_TYPE","HEART");
			//用户id
			bodyResponse.putOpt("MSG_FROM",userId);
			//用户token
			bodyResponse.putOpt("MSG_TOKEN",UserSession.getUserInfo().optString("token"));
			//消息时间
			bodyResponse.putOpt("MSG_TIME",FriendlyDateUtils.nowDateTimeString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return bodyResponse.toString();
	}

	@Override
	public Object getResponse(IoSession session, Object message) {
		
		return null;
	}
}
