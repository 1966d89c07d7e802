/*
 * Drives feedback from the main page: the first settings entry opens ActivityFeedBack, where a
 * whitespace-only message is refused and a real one is sent to the StandInServer. MusicHandler
 * keeps each report line the server receives, so the test reads exactly one back.
 */
package com.brirebex.musicclient.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.brirebex.musicclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standin.MusicHandler;
import standin.StandInServer;

/** Feedback: settings, feedback; an empty message only toasts; a message and contact reach the service, which closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackIsSentAndEmptyMessageIsNot() throws Exception {
		// The second submit is checked only through what this server records.
		StandInServer.start(new File("."));
		MusicHandler.setVersion("1.0");
		MainActivity main = TestApp.mainPage();
		main.findViewById(R.id.iv_tosetting).performClick();
		ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.fragment_setting).getView().findViewById(R.id.listview);
		// Six child rows mean the settings list has laid out all its entries, so row 0 can be
		// clicked.
		assertTrue(Host.waitUntil(() -> list.getChildCount() == 6, 20000));
		list.getChildAt(0).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityFeedBack, 20000));
		ActivityFeedBack feedback = (ActivityFeedBack) Host.top();

		((EditText) feedback.findViewById(R.id.edit_msg)).setText("  \n ");
		feedback.findViewById(R.id.tv_submit).performClick();
		Host.pump();
		assertEquals(feedback.getString(R.string.more_feedback_invalid_content), ShadowToast.getTextOfLatestToast());
		// Spaces and a newline count as no message, so the screen stays open.
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.edit_msg)).setText("Great app\nthanks");
		((EditText) feedback.findViewById(R.id.edit_phone)).setText("555 0100");
		feedback.findViewById(R.id.tv_submit).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == main, 20000));
		assertEquals(feedback.getString(R.string.more_feedback_success), ShadowToast.getTextOfLatestToast());
		List<String> reports = MusicHandler.reports();
		assertEquals(1, reports.size());
		// The space and newline in the message, and the space in the contact, each come out as a
		// comma in the report line.
		assertTrue(reports.get(0), reports.get(0).startsWith("feedback\t") && reports.get(0).contains("\tconnect=555,0100\tcontents=Great,app,thanks\t"));
	}
}
