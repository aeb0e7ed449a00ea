/*
 * Has a second account send a file to the logged-in app. It checks that the file lands whole under
 * the external DCIM folder, gets one SmsProvider row and is shown in the messages list. An extra
 * MainActivity is built and destroyed first, so exactly one file and one row prove that only the
 * live screen handled the transfer.
 */
package com.zalrivex.app.activity;

import static com.zalrivex.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiveFileTest {

	@Test
	public void receivedFileSavedRecordedAndListed() throws Exception {
		// DCIM is created before anything is sent; listFiles returns null for a missing folder,
		// and the wait condition would then throw.
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		loginApp("frank");
		// 之前销毁的界面不再接收文件
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File src = File.createTempFile("photo", ".jpg");
		Files.write(src.toPath(), "相片内容".getBytes("UTF-8"));
		XMPPConnection dave = other("dave");
		// getUser gives the connection's full JID with resource, which is the address the file
		// transfer is sent to.
		new FileTransferManager(dave).createOutgoingFileTransfer(XmppConnectionManager.getInstance().getConnection().getUser())
				.sendFile(src, "file");
		// Matching the source length waits until the copy is complete, not just until the file has
		// been created.
		waitFor("file under DCIM", () -> dcim.listFiles().length == 1 && dcim.listFiles()[0].length() == src.length());
		File got = dcim.listFiles()[0];
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(got.toPath()));
		Cursor c = main.getContentResolver().query(SmsProvider.uri, new String[] { "from_account", "to_account", "body" },
				null, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		// The row stores dave's bare JID as sender and the saved file's path as its body.
		assertEquals("dave@localhost frank@localhost " + got.getPath(), c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		c.close();

		// The test switches to contacts and back to messages before reading lv_news, since the
		// messages tab was already the one shown.
		for (int tab : new int[] { R.id.buttom_constact, R.id.buttom_news }) {
			main.findViewById(tab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView lv = main.findViewById(R.id.lv_news);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("dave@localhost " + got.getPath(), ((TextView) row.findViewById(R.id.user_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.content)).getText());
		dave.disconnect();
	}
}
