/*
 * Records a voice message from the microphone into an AAC file under the IMVoice folder on
 * external storage. stop uploads the file over HTTP and, once the server returns a path, sends a
 * chat message carrying that path and records it locally. Calls go start(time), optionally pause()
 * and start(), then stop(chat). The recorder and current file are held in fields between those
 * calls.
 */
package com.zalrivex.app.bean;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.io.File;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class VoiceRecorder {
	
	private MediaRecorder mRecorder = null;
	private Context context;
	private File audioFile;
	private String account;

	public VoiceRecorder(Context context,String account) {
		this.context = context;
		this.account = account;
		File fileFolder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "IMVoice");
		if (!fileFolder.exists()) {
			try {
				fileFolder.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void start(String time) { 
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// A second start while one recording is active does nothing. If prepare or start
			// throws, mRecorder stays non-null, so the next stop will attempt to stop it.
			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// The caller's time string becomes the file name, so two recordings started with
				// the same string write to the same file.
				audioFile = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + File.separator + "IMVoice"
						+ File.separator + time + ".aac");
				mRecorder.setOutputFile(audioFile.getAbsolutePath());
				try {
					mRecorder.prepare();
					mRecorder.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * MediaRecorder.stop throws when too little audio was captured, which sends control to the
	 * catch block. That block releases the recorder and deletes the file. On a normal stop, the
	 * upload runs asynchronously and the outcome is handled in the callbacks.
	 */
	public void stop(final Chat chat) {
		if (mRecorder != null) { 
			try {
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				if (audioFile!=null) {
					Log.i("imclient", "语音文件大小:"+audioFile.length());
					// The timeout is 60000 ms, that is, one minute.
					HttpUtils httpUtils = new HttpUtils(60000*1);
					RequestParams params = new RequestParams();
					params.addBodyParameter("audioFile", audioFile, "audio/aac");
					// audioFile is cleared right after the upload is queued. The failure callback
					// therefore deletes the file through this captured reference instead of the
					// field.
					final File voiceFile = audioFile;
					httpUtils.send(HttpRequest.HttpMethod.POST, "http://upload.example:9099/IMFileServer/UploadServlet",
							params, new RequestCallBack<String>() {
								@Override
								public void onSuccess(
										ResponseInfo<String> responseinfo) {
									String result = responseinfo.result;
									try {
										JSONObject jsonobject = new JSONObject(
												result);
										String path = jsonobject.getString("path");
										// The message body is JSON naming the type and the server
										// path, for example {"MesType":"MesAudio","path":"p"} for
										// path "p".
										String jsonFormat = "{\"MesType\":\"%s\",\"path\":\"%s\"}";
										String mesjson = String.format(jsonFormat, "MesAudio", path);
										Message msg = new Message();
										msg.setFrom(XmppConnectionManager.account);
										msg.setTo(account);
										msg.setType(Message.Type.chat);
										msg.setBody(mesjson);
										
										chat.sendMessage(msg);
										// The message is sent before this network check, so the
										// check only decides whether it is saved locally and the
										// session updated.
										if (ToolUtils.isNetworkStatusOK(context)) {
											ToolUtils.saveMessage(context,msg, account);
											ToolUtils.updateSession(context,account, XmppConnectionManager.account, "msg_type_voice", path);
										}else {
											Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(HttpException httpexception, String s) {
									System.out.println(s);
									// 上传失败：提示用户，删掉没发出去的录音
									Toast.makeText(context, "语音发送失败", Toast.LENGTH_SHORT).show();
									voiceFile.delete();
								}
							});
					audioFile = null;
				}
			} catch (Exception e) { 
				e.printStackTrace();
				Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT).show();
				mRecorder.release();
				audioFile.delete();
				audioFile = null;
				mRecorder = null;
			}
		}
	}

	// 暂停、继续录音（MediaRecorder 的 pause/resume 需要 Android 7.0）
	public void pause() {
		if (mRecorder != null) {
			mRecorder.pause();
		}
	}

	/**
	 * This overload takes no argument and resumes a paused recording. It does not start a new one.
	 */
	public void start() {
		if (mRecorder != null) {
			mRecorder.resume();
		}
	}
}
