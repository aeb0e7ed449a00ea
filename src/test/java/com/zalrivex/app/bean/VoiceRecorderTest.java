/*
 * Tests VoiceRecorder's three outcomes: a recording uploaded, sent to the chat partner and stored;
 * a paused and resumed recording that fails to upload; and one whose stop throws and is discarded.
 * The recorder writes its audio to IMVoice/<name>.aac under external storage. The first test
 * writes that file itself between start and stop. Each of the other two tests swaps in its own
 * MediaRecorder shadow through @Config.
 */
package com.zalrivex.app.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Environment;

import com.zalrivex.app.TestSupport;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

	@Test
	public void recordingIsUploadedSentToTheAccountAndSaved() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TestSupport.grantAll();
		// External storage is marked as mounted before the recorder starts, in all three tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.loginApp("alice");
		XMPPConnection bob = TestSupport.other("bob");
		// A PacketCollector only gathers packets that arrive after it is created, so it must exist
		// before the message is sent.
		PacketCollector inbox = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		Chat chat = XmppConnectionManager.getInstance().getConnection().getChatManager().createChat("bob@localhost", null);

		VoiceRecorder recorder = new VoiceRecorder(ctx, "bob@localhost");
		String time = String.valueOf(System.currentTimeMillis());
		recorder.start(time);
		// 麦克风的位置：测试写入录音文件
		byte[] voice = new byte[4000];
		// The fixed seed 7 gives the same 4000 bytes on every run.
		new Random(7).nextBytes(voice);
		Files.write(new File(Environment.getExternalStorageDirectory(), "IMVoice/" + time + ".aac").toPath(), voice);
		recorder.stop(chat);

		Message[] got = new Message[1];
		// The one-element array lets the lambda keep the polled message; pollResult gives null
		// until one arrives, which keeps the condition false.
		TestSupport.waitFor("bob receives the voice message", () -> (got[0] = (Message) inbox.pollResult()) != null);
		JSONObject body = new JSONObject(got[0].getBody());
		assertEquals("MesAudio", body.getString("MesType"));
		String path = body.getString("path");
		// Downloading the URL from the message body and getting back the exact bytes proves the
		// upload happened.
		try (InputStream in = new URL(path).openStream()) {
			assertArrayEquals(voice, in.readAllBytes());
		}

		SQLiteDatabase db = DBHelper.getInstance(ctx).getReadableDatabase();
		Cursor msg = db.rawQuery("select msg_from, msg_to from table_msg where msg_content=?",
				new String[] { got[0].getBody() });
		assertTrue(msg.moveToFirst());
		assertEquals("alice@localhost", msg.getString(0));
		assertEquals("bob@localhost", msg.getString(1));
		// The session row is keyed from the partner's side: session_from is bob and session_to is
		// alice, and its content is the URL, not the JSON body.
		Cursor session = db.rawQuery("select session_type, session_content from table_session where session_from=? and session_to=?",
				new String[] { "bob@localhost", "alice@localhost" });
		assertTrue(session.moveToFirst());
		assertEquals("msg_type_voice", session.getString(0));
		assertEquals(path, session.getString(1));
		msg.close();
		session.close();
		bob.disconnect();
	}

	/** 录音太短时，设备上的 MediaRecorder.stop() 会抛出异常 */
	@Implements(MediaRecorder.class)
	public static class ShadowTooShortRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	/** 设备上的 MediaRecorder.start() 只能在 prepare() 之后调用 */
	@Implements(MediaRecorder.class)
	public static class ShadowStrictRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// With this shadow, every start, including the one that resumes after pause, passes
			// only if the recorder was prepared first.
			if (getState() != STATE_PREPARED) {
				throw new IllegalStateException("start() in state " + getState());
			}
			super.start();
		}
	}

	@Test
	@Config(shadows = ShadowStrictRecorder.class)
	public void pausedRecordingResumesAndFailedUploadIsShown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication(), "bob@localhost");
		recorder.start("paused");
		recorder.pause();
		recorder.start();
		// 没有录到文件，上传失败
		recorder.stop(null);
		// The failure toast comes after the upload attempt, so it is awaited rather than asserted
		// at once.
		TestSupport.waitFor("upload failure shown", () -> "语音发送失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	@Config(shadows = ShadowTooShortRecorder.class)
	public void tooShortRecordingIsDiscarded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication(), "bob@localhost");
		recorder.start("short");
		File file = new File(Environment.getExternalStorageDirectory(), "IMVoice/short.aac");
		// A 10-byte file stands at the recorder's path, so its removal after the failed stop can
		// be checked.
		Files.write(file.toPath(), new byte[10]);
		recorder.stop(null);
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
	}
}
