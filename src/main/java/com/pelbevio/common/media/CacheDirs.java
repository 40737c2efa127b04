/*
 * Holds cache directory paths and file suffixes as static fields, which loadSettings reads once
 * from assets/setting.xml. After parsing, the image, voice, video and file directories are placed
 * under the external storage root and created. The other helpers then build paths inside those
 * directories, naming new files with a formatted timestamp plus the configured suffix.
 * loadSettings must run before any other method, because the path helpers build Files from these
 * fields and new File with a null path throws NullPointerException.
 */
package com.pelbevio.common.media;

import android.content.Context;
import android.os.Environment;

import com.pelbevio.common.util.FriendlyDateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CacheDirs {

	/**
	 * Like the chat directories, this value is used exactly as read from the XML and is not placed
	 * under the external storage root.
	 */
	public static String ossChatDir;
	
	public static String imageCacheDir;
	public static String voiceCacheDir;
	public static String videoCacheDir;
	// http请求返回的Json文件
	public static String jsonSuffix;
	// 应用作业附件目录
	public static String fileCacheDir;
	
	public static String imageSuffix;
	public static String voiceSuffix;
	public static String videoSuffix; 
	public static String htmlSuffix;

	// 聊天系统图片缓存目录
	public static String chatImageDir;
	// 聊天系统语音缓存目录
	public static String chatVoiceDir;
	// 聊天系统视频缓存目录
	public static String chatVideoDir;

	private static String settingFileName = "setting.xml";

	/**
	 * 从assets目录的setting.xml文件中载入配置的目录名称
	 */
	public static void loadSettings(Context context) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(settingFileName);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParse = factory.newPullParser();
			xmlPullParse.setInput(inputStream, "utf-8");
			int type = xmlPullParse.getEventType();
			// Walks every parser event. On a recognised start tag it steps one event forward and
			// keeps that event's text, so <imageCache>/img</imageCache> sets imageCacheDir to
			// "/img".
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xmlPullParse.getName().equals("imageCache")) {
						xmlPullParse.next();
						imageCacheDir = xmlPullParse.getText();
					} else if (xmlPullParse.getName().equals("voiceCache")) {
						xmlPullParse.next();
						voiceCacheDir = xmlPullParse.getText();
					} else if (xmlPullParse.getName().equals("videoCache")) {
						xmlPullParse.next();
						videoCacheDir = xmlPullParse.getText();
					} else if (xmlPullParse.getName().equals("fileCache")) {
						xmlPullParse.next();
						fileCacheDir = xmlPullParse.getText();
					} else if(xmlPullParse.getName().equals("chatImage")) {
						xmlPullParse.next();
						chatImageDir = xmlPullParse.getText();
					} else if(xmlPullParse.getName().equals("chatVoice")) {
						xmlPullParse.next();
						chatVoiceDir = xmlPullParse.getText();
					} else if(xmlPullParse.getName().equals("chatVideo")) {
						xmlPullParse.next();
						chatVideoDir = xmlPullParse.getText();
					} else if (xmlPullParse.getName().equals("imageSuffix")) {
						xmlPullParse.next();
						imageSuffix = xmlPullParse.getText();
					} else if (xmlPullParse.getName().equals("voiceSuffix")) {
						xmlPullParse.next();
						voiceSuffix = xmlPullParse.getText();
					} else if (xmlPullParse.getName().equals("videoSuffix")) {
						xmlPullParse.next();
						videoSuffix = xmlPullParse.getText();
					} else if (xmlPullParse.getName().equals("htmlSuffix")) {
						xmlPullParse.next();
						htmlSuffix = xmlPullParse.getText();
					}  else if (xmlPullParse.getName().equals("jsonSuffix")) {
						xmlPullParse.next();
						jsonSuffix = xmlPullParse.getText();
					} else if(xmlPullParse.getName().equals("OSSCHATDIR")){
						xmlPullParse.next();
						ossChatDir=xmlPullParse.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				type = xmlPullParse.next();
			}
		} catch (IOException e) {
			// Read and parse errors are only printed. Fields read before the failure keep their
			// values, the rest stay null, and directory creation still runs afterwards.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		createCacheDirs();
	}

	/**
	 * Handles only those of the four directories that are non-null. Each configured value is
	 * appended directly to the storage root, so it needs a leading separator: "/app/img" becomes
	 * the root followed by "/app/img". The field is then replaced with that full path.
	 */
	private static void createCacheDirs() {
		if (imageCacheDir != null) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ imageCacheDir);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			imageCacheDir = file.getPath();
		}
		if (voiceCacheDir != null) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ voiceCacheDir);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			voiceCacheDir = file.getPath();
		}
		if (videoCacheDir != null) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ videoCacheDir);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			videoCacheDir = file.getPath();
		}
		if (fileCacheDir != null) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ fileCacheDir);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			fileCacheDir = file.getPath();
		}
	}

	public static String getFileName(String messageContent) {
		// Keeps the text after the last separator, so "a/b/c.jpg" gives "c.jpg". With no
		// separator, lastIndexOf returns -1 and the whole string is kept.
		String fileName = messageContent.substring(messageContent.lastIndexOf(File.separator) + 1);
		return fileName;
	}

	public static String getFilePath(String messageContent,String messageType) {

		StringBuffer filePath = new StringBuffer();
		// A type not matched below adds no directory, so the result is just a separator followed
		// by the file name.
		if (messageType.equals("SOUND")) {
			ensureVoiceDir();
			filePath.append(voiceCacheDir);		
		} else if (messageType.equals("IMG")) {
			ensureImageDir();
			filePath.append(imageCacheDir);		
		} else if (messageType.equals("VIDEO")) {
			ensureVideoDir();
			filePath.append(videoCacheDir);			
		} else if (messageType.equals("COOKBOOK") || messageType.equals("SCHOOLTABLE")
				|| messageType.equals("HOMEWORK") || messageType.equals("NOTICE")) {
			ensureFileDir();
			filePath.append(fileCacheDir);
		}
		filePath.append(File.separator + getFileName(messageContent));
		return filePath.toString();

	}

	// 生成文件的完整路径path+fileName的形式
	public static String getVoiceFilePath() {
		ensureVoiceDir();
		// The name comes from the current timestamp, so two calls that fall within the same
		// timestamp value produce the same path.
		String voiceFilePath = voiceCacheDir + File.separator
				+ FriendlyDateUtils.currentTimestampFormatted() + voiceSuffix;
		return voiceFilePath;
	}

	
	public static void ensureImageDir() {
		File imageFileDir = new File(imageCacheDir);
		if (!imageFileDir.exists()) {
			imageFileDir.mkdirs();
		}
	}

	public static void ensureVoiceDir() {
		File voiceFileDir = new File(voiceCacheDir);
		if (!voiceFileDir.exists()) {
			voiceFileDir.mkdirs();
		}
	}

	public static void ensureVideoDir() {
		File videoFileDir = new File(videoCacheDir);
		if (!videoFileDir.exists()) {
			videoFileDir.mkdirs();
		}
	}

	public static String getVideoDir() {
		ensureVideoDir();
		return videoCacheDir;
	}

	public static File getImageFile() {
		ensureImageDir();
		String imageFilePath = imageCacheDir + File.separator
				+ FriendlyDateUtils.currentTimestampFormatted() + imageSuffix;
		File imageFile = new File(imageFilePath);
		// If creation fails, the exception is only printed and the File is still returned,
		// possibly with no file on disk behind it.
		if (!imageFile.exists()) {
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageFile;
	}
	
	/**-----------------------------以下为应用作业目录使用-------------------------------------------*/
	public static void ensureFileDir() {
		File imageFileDir = new File(fileCacheDir);
		if (!imageFileDir.exists()) {
			imageFileDir.mkdirs();
		}
	}	
	/**
	 * Uses the same directory as ensureFileDir, so APK files sit beside the JSON and attachment
	 * files.
	 */
	public static void ensureApkDir() {
		File imageFileDir = new File(fileCacheDir);
		if (!imageFileDir.exists()) {
			imageFileDir.mkdirs();
		}
	}	
	
	/**
	 * 用于保存返回值为json样式的文件
	 */
	public static File getJsonFile() {
		// As with getImageFile, an empty file is created if absent, so the caller receives a file
		// on disk to write the response into.
		ensureFileDir();
		String imageFilePath = fileCacheDir + File.separator
				+ FriendlyDateUtils.currentTimestampFormatted() + jsonSuffix;
		File imageFile = new File(imageFilePath);
		if (!imageFile.exists()) {
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageFile;
	}	

	public static File getApkFile() {
		ensureApkDir();
		// The ".apk" suffix is fixed here instead of being read from the settings like the other
		// suffixes.
		String imageFilePath = fileCacheDir + File.separator
				+ FriendlyDateUtils.currentTimestampFormatted() + ".apk";
		File imageFile = new File(imageFilePath);
		if (!imageFile.exists()) {
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageFile;
	}	
	
}
