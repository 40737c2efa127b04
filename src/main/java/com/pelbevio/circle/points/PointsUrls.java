/*
 * Maps a message body type, a points operation and a rule flag to the service URL for adding,
 * removing, submitting or revoking points. getPointsUrl builds the lookup key by joining the three
 * values as text.
 */
package com.pelbevio.circle.points;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PointsUrls {
	public static  int addOperation=1;
	public static  int minusOperation=-1;
	
	/**
	 * The keys are built once, when the class loads, so the map keeps whatever values the two
	 * operation fields held at that moment.
	 */
	static Map<String, String> urlMap = new HashMap<String, String>(){{
		//附加积分操作
		put("HOMEWORK"+addOperation+"1", "https://service.example/index/addHomeWorkPoints.jspx"); 
		put("HOMEWORK"+minusOperation+"1", "https://service.example/index/minusHomeWorkPoints.jspx"); 
		
		put("COOKBOOK"+addOperation+"1", "https://service.example/index/addCookBookPoints.jspx"); 
		put("COOKBOOK"+minusOperation+"1", "https://service.example/index/minusCookBookPoints.jspx"); 

		put("SCHOOLTABLE"+addOperation+"1", "https://service.example/index/addSchoolTablePoints.jspx"); 
		put("SCHOOLTABLE"+minusOperation+"1", "https://service.example/index/minusSchoolTablePoints.jspx"); 
		
		//规则操作
		put("HOMEWORK"+addOperation+"0", "https://service.example/index/submitHomeWorkPoints.jspx"); 
		put("HOMEWORK"+minusOperation+"0", "https://service.example/index/revokeHomeWorkPoints.jspx"); 
		
	}};

	public static String getPointsUrl(String messageBodyType,int operation,int rule) {
		String url=null;
		
		if(!TextUtils.isEmpty(messageBodyType)){
			StringBuilder key = new StringBuilder(messageBodyType);
			// For example, ("HOMEWORK", -1, 0) gives the key "HOMEWORK-10". An empty type returns
			// null, and so does a key with no entry, such as ("COOKBOOK", 1, 0).
			key = key.append(operation).append(rule);
			url=urlMap.get(key.toString());
		}
		return url;
	}

}
